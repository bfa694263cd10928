/*
 * Runs the player character. Each update reads the input mask, handles throw and jump presses,
 * applies state-specific control, gravity, moving platform contact and tile collision, then moves,
 * picks an animation and keeps the attached weapon in place. Positions are in 1/16 pixel units on
 * a 24 pixel grid. Layer 1 tiles are climbed with up and down in state 3, and layer 0 tiles act as
 * floors. Weapon kind, launch speed and respawn delay follow GameMain.worldTier, the jump count
 * follows GameMain.difficulty, and onHit counts hits down in GameMain.hitCount, while Pickup calls
 * respawnWeapon after changing worldTier.
 */
import javax.microedition.lcdui.Graphics;

/**
 * state is tested both through the constants below and as plain literals 0 to 5, so the constant
 * values must not change. facing is compared with 4, which LEFT sets, and 8, which RIGHT sets.
 */
public class Player2 extends HomingMissile {
    public static final short jumpGraceMs = 3000;
    public static final byte stateGround = 0;
    public static final byte stateAirborne = 1;
    public static final byte stateLanding = 2;
    public static final byte stateWallSlide = 3;
    public static final byte stateRecoil = 4;
    public static final byte stateDead = 5;
    /**
     * Indexed by player frame number, giving the attached weapon's x and y offset for that frame.
     * It has 21 entries, like weaponFrames, so every number in the frame sequences below must stay
     * under 21.
     */
    public static byte[][] frameOffsets = {
        { 19, 1 }, { 19, 2 }, { 19, 1 }, { 19, 0 }, { 19, 1 }, { 19, 0 }, { 19, 0 }, { 19, -3 },
        { 0, 0 }, { 4, 5 }, { 0, 0 },
        { -15, 1 }, { -15, 2 }, { -15, 1 }, { -15, 0 }, { -15, 1 }, { -15, 0 }, { -15, 0 }, { -15, -3 },
        { 0, 0 }, { 4, 6 }
    };
    /**
     * The weapon frame index to show for each player frame number.
     */
    public static final byte[] weaponFrames = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    /**
     * Sequences of player frame numbers. frameStill, frameWalk and the Left sets are chosen while
     * facing 4, and the Facing and Right sets while facing 8. frameFall is used in state 3 and
     * frameDead after death.
     */
    private static final byte[] frameStill = { 0, 1 };
    private static final byte[] frameStillFacing = { 11, 12 };
    private static final byte[] frameWalk = { 2, 3, 4, 5 };
    private static final byte[] frameWalkFacing = { 13, 14, 15, 16 };
    private static final byte[] frameBrakeLeft = { 6 };
    private static final byte[] frameBrakeRight = { 17 };
    /**
     * The Alt brake frames replace the plain ones while airborne and moving down, that is with
     * speedY above 0.
     */
    private static final byte[] frameBrakeLeftAlt = { 7 };
    private static final byte[] frameBrakeRightAlt = { 18 };
    private static final byte[] frameHitLeft = { 8 };
    private static final byte[] frameHitRight = { 19 };
    private static final byte[] frameFall = { 9, 20 };
    private static final byte[] frameDead = { 10 };
    /**
     * The sequence currently set on the sprite; update compares it by reference with the newly
     * chosen one to know when to restart at frame 0.
     */
    private byte[] currentFrames;
    /**
     * Milliseconds before a released weapon is replaced, indexed by GameMain.worldTier. worldTier
     * must therefore stay within 0..2 for this array, weaponSpeeds and the worldSprites lookups.
     */
    public static final short[] weaponDelays = { 900, 600, 300 };
    /**
     * Horizontal speed given to a released weapon, indexed by GameMain.worldTier and negated when
     * facing 4.
     */
    public static final short[] weaponSpeeds;
    /**
     * Grid cell size in position units: 384 is 24 pixels times 16, so dividing a position by it
     * gives a column or row.
     */
    public short cellWidth;
    public short cellHeight;
    /**
     * Distance from the left edge to the last unit inside the frame, used to find the column under
     * the right edge. With a 24 pixel frame it is 383, so pixelX 0 stays in column 0 while pixelX
     * 1 reaches into column 1.
     */
    public short rightEdgeOffset;
    public short bottomEdgeOffset;
    /**
     * Full frame height in position units, used to set the player's feet onto a moving platform
     * and as the box height in overlaps.
     */
    public short bodyBottom;
    /**
     * walkSpeed is the ground and climbing speed and also the steering limit in the air; turnSpeed
     * is the per-update change when steering in the air.
     */
    public short walkSpeed;
    public short turnSpeed;
    /**
     * Refilled to GameMain.difficulty in states 0, 2 and 3. Each jump, each walk off a floor and
     * each drop off a climb uses one.
     */
    public byte jumpsLeft;
    public byte facing;
    public byte state;
    public boolean flashing;
    /**
     * Caps downward speed; its negation is the upward speed of a jump and of the death throw.
     */
    public static final short maxFallSpeed;
    public static int gravity;
    /**
     * While hasInput is set, update reads inputMask instead of the game's key state and skips the
     * clamp at the right edge of the world.
     */
    public boolean hasInput;
    public int inputMask;
    /**
     * animDelay is the number of milliseconds between frames of a multi-frame sequence; recoilTime
     * is how long state 4 lasts.
     */
    public int animDelay;
    public int recoilTime;
    /**
     * lastFrameTime times the animation, lastHitTime the blinking after a hit, lastSpawnTime the
     * weapon respawn delay, and recoilStart state 4.
     */
    public long lastFrameTime;
    public long lastHitTime;
    public long lastSpawnTime;
    public long recoilStart;
    /**
     * The weapon sprite that follows the player; it is null from a release until respawnWeapon
     * attaches the next one.
     */
    public HomingMissile weapon;

    static {
        weaponSpeeds = new short[] { (short) GameScreen2.scale24(64), (short) GameScreen2.scale24(80), (short) GameScreen2.scale24(112) };
        maxFallSpeed = (short) GameScreen2.scale24(128);
        Player2.gravity = GameScreen2.scale24(14);
    }

    /**
     * Starts grounded and facing 8 on the first frame of frameStillFacing, with the weapon for the
     * current worldTier attached and set to follow its owner.
     */
    public Player2(final int x, final int y) {
        super((byte)0, 4, 1, x, y);
        this.cellWidth = 384;
        this.cellHeight = 384;
        this.walkSpeed = (short)GameScreen2.scale24(48);
        this.turnSpeed = (short)GameScreen2.scale24(16);
        this.flashing = false;
        this.hasInput = false;
        this.inputMask = -1;
        this.animDelay = 150;
        this.recoilTime = 200;
        this.weapon = null;
        final byte weaponType = GameMain.worldSprites[GameMain.worldTier];
        // Needs HomingMissile.world already set. The weapon starts at the spawn point plus the
        // offset of the first shown frame.
        this.weapon = HomingMissile.spawnChild(weaponType, this, x + Player2.frameOffsets[Player2.frameStillFacing[0]][0], y + Player2.frameOffsets[Player2.frameStillFacing[0]][1]);
        this.weapon.followingOwner = true;
        this.speedX = 0;
        this.speedY = 0;
        // positions are kept in 1/16 pixel units
        this.rightEdgeOffset = (short)((this.getFrameWidth() << 4) - 1);
        // bottomEdgeOffset works like rightEdgeOffset for rows, while bodyBottom is one unit
        // larger: the full height.
        this.bottomEdgeOffset = (short)((this.getFrameHeight() << 4) - 1);
        this.bodyBottom = (short)(this.getFrameHeight() << 4);
        this.state = stateGround;
        this.currentFrames = Player2.frameStillFacing;
        this.setSequence(Player2.frameStillFacing);
        this.setFrameIndex(0);
        this.facing = 8;
        this.shootable = false;
        this.canHit = true;
        this.lastFrameTime = HomingMissile.world.gameTime;
    }

    /**
     * The mask stays in use on every update until clearInput is called, since update never clears
     * it.
     */
    public void setInput(final int inputMask) {
        this.inputMask = inputMask;
        this.hasInput = true;
    }

    public void clearInput() {
        this.hasInput = false;
    }

    /**
     * The steps run in a fixed order. Throw and jump presses may change state before the state
     * switch reads it, speeds are final only after the platform and tile checks, and animation and
     * weapon placement use the state and position after the move.
     */
    public void update(final int delta) {
        final byte oldState = this.state;
        final byte oldFacing = this.facing;
        int inputMask;
        if (this.hasInput) {
            inputMask = this.inputMask;
        }
        else {
            inputMask = GameScreen.game.keyState;
        }
        // A player whose top has passed the bottom of the map, numCellsY rows of 24 pixels, is no
        // longer updated; for 10 rows that means tileY 240 or more.
        if (this.tileY >= HomingMissile.world.numCellsY * 24) {
            return;
        }
        // In state 5 only gravity and vertical motion apply, so the upward throw from onHit rises,
        // falls, and stops at the check above.
        if (this.state == 5) {
            this.speedY += Player2.gravity;
            if (this.speedY > Player2.maxFallSpeed) {
                this.speedY = Player2.maxFallSpeed;
            }
            this.pixelY += this.speedY;
            this.tileY = (short)(this.pixelY >> 4);
            return;
        }
        // Blinks by toggling visibility on each update for 3000 ms after lastHitTime, then ends
        // visible; onHit ignores hits while this runs.
        if (this.flashing) {
            if (HomingMissile.world.gameTime - this.lastHitTime >= 3000L) {
                this.setVisible(true);
                this.flashing = false;
            }
            else {
                this.setVisible(!this.isVisible());
            }
        }
        // Columns of both edges and the top and foot rows are taken before any move, so later
        // checks can compare them with the columns after the move. For example, pixelX 400 with a
        // 24 pixel frame gives leftCol 1 and rightCol (400 + 383) / 384 = 2.
        final int rightCol = (this.pixelX + this.rightEdgeOffset) / this.cellWidth;
        final int leftCol = this.pixelX / this.cellWidth;
        final int topRow = this.pixelY / this.cellHeight;
        int newRightCol = rightCol;
        int newLeftCol = leftCol;
        int footRow = (this.pixelY + this.bottomEdgeOffset) / this.cellHeight;
        // Releasing the weapon launches it horizontally toward the facing side, 8 pixels out and 8
        // down. The player then recoils, and the replacement timer starts from lastSpawnTime.
        if ((inputMask & GameScreen2.keyThrow) != 0 && this.weapon != null) {
            if (this.facing == 4) {
                this.weapon.setOffset(this.weapon.tileX - 8, this.weapon.tileY + 8);
                this.weapon.setSpeed(-Player2.weaponSpeeds[GameMain.worldTier], true);
            }
            else if (this.facing == 8) {
                this.weapon.setOffset(this.weapon.tileX + 8, this.weapon.tileY + 8);
                this.weapon.setSpeed(Player2.weaponSpeeds[GameMain.worldTier], true);
            }
            // Clearing weapon keeps the placement code at the end of update from pulling the
            // released weapon back, and starts the respawn wait.
            this.state = stateRecoil;
            this.weapon = null;
            this.speedX = 0;
            this.recoilStart = HomingMissile.world.gameTime;
            this.lastSpawnTime = HomingMissile.world.gameTime;
        }
        // keyJumpLeft and keyJumpRight expand into face left or right plus jump, so the jump code below handles
        // them.
        if ((inputMask & GameScreen2.keyJumpLeft) != 0) {
            this.facing = 4;
            GameScreen.game.releaseKey(GameScreen2.keyJumpLeft);
            inputMask |= GameScreen2.LEFT | GameScreen2.FIRE;
        }
        else if ((inputMask & GameScreen2.keyJumpRight) != 0) {
            this.facing = 8;
            GameScreen.game.releaseKey(GameScreen2.keyJumpRight);
            inputMask |= GameScreen2.RIGHT | GameScreen2.FIRE;
        }
        // The state is set to airborne before the state switch runs. This means the ground case
        // does not refill jumpsLeft on this update, and air steering applies at once. jumpsLeft counts the
        // jumps left before landing.
        if ((inputMask & GameScreen2.FIRE) != 0 && this.jumpsLeft > 0) {
            this.state = stateAirborne;
            // Holding LEFT or RIGHT at the jump sets full walking speed sideways; with neither
            // held, the current speedX is kept.
            if ((inputMask & GameScreen2.LEFT) != 0) {
                this.speedX = (short)(-this.walkSpeed);
            }
            else if ((inputMask & GameScreen2.RIGHT) != 0) {
                this.speedX = this.walkSpeed;
            }
            this.speedY = (short)(-Player2.maxFallSpeed);
            // Only jumps made with fewer than difficulty jumps left show the type 27 sprite. With
            // difficulty 2, the ground jump starts at 2 and shows nothing; the air jump starts at
            // 1 and spawns it, after which jumpsLeft is 0 and FIRE does nothing.
            if (this.jumpsLeft < GameMain.difficulty) {
                // Centers the sprite horizontally on the player's frame.
                final int effectOffsetX = (this.getFrameWidth() - HomingMissile.world.spriteFor((byte)27).getFrameWidth()) / 2;
                HomingMissile.spawnFixed((byte)27, this.tileX + effectOffsetX, this.tileY, 100);
            }
            --this.jumpsLeft;
            GameScreen.game.releaseKey(GameScreen2.FIRE);
        }
        switch (this.state) {
            case 0:
            case 2: {
                this.jumpsLeft = GameMain.difficulty;
                // Reversing takes two updates: walking right at walkSpeed, pressing LEFT gives
                // walkSpeed minus walkSpeed, which is 0, and then -walkSpeed on the next update
                // after the clamp.
                if ((inputMask & GameScreen2.LEFT) != 0) {
                    this.facing = 4;
                    speedX -= this.walkSpeed;
                    if (speedX < -this.walkSpeed) {
                        speedX = (short)(-this.walkSpeed);
                    }
                }
                else if ((inputMask & GameScreen2.RIGHT) != 0) {
                    this.facing = 8;
                    speedX += this.walkSpeed;
                    if (speedX > this.walkSpeed) {
                        speedX = this.walkSpeed;
                    }
                }
                else {
                    this.speedX = 0;
                }
                // pressing up or down between cells slides towards a climbable tile
                if ((inputMask & GameScreen2.UP) != 0) {
                    // Only applies off a column boundary. The top row of the left column is tried
                    // first; a climbable tile there, or in the right column, sets walking speed
                    // toward it while staying in state 0.
                    if (this.pixelX % this.cellWidth != 0) {
                        if (HomingMissile.world.isBlocked((byte)1, leftCol, topRow)) {
                            this.speedX = (short)(-this.walkSpeed);
                            this.facing = 4;
                            this.speedY = 0;
                            this.state = stateGround;
                            break;
                        }
                        if (HomingMissile.world.isBlocked((byte)1, rightCol, topRow)) {
                            this.speedX = this.walkSpeed;
                            this.facing = 8;
                            this.speedY = 0;
                            this.state = stateGround;
                        }
                    }
                    // Holding UP ends the case here, so DOWN is not checked in the same update.
                    break;
                }
                // DOWN looks for a climbable tile in the row below the feet, trying the left
                // column first in the same way.
                if ((inputMask & GameScreen2.DOWN) != 0 && this.pixelX % this.cellWidth != 0) {
                    if (HomingMissile.world.isBlocked((byte)1, leftCol, footRow + 1)) {
                        this.speedX = (short)(-this.walkSpeed);
                        this.facing = 4;
                        this.speedY = 0;
                        this.state = stateGround;
                        break;
                    }
                    if (HomingMissile.world.isBlocked((byte)1, rightCol, footRow + 1)) {
                        this.speedX = this.walkSpeed;
                        this.facing = 8;
                        this.speedY = 0;
                        this.state = stateGround;
                    }
                }
                break;
            }
            case 1: {
                // Air steering, shown with example values walkSpeed 48 and turnSpeed 16: LEFT (or
                // keyJumpLeft) turns speedX 48 into 32, 16, 0 and then -16, where the clamp holds
                // it. A jump already moving at -walkSpeed is left alone.
                if ((inputMask & GameScreen2.LEFT) != 0 || (inputMask & GameScreen2.keyJumpLeft) != 0) {
                    if (speedX > -this.walkSpeed) {
                        this.facing = 4;
                        speedX -= this.turnSpeed;
                        if (speedX < -this.turnSpeed) {
                            speedX = (short)(-this.turnSpeed);
                            break;
                        }
                        break;
                    }
                    break;
                }
                else {
                    // Mirror of the LEFT branch for RIGHT or keyJumpRight.
                    if (((inputMask & GameScreen2.RIGHT) == 0 && (inputMask & GameScreen2.keyJumpRight) == 0) || speedX >= this.walkSpeed) {
                        break;
                    }
                    this.facing = 8;
                    speedX += this.turnSpeed;
                    if (speedX > this.turnSpeed) {
                        speedX = this.turnSpeed;
                        break;
                    }
                    break;
                }
            }
            case 3: {
                // Climbing: there is no sideways motion, and LEFT or RIGHT only turn the player.
                // UP and DOWN move at walkSpeed, and otherwise the player holds still, since
                // gravity is skipped in this state.
                this.jumpsLeft = GameMain.difficulty;
                this.speedX = 0;
                if ((inputMask & GameScreen2.LEFT) != 0) {
                    this.facing = 4;
                }
                else if ((inputMask & GameScreen2.RIGHT) != 0) {
                    this.facing = 8;
                }
                if ((inputMask & GameScreen2.UP) != 0) {
                    this.speedY = (short)(-this.walkSpeed);
                    break;
                }
                if ((inputMask & GameScreen2.DOWN) != 0) {
                    this.speedY = this.walkSpeed;
                    break;
                }
                this.speedY = 0;
                break;
            }
            case 4: {
                // Recoil lasts recoilTime (200 ms) and then returns to ground.
                if (HomingMissile.world.gameTime - this.recoilStart >= this.recoilTime) {
                    this.state = stateGround;
                    this.recoilStart = HomingMissile.world.gameTime;
                    break;
                }
                break;
            }
        }
        // Gravity applies in every state except 3 and is capped at maxFallSpeed.
        if (this.state != 3) {
            this.speedY += Player2.gravity;
            if (this.speedY > Player2.maxFallSpeed) {
                this.speedY = Player2.maxFallSpeed;
            }
        }
        int platformSpeedX = 0;
        // State 2 is dropped to 1 before the platform loop, which sets it again on contact. So 2
        // marks standing on a platform in this update, and the ground case of the next update
        // still refills jumps for it.
        if (this.state == 2) {
            this.state = 1;
        }
        // Every entry in auxList is cast to MovingPlatform, so the list must hold nothing
        // else.
        for (int i = 0; i < HomingMissile.world.auxList.getCount(); ++i) {
            final MovingPlatform movingPlatform = (MovingPlatform)HomingMissile.world.auxList.get(i);
            // newPixelY is the vertical position this update would reach; each platform may
            // shorten it.
            int newPixelY = this.pixelY + this.speedY;
            // A player whose top is above the platform's and who would overlap it after following
            // the platform's sideways move is set on top of it.
            if (this.tileY < movingPlatform.getOffsetY()) {
                if (this.overlaps(movingPlatform, this.pixelX + movingPlatform.speedX, newPixelY)) {
                    // The feet go to platform.pixelY + 192, the same top line that overlaps uses.
                    // speedY becomes exactly the distance there, so the move below lands on it.
                    newPixelY = movingPlatform.pixelY + 192 - this.bodyBottom;
                    this.speedY = (short)(newPixelY - this.pixelY);
                    // Adding the platform's horizontal speed makes the player ride along.
                    this.speedX += movingPlatform.speedX;
                    // platformSpeedX collects speed carried from platforms, so riding a platform still shows
                    // the standing frames.
                    platformSpeedX += movingPlatform.speedX;
                    this.state = stateLanding;
                }
            }
            else if (this.tileY > movingPlatform.getOffsetY() && this.overlaps(movingPlatform, this.pixelX + movingPlatform.speedX, newPixelY)) {
                newPixelY = movingPlatform.pixelY + this.bodyBottom;
                this.speedY = (short)(newPixelY - this.pixelY);
            }
            // An overlap that remains after the horizontal move stops the player flush with the
            // platform's left or right side, chosen by which side of the platform tileX is on.
            if (this.overlaps(movingPlatform, this.pixelX + this.speedX, newPixelY)) {
                if (this.tileX < movingPlatform.getOffsetX()) {
                    this.speedX = (short)(movingPlatform.pixelX - (this.getFrameWidth() << 4) - this.pixelX);
                }
                else if (this.tileX > movingPlatform.getOffsetX()) {
                    this.speedX = (short)(movingPlatform.pixelX + (movingPlatform.getFrameWidth() << 4) - this.pixelX);
                }
            }
        }
        // Tile checks for horizontal moves are skipped while climbing and during recoil.
        if (this.state != 3 && this.state != 4) {
            final int newPixelX = this.pixelX + this.speedX;
            newRightCol = (newPixelX + this.rightEdgeOffset) / this.cellWidth;
            newLeftCol = newPixelX / this.cellWidth;
            // Moving right with UP or DOWN held, the player snaps pixelX to a newly entered left
            // column and starts climbing if that column has a climbable tile at the top row. It
            // does the same if the feet sit exactly on a row boundary with a climbable tile below
            // them. For example, pixelX 370 plus speed 20 reaches 390, crossing from column 0 into
            // column 1.
            if (this.speedX > 0) {
                if (((inputMask & GameScreen2.DOWN) != 0 || (inputMask & GameScreen2.UP) != 0) && leftCol != newLeftCol && (HomingMissile.world.isBlocked((byte)1, newLeftCol, topRow) || (this.pixelY + (this.getFrameHeight() << 4)) % this.cellHeight == 0 && HomingMissile.world.isBlocked((byte)1, newLeftCol, footRow + 1))) {
                    this.speedX = 0;
                    this.speedY = 0;
                    newRightCol = newLeftCol;
                    this.pixelX = newLeftCol * this.cellWidth;
                    this.state = stateWallSlide;
                }
                // Unless input is injected, a move reaching column numCellsX is limited so that
                // pixelX ends at the left edge of column numCellsX - 1; for 20 columns that is 19
                // * 384 = 7296.
                if (newRightCol >= HomingMissile.world.numCellsX && !this.hasInput) {
                    newLeftCol = --newRightCol;
                    this.speedX = (short)((short)(newRightCol * this.cellWidth) - this.pixelX);
                }
            }
            else if (this.speedX < 0) {
                // Mirror of the rightward check, testing the column the right edge enters.
                if (((inputMask & GameScreen2.DOWN) != 0 || (inputMask & GameScreen2.UP) != 0) && rightCol != newRightCol && (HomingMissile.world.isBlocked((byte)1, newRightCol, topRow) || (this.pixelY + (this.getFrameHeight() << 4)) % this.cellHeight == 0 && HomingMissile.world.isBlocked((byte)1, newRightCol, footRow + 1))) {
                    this.speedX = 0;
                    this.speedY = 0;
                    newLeftCol = newRightCol;
                    this.pixelX = newRightCol * this.cellWidth;
                    this.state = stateWallSlide;
                }
                // The screen's left edge, at -scrollX pixels in world terms, stops leftward
                // motion; reaching it exactly also zeroes speedX and puts pixelX on it.
                if (newPixelX <= -HomingMissile.world.scrollX << 4) {
                    this.pixelX = -HomingMissile.world.scrollX << 4;
                    newLeftCol = (newRightCol = leftCol);
                    this.speedX = 0;
                }
            }
            else if ((inputMask & GameScreen2.UP) != 0) {
                if (this.pixelX % this.cellWidth == 0 && HomingMissile.world.isBlocked((byte)1, newLeftCol, topRow)) {
                    this.speedY = 0;
                    this.speedX = 0;
                    this.state = stateWallSlide;
                }
            }
            else if ((inputMask & GameScreen2.DOWN) != 0 && this.pixelX % this.cellWidth == 0 && (this.pixelY + (this.getFrameHeight() << 4)) % this.cellHeight == 0 && HomingMissile.world.isBlocked((byte)1, newLeftCol, footRow + 1)) {
                this.speedY = 0;
                this.speedX = 0;
                this.state = stateWallSlide;
            }
        }
        if (this.speedY > 0) {
            final int newPixelY = this.pixelY + this.speedY;
            final int newTopRow = newPixelY / this.cellHeight;
            final int newBottomRow = (newPixelY + this.bottomEdgeOffset) / this.cellHeight;
            // Walking with no floor under either new bottom corner makes the player airborne and
            // spends a jump.
            if (this.state == 0) {
                if (!HomingMissile.world.isBlocked((byte)0, newLeftCol, newBottomRow) && !HomingMissile.world.isBlocked((byte)0, newRightCol, newBottomRow)) {
                    this.state = stateAirborne;
                    --this.jumpsLeft;
                }
                else if (this.speedX < 0 && !HomingMissile.world.isBlocked((byte)0, leftCol, newBottomRow) && HomingMissile.world.isBlocked((byte)0, newLeftCol, newBottomRow)) {
                    footRow = newBottomRow;
                    this.state = stateAirborne;
                    --this.jumpsLeft;
                }
                else if (this.speedX > 0 && !HomingMissile.world.isBlocked((byte)0, rightCol, newBottomRow) && HomingMissile.world.isBlocked((byte)0, newRightCol, newBottomRow)) {
                    footRow = newBottomRow;
                    this.state = stateAirborne;
                    --this.jumpsLeft;
                }
            }
            // Climbing down: with no climbable tile at the new top or bottom row, the player drops
            // off as airborne. With a floor below and no climbable tile there, the player stands
            // on the floor.
            if (this.state == 3) {
                final boolean tile = HomingMissile.world.isBlocked((byte)1, newLeftCol, newBottomRow);
                if (!HomingMissile.world.isBlocked((byte)1, newLeftCol, newTopRow) && !tile) {
                    this.speedY = 0;
                    this.state = stateAirborne;
                    --this.jumpsLeft;
                }
                else if (HomingMissile.world.isBlocked((byte)0, newLeftCol, newBottomRow) && !tile) {
                    // The shift binds after the subtraction: bottom row 5 and a 24 pixel frame
                    // give (120 - 24) << 4 = 1536, which puts the top at pixel 96 and the feet on
                    // row 5's top edge.
                    this.pixelY = newBottomRow * 24 - this.getFrameHeight() << 4;
                    this.speedY = 0;
                    this.state = stateGround;
                }
            }
            else if (footRow != newBottomRow && (HomingMissile.world.isBlocked((byte)0, newLeftCol, newBottomRow) || HomingMissile.world.isBlocked((byte)0, newRightCol, newBottomRow) || (newRightCol >= HomingMissile.world.numCellsX && newBottomRow >= HomingMissile.world.numCellsY - 1))) {
                if (this.state != stateRecoil) {
                    this.state = stateGround;
                }
                this.pixelY = newBottomRow * 24 - this.getFrameHeight() << 4;
                this.speedY = 0;
            }
        }
        else if (this.speedY < 0) {
            final int newPixelY = this.pixelY + this.speedY;
            final int newTopRow = newPixelY / this.cellHeight;
            final int newBottomRow = (newPixelY + this.bottomEdgeOffset) / this.cellHeight;
            // Climbing up past the last climbable tile makes the player airborne.
            if (this.state == 3 && !HomingMissile.world.isBlocked((byte)1, newLeftCol, newTopRow) && !HomingMissile.world.isBlocked((byte)1, newLeftCol, newBottomRow)) {
                this.state = stateAirborne;
                --this.jumpsLeft;
            }
        }
        this.pixelX += this.speedX;
        this.pixelY += this.speedY;
        this.tileX = (short)(this.pixelX >> 4);
        this.tileY = (short)(this.pixelY >> 4);
        // The local variable shadows the field so the new choice can be compared with the current
        // sequence afterwards.
        byte[] currentFrames = this.currentFrames;
        boolean animate = true;
        switch (this.state) {
            case 0:
            case 2: {
                // Speed carried from platforms is subtracted, so standing on a moving platform
                // shows the still frames.
                if (this.speedX - platformSpeedX == 0) {
                    if (this.facing == 8) {
                        currentFrames = Player2.frameStillFacing;
                        break;
                    }
                    currentFrames = Player2.frameStill;
                    break;
                }
                else {
                    if (this.facing == 8) {
                        currentFrames = Player2.frameWalkFacing;
                        break;
                    }
                    currentFrames = Player2.frameWalk;
                    break;
                }
            }
            case 1: {
                // Airborne frames depend on facing and on whether the player is rising or falling.
                if (this.facing == 4) {
                    if (this.speedY <= 0) {
                        currentFrames = Player2.frameBrakeLeft;
                        break;
                    }
                    currentFrames = Player2.frameBrakeLeftAlt;
                    break;
                }
                else if (this.facing == 8) {
                    if (this.speedY <= 0) {
                        currentFrames = Player2.frameBrakeRight;
                        break;
                    }
                    currentFrames = Player2.frameBrakeRightAlt;
                    break;
                }
                else {
                    break;
                }
            }
            case 3: {
                // Climbing frames pause while speedY is 0.
                currentFrames = Player2.frameFall;
                if (this.speedY == 0) {
                    animate = false;
                    break;
                }
                break;
            }
            case 4: {
                if (this.facing == 4) {
                    currentFrames = Player2.frameHitLeft;
                    break;
                }
                if (this.facing == 8) {
                    currentFrames = Player2.frameHitRight;
                    break;
                }
                break;
            }
        }
        // A new sequence restarts at frame 0; otherwise a sequence longer than one frame advances
        // every animDelay ms.
        if (this.currentFrames != currentFrames) {
            this.setSequence(currentFrames);
            this.currentFrames = currentFrames;
            this.setFrameIndex(0);
            this.lastFrameTime = HomingMissile.world.gameTime;
        }
        else if (animate && this.getSequenceLength() > 1) {
            if (HomingMissile.world.gameTime - this.lastFrameTime >= this.animDelay) {
                this.nextFrame();
                this.lastFrameTime = HomingMissile.world.gameTime;
            }
        }
        // With no weapon attached, a new one appears weaponDelays[worldTier] ms after the last release
        // or spawn.
        if (this.weapon == null) {
            // For example, worldTier 2 gives a 300 ms wait.
            if (HomingMissile.world.gameTime - this.lastSpawnTime >= Player2.weaponDelays[GameMain.worldTier]) {
                this.respawnWeapon();
                this.lastSpawnTime = HomingMissile.world.gameTime;
            }
        }
        else {
            // The attached weapon tracks the offset and frame for the player's current frame
            // number.
            final byte frame = this.currentFrames[this.getFrameIndex()];
            this.weapon.ownerOffsetX = Player2.frameOffsets[frame][0];
            this.weapon.ownerOffsetY = Player2.frameOffsets[frame][1];
            this.weapon.setFrameIndex(Player2.weaponFrames[frame]);
        }
        // Dust appears when landing from state 1, or when turning while on the ground.
        final boolean onGround = this.state == stateGround;
        if ((oldState == stateAirborne && onGround) || (onGround && oldFacing != this.facing)) {
            final AnimatedSprite dust = HomingMissile.spawnFixed((byte)33, this.tileX, this.tileY, 100);
            // The dust is bottom-aligned behind the player: 5 pixels past the right side when
            // facing 4, and 5 pixels left of the left side otherwise.
            if (this.facing == 4) {
                dust.setOffset(this.tileX + this.getFrameWidth() - dust.getFrameWidth() + 5, this.tileY + this.getFrameHeight() - dust.getFrameHeight());
            }
            else {
                dust.setOffset(this.tileX - 5, this.tileY + this.getFrameHeight() - dust.getFrameHeight());
            }
        }
    }

    /**
     * Any attached weapon is deactivated first, so only one is ever attached.
     */
    public void respawnWeapon() {
        if (this.weapon != null) {
            this.weapon.deactivate();
        }
        // The new weapon is placed with the offset for the current player frame. Pickup calls this
        // after changing worldTier, so the new weapon kind appears at once.
        final byte frame = this.currentFrames[this.getFrameIndex()];
        final byte weaponType = GameMain.worldSprites[GameMain.worldTier];
        this.weapon = HomingMissile.spawnChild(weaponType, this, this.tileX + Player2.frameOffsets[frame][0], this.tileY + Player2.frameOffsets[frame][1]);
        this.weapon.followingOwner = true;
    }

    /**
     * Box test in position units with the player placed at (x, y). The player counts as cellWidth
     * wide and bodyBottom tall, the platform's top is taken 192 units below its pixelY, and
     * touching edges do not count.
     */
    public boolean overlaps(final MovingPlatform movingPlatform, final int x, final int y) {
        return x < movingPlatform.pixelX + (movingPlatform.getFrameWidth() << 4) && y < movingPlatform.pixelY + (movingPlatform.getFrameHeight() << 4) && x + this.cellWidth > movingPlatform.pixelX && y + this.bodyBottom > movingPlatform.pixelY + 192;
    }

    /**
     * In recoil the sprite is drawn 2 pixels toward the facing side.
     */
    public void draw(final Graphics graphics, final int x, final int y) {
        if (this.state == stateRecoil) {
            if (this.facing == 4) {
                super.draw(graphics, x - 2, y);
            }
            else if (this.facing == 8) {
                super.draw(graphics, x + 2, y);
            }
        }
        else {
            super.draw(graphics, x, y);
        }
    }

    /**
     * x is compared with tileX to decide which way the dropped pickup is kicked.
     */
    public void onHit(final int x, final int y) {
        // Hits are ignored while the cheat is on, while blinking, and once dead.
        if (HomingMissile.world.cheatEnabled || this.flashing || this.state == stateDead) {
            return;
        }
        // With no hit points left the player dies: the weapon stops and the body is thrown upward
        // to fall off screen.
        if (GameMain.hitCount <= 0) {
            GameScreen2.reserved(400);
            this.state = stateDead;
            this.setSequence(Player2.frameDead);
            this.currentFrames = Player2.frameDead;
            this.setFrameIndex(0);
            if (this.weapon != null) {
                this.weapon.setSpeed(0, true);
            }
            this.speedY = (short)(-Player2.maxFallSpeed);
            return;
        }
        // With hits left, one is spent, blinking starts, and a kind 6 pickup (the kind that
        // restores a hit) drops as an expiring pickup. A hitCount of 1 survives this hit at 0, and
        // the next hit kills.
        GameScreen2.reserved(200);
        --GameMain.hitCount;
        this.flashing = true;
        final Pickup pickup = new Pickup((byte)6, this.tileX, this.tileY, true, true);
        // The pickup is kicked away from x; when x equals tileX it only drops.
        if (x < this.tileX) {
            pickup.speedX = Pickup.kickSpeed;
        }
        else if (x > this.tileX) {
            pickup.speedX = (short)(-Pickup.kickSpeed);
        }
        this.lastHitTime = HomingMissile.world.gameTime;
        HomingMissile.world.requestRepaint = true;
    }
}
