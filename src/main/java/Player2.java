import javax.microedition.lcdui.Graphics;

/**
 * The player character. pixelX and pixelY are in 1/16 pixel units, and tileX and tileY are those
 * values shifted right by 4. States are 0 ground, 1 airborne, 2 on a moving platform, 3 wall slide
 * or climb, 4 recoil and 5 dead. Facing 4 means left and 8 means right, matching input bits 0x4
 * and 0x8.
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
     * Indexed by player frame number, giving the attached bubble's x and y offset for that frame.
     * It has 21 entries, like frameFlags, so every number in the frame sequences below must stay
     * under 21.
     */
    public static byte[][] frameOffsets = {
        { 19, 1 }, { 19, 2 }, { 19, 1 }, { 19, 0 }, { 19, 1 }, { 19, 0 }, { 19, 0 }, { 19, -3 },
        { 0, 0 }, { 4, 5 }, { 0, 0 },
        { -15, 1 }, { -15, 2 }, { -15, 1 }, { -15, 0 }, { -15, 1 }, { -15, 0 }, { -15, 0 }, { -15, -3 },
        { 0, 0 }, { 4, 6 }
    };
    /**
     * The bubble frame index to show for each player frame number.
     */
    public static final byte[] frameFlags = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
    private static final byte[] frameStill = { 0, 1 };
    private static final byte[] frameStillFacing = { 11, 12 };
    private static final byte[] frameWalk = { 2, 3, 4, 5 };
    private static final byte[] frameWalkFacing = { 13, 14, 15, 16 };
    private static final byte[] frameBrakeLeft = { 6 };
    private static final byte[] frameBrakeRight = { 17 };
    private static final byte[] frameBrakeLeftAlt = { 7 };
    private static final byte[] frameBrakeRightAlt = { 18 };
    private static final byte[] frameHitLeft = { 8 };
    private static final byte[] frameHitRight = { 19 };
    private static final byte[] frameFall = { 9, 20 };
    private static final byte[] frameDead = { 10 };
    private byte[] currentFrames;
    /**
     * Milliseconds before a released bubble is replaced, indexed by GameMain.worldTier. worldTier
     * must therefore stay within 0..2 for this array, bubbleSpeeds and the worldSprites lookups.
     */
    public static final short[] speeds = { 900, 600, 300 };
    public static final short[] bubbleSpeeds;
    public short cellWidth;
    public short cellHeight;
    public short rightEdgeOffset;
    public short bottomEdgeOffset;
    public short midEdgeOffset;
    public short bodyBottom;
    public short walkSpeed;
    public short turnSpeed;
    public byte ammo;
    public byte facing;
    public byte state;
    public boolean flashing;
    public static final short maxFallSpeed;
    public static int gravity;
    public boolean hasInput;
    public int inputMask;
    public int animDelay;
    public int pauseTime;
    public long lastFrameTime;
    public long hitTime2;
    public long lastSpawnTime;
    public long pauseStart;
    public HomingMissile bubble;

    static {
        bubbleSpeeds = new short[] { (short) GameScreen2.scale24(64), (short) GameScreen2.scale24(80), (short) GameScreen2.scale24(112) };
        maxFallSpeed = (short) GameScreen2.scale24(128);
        Player2.gravity = (short) GameScreen2.scale24(14);
    }

    public Player2(final int n, final int n2) {
        super((byte)0, 4, 1, n, n2);
        // 384 units is one 24-pixel cell in 1/16 pixel units.
        this.cellWidth = 384;
        this.cellHeight = 384;
        this.walkSpeed = (short)GameScreen2.scale24(48);
        this.turnSpeed = (short)GameScreen2.scale24(16);
        this.flashing = false;
        this.hasInput = false;
        this.inputMask = -1;
        this.animDelay = 150;
        this.pauseTime = 200;
        this.bubble = null;
        final byte b = GameMain.worldSprites[GameMain.worldTier];
        // Needs HomingMissile.world already set. The bubble starts at the spawn point plus the
        // offset of the first shown frame.
        this.bubble = HomingMissile.spawnChild(b, this, n + Player2.frameOffsets[Player2.frameStillFacing[0]][0], n2 + Player2.frameOffsets[Player2.frameStillFacing[0]][1]);
        this.bubble.followingOwner = true;
        this.speedX = 0;
        this.speedY = 0;
        // positions are kept in 1/16 pixel units
        this.rightEdgeOffset = (short)((this.getFrameWidth() << 4) - 1);
        this.bottomEdgeOffset = (short)((this.getFrameHeight() << 4) - 1);
        this.midEdgeOffset = (short)((this.getFrameHeight() / 2 << 4) - 1);
        this.bodyBottom = (short)(this.getFrameHeight() << 4);
        this.state = stateGround;
        this.currentFrames = Player2.frameStillFacing;
        this.setSequence(Player2.frameStillFacing);
        this.setFrameIndex(0);
        // Facing right, to match the frameStillFacing sequence set above.
        this.facing = 8;
        this.visible2 = false;
        this.canHit = true;
        this.lastFrameTime = HomingMissile.world.gameTime;
    }

    /**
     * Once set, this mask replaces the fallback source in update(). It also turns off the
     * right-edge clamp in the horizontal tile pass.
     */
    public void setInput(final int inputMask) {
        this.inputMask = inputMask;
        this.hasInput = true;
    }

    public void clearInput() {
        this.hasInput = false;
    }

    public void update(final int n) {
        final byte state = this.state;
        final byte facing = this.facing;
        int inputMask;
        if (this.hasInput) {
            inputMask = this.inputMask;
        }
        else {
            inputMask = GameScreen.game.keyState;
        }
        // tileY is in pixels and rows are 24 pixels high, so once the player is below the last row
        // nothing more is updated.
        if (this.tileY >= HomingMissile.world.numCellsY * 24) {
            return;
        }
        // A dead player only falls under gravity, with no collision, until it drops below the
        // world.
        if (this.state == 5) {
            this.speedY += Player2.gravity;
            if (this.speedY > Player2.maxFallSpeed) {
                this.speedY = Player2.maxFallSpeed;
            }
            this.pixelY += this.speedY;
            this.tileY = (short)(this.pixelY >> 4);
            return;
        }
        if (this.flashing) {
            // For 3000 ms after a hit the sprite blinks each update. onHit ignores hits while this
            // flag is set.
            if (HomingMissile.world.gameTime - this.hitTime2 >= 3000L) {
                this.setVisible(true);
                this.flashing = false;
            }
            else {
                this.setVisible(!this.isVisible());
            }
        }
        final int n2 = (this.pixelX + this.rightEdgeOffset) / this.cellWidth;
        final int n3 = this.pixelX / this.cellWidth;
        final int n4 = this.pixelY / this.cellHeight;
        final int n5 = (this.pixelY + this.midEdgeOffset) / this.cellHeight;
        final int n6 = (this.pixelY + this.bottomEdgeOffset) / this.cellHeight;
        int n7 = n2;
        int n8 = n3;
        int n9 = n4;
        int n10 = n6;
        // Releasing the bubble launches it horizontally toward the facing side, 8 pixels out and 8
        // down. The player then recoils, and the replacement timer starts from lastSpawnTime.
        if ((inputMask & 0x20) != 0x0 && this.bubble != null) {
            if (this.facing == 4) {
                this.bubble.setOffset(this.bubble.tileX - 8, this.bubble.tileY + 8);
                final HomingMissile bubble = this.bubble;
                final short[] bubbleSpeeds = Player2.bubbleSpeeds;
                bubble.setSpeed(-bubbleSpeeds[GameMain.worldTier], true);
            }
            else if (this.facing == 8) {
                this.bubble.setOffset(this.bubble.tileX + 8, this.bubble.tileY + 8);
                final HomingMissile bubble2 = this.bubble;
                final short[] bubbleSpeeds2 = Player2.bubbleSpeeds;
                bubble2.setSpeed(bubbleSpeeds2[GameMain.worldTier], true);
            }
            this.state = stateRecoil;
            this.bubble = null;
            this.speedX = 0;
            this.pauseStart = HomingMissile.world.gameTime;
            this.lastSpawnTime = HomingMissile.world.gameTime;
        }
        // 0x40 and 0x80 expand into face left or right plus jump, so the jump code below handles
        // them.
        if ((inputMask & 0x40) != 0x0) {
            final int n11 = inputMask | 0x4 | 0x10;
            this.facing = 4;
            GameScreen.game.releaseKey(64);
            inputMask = n11;
        }
        else if ((inputMask & 0x80) != 0x0) {
            final int n12 = inputMask | 0x8 | 0x10;
            this.facing = 8;
            GameScreen.game.releaseKey(128);
            inputMask = n12;
        }
        // The state is set to airborne before the state switch runs. This means the ground case
        // does not refill ammo on this update, and air steering applies at once. ammo counts the
        // jumps left before landing.
        if ((inputMask & 0x10) != 0x0 && this.ammo > 0) {
            this.state = stateAirborne;
            if ((inputMask & 0x4) != 0x0) {
                this.speedX = (short)(-this.walkSpeed);
            }
            else if ((inputMask & 0x8) != 0x0) {
                this.speedX = this.walkSpeed;
            }
            this.speedY = (short)(-Player2.maxFallSpeed);
            // Only jumps after the first spawn the effect of kind 27, centred horizontally on the
            // player.
            if (this.ammo < GameMain.difficulty) {
                final int n13 = (this.getFrameWidth() - HomingMissile.world.spriteFor((byte)27).getFrameWidth()) / 2;
                HomingMissile.spawnFixed((byte)27, this.tileX + n13, this.tileY, 100);
            }
            --this.ammo;
            GameScreen.game.releaseKey(16);
        }
        switch (this.state) {
            case 0:
            case 2: {
                // Standing or climbing refills the jump count to GameMain.difficulty.
                this.ammo = GameMain.difficulty;
                if ((inputMask & 0x4) != 0x0) {
                    this.facing = 4;
                    // Walking reaches full walkSpeed in one update, and the clamp keeps it there.
                    speedX -= this.walkSpeed;
                    if (speedX < -this.walkSpeed) {
                        speedX = (short)(-this.walkSpeed);
                    }
                }
                else if ((inputMask & 0x8) != 0x0) {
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
                if ((inputMask & 0x1) != 0x0) {
                    // This applies only when the player straddles two columns. It picks whichever
                    // side has a climbable tile at head height.
                    if (this.pixelX % this.cellWidth != 0) {
                        if (HomingMissile.world.isBlocked((byte)1, n3, n4)) {
                            this.speedX = (short)(-this.walkSpeed);
                            this.facing = 4;
                            this.speedY = 0;
                            this.state = stateGround;
                            break;
                        }
                        if (HomingMissile.world.isBlocked((byte)1, n2, n4)) {
                            this.speedX = this.walkSpeed;
                            this.facing = 8;
                            this.speedY = 0;
                            this.state = stateGround;
                        }
                    }
                    break;
                }
                if ((inputMask & 0x2) != 0x0 && this.pixelX % this.cellWidth != 0) {
                    if (HomingMissile.world.isBlocked((byte)1, n3, n10 + 1)) {
                        this.speedX = (short)(-this.walkSpeed);
                        this.facing = 4;
                        this.speedY = 0;
                        this.state = stateGround;
                        break;
                    }
                    if (HomingMissile.world.isBlocked((byte)1, n2, n10 + 1)) {
                        this.speedX = this.walkSpeed;
                        this.facing = 8;
                        this.speedY = 0;
                        this.state = stateGround;
                    }
                }
                break;
            }
            case 1: {
                // In the air, steering changes speed by turnSpeed per update and clamps at
                // turnSpeed. Any speed already at walkSpeed in the pressed direction is left
                // unchanged.
                if ((inputMask & 0x4) != 0x0 || (inputMask & 0x40) != 0x0) {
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
                    if (((inputMask & 0x8) == 0x0 && (inputMask & 0x80) == 0x0) || speedX >= this.walkSpeed) {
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
                // On a wall, no horizontal motion is allowed. Up and down move at walkSpeed, and
                // releasing both holds the player in place.
                this.ammo = GameMain.difficulty;
                this.speedX = 0;
                if ((inputMask & 0x4) != 0x0) {
                    this.facing = 4;
                }
                else if ((inputMask & 0x8) != 0x0) {
                    this.facing = 8;
                }
                if ((inputMask & 0x1) != 0x0) {
                    this.speedY = (short)(-this.walkSpeed);
                    break;
                }
                if ((inputMask & 0x2) != 0x0) {
                    this.speedY = this.walkSpeed;
                    break;
                }
                this.speedY = 0;
                break;
            }
            case 4: {
                // Recoil lasts pauseTime (200 ms) and then returns to ground.
                if (HomingMissile.world.gameTime - this.pauseStart >= this.pauseTime) {
                    this.state = stateGround;
                    this.pauseStart = HomingMissile.world.gameTime;
                    break;
                }
                break;
            }
        }
        // Gravity applies in every state except wall slide.
        if (this.state != 3) {
            this.speedY += Player2.gravity;
            if (this.speedY > Player2.maxFallSpeed) {
                this.speedY = Player2.maxFallSpeed;
            }
        }
        int n14 = 0;
        // State 2 lasts only while the platform loop below finds a platform under the player on
        // this update. Otherwise the player becomes airborne.
        if (this.state == 2) {
            this.state = 1;
        }
        // Every entry in auxList is cast to MovingPlatform, so the list must hold nothing
        // else.
        for (int i = 0; i < HomingMissile.world.auxList.getCount(); ++i) {
            final MovingPlatform movingPlatform = (MovingPlatform)HomingMissile.world.auxList.get(i);
            int n15 = this.pixelY + this.speedY;
            if (this.tileY < movingPlatform.getOffsetY()) {
                if (this.overlaps(movingPlatform, this.pixelX + movingPlatform.speedX, n15)) {
                    // 192 units is 12 pixels. The platform's standing surface is 12 pixels below
                    // its sprite top, the same margin overlaps() uses.
                    n15 = movingPlatform.pixelY + 192 - this.bodyBottom;
                    this.speedY = (short)(n15 - this.pixelY);
                    this.speedX += movingPlatform.speedX;
                    // n14 collects speed carried from platforms, so riding a platform still shows
                    // the standing frames.
                    n14 += movingPlatform.speedX;
                    this.state = stateLanding;
                }
            }
            else if (this.tileY > movingPlatform.getOffsetY() && this.overlaps(movingPlatform, this.pixelX + movingPlatform.speedX, n15)) {
                n15 = movingPlatform.pixelY + this.bodyBottom;
                this.speedY = (short)(n15 - this.pixelY);
            }
            // A side contact limits speedX so the player stops flush against the platform.
            if (this.overlaps(movingPlatform, this.pixelX + this.speedX, n15)) {
                if (this.tileX < movingPlatform.getOffsetX()) {
                    this.speedX = (short)(movingPlatform.pixelX - (this.getFrameWidth() << 4) - this.pixelX);
                }
                else if (this.tileX > movingPlatform.getOffsetX()) {
                    this.speedX = (short)(movingPlatform.pixelX + (movingPlatform.getFrameWidth() << 4) - this.pixelX);
                }
            }
        }
        if (this.state != 3 && this.state != 4) {
            final int n16 = this.pixelX + this.speedX;
            n7 = (n16 + this.rightEdgeOffset) / this.cellWidth;
            n8 = n16 / this.cellWidth;
            if (this.speedX > 0) {
                // Holding up or down while entering a new column grabs a climbable tile at head
                // height. It also grabs one just under the feet when the feet are cell-aligned.
                // The player snaps to that column and enters wall slide.
                if (((inputMask & 0x2) != 0x0 || (inputMask & 0x1) != 0x0) && n3 != n8 && (HomingMissile.world.isBlocked((byte)1, n8, n4) || (this.pixelY + (this.getFrameHeight() << 4)) % this.cellHeight == 0 && HomingMissile.world.isBlocked((byte)1, n8, n10 + 1))) {
                    this.speedX = 0;
                    this.speedY = 0;
                    n7 = n8;
                    this.pixelX = n8 * this.cellWidth;
                    this.state = stateWallSlide;
                }
                // Without external input, the right edge is clamped to the last column.
                if (n7 >= HomingMissile.world.numCellsX && !this.hasInput) {
                    n8 = --n7;
                    this.speedX = (short)((short)(n7 * this.cellWidth) - this.pixelX);
                }
            }
            else if (this.speedX < 0) {
                if (((inputMask & 0x2) != 0x0 || (inputMask & 0x1) != 0x0) && n2 != n7 && (HomingMissile.world.isBlocked((byte)1, n7, n4) || (this.pixelY + (this.getFrameHeight() << 4)) % this.cellHeight == 0 && HomingMissile.world.isBlocked((byte)1, n7, n10 + 1))) {
                    this.speedX = 0;
                    this.speedY = 0;
                    n8 = n7;
                    this.pixelX = n7 * this.cellWidth;
                    this.state = stateWallSlide;
                }
                // (-scrollX) << 4 is the visible left edge in world units, and the player cannot
                // pass it.
                if (n16 <= -HomingMissile.world.scrollX << 4) {
                    this.pixelX = -HomingMissile.world.scrollX << 4;
                    n8 = (n7 = n3);
                    this.speedX = 0;
                }
            }
            else if ((inputMask & 0x1) != 0x0) {
                if (this.pixelX % this.cellWidth == 0 && HomingMissile.world.isBlocked((byte)1, n8, n4)) {
                    this.speedY = 0;
                    this.speedX = 0;
                    this.state = stateWallSlide;
                }
            }
            else if ((inputMask & 0x2) != 0x0 && this.pixelX % this.cellWidth == 0 && (this.pixelY + (this.getFrameHeight() << 4)) % this.cellHeight == 0 && HomingMissile.world.isBlocked((byte)1, n8, n10 + 1)) {
                this.speedY = 0;
                this.speedX = 0;
                this.state = stateWallSlide;
            }
        }
        if (this.speedY > 0) {
            final int n17 = this.pixelY + this.speedY;
            final int n18 = n17 / this.cellHeight;
            final int n19 = (n17 + this.bottomEdgeOffset) / this.cellHeight;
            if (this.state == 0) {
                // Walking off a ledge costs one jump, so from a fall only difficulty - 1 jumps
                // remain.
                if (!HomingMissile.world.isBlocked((byte)0, n8, n19) && !HomingMissile.world.isBlocked((byte)0, n7, n19)) {
                    this.state = stateAirborne;
                    --this.ammo;
                }
                else if (this.speedX < 0 && !HomingMissile.world.isBlocked((byte)0, n3, n19) && HomingMissile.world.isBlocked((byte)0, n8, n19)) {
                    n10 = n19;
                    this.state = stateAirborne;
                    --this.ammo;
                }
                else if (this.speedX > 0 && !HomingMissile.world.isBlocked((byte)0, n2, n19) && HomingMissile.world.isBlocked((byte)0, n7, n19)) {
                    n10 = n19;
                    this.state = stateAirborne;
                    --this.ammo;
                }
            }
            if (this.state == 3) {
                final boolean tile = HomingMissile.world.isBlocked((byte)1, n8, n19);
                if (!HomingMissile.world.isBlocked((byte)1, n8, n18) && !tile) {
                    this.speedY = 0;
                    this.state = stateAirborne;
                    --this.ammo;
                }
                else if (HomingMissile.world.isBlocked((byte)0, n8, n19) && !tile) {
                    // The shift applies after the subtraction. For example, with row 5 and a
                    // 24-pixel frame, (120 - 24) << 4 = 1536, which puts the feet just above row
                    // 5.
                    this.pixelY = n19 * 24 - this.getFrameHeight() << 4;
                    this.speedY = 0;
                    this.state = stateGround;
                }
            }
            else if (n10 != n19 && (HomingMissile.world.isBlocked((byte)0, n8, n19) || HomingMissile.world.isBlocked((byte)0, n7, n19) || (n7 >= HomingMissile.world.numCellsX && n19 >= HomingMissile.world.numCellsY - 1))) {
                if (this.state != stateRecoil) {
                    this.state = stateGround;
                }
                this.pixelY = n19 * 24 - this.getFrameHeight() << 4;
                this.speedY = 0;
            }
        }
        else if (this.speedY < 0) {
            final int n20 = this.pixelY + this.speedY;
            final int n21 = n20 / this.cellHeight;
            final int n22 = (n20 + this.bottomEdgeOffset) / this.cellHeight;
            if (this.state == 3 && !HomingMissile.world.isBlocked((byte)1, n8, n21) && !HomingMissile.world.isBlocked((byte)1, n8, n22)) {
                this.state = stateAirborne;
                --this.ammo;
            }
        }
        // Position is committed only after every collision pass has adjusted speedX and speedY.
        this.pixelX += this.speedX;
        this.pixelY += this.speedY;
        this.tileX = (short)(this.pixelX >> 4);
        this.tileY = (short)(this.pixelY >> 4);
        byte[] currentFrames = this.currentFrames;
        boolean b = true;
        switch (this.state) {
            case 0:
            case 2: {
                if (this.speedX - n14 == 0) {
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
                currentFrames = Player2.frameFall;
                // While clinging without vertical motion the climb frame holds still.
                if (this.speedY == 0) {
                    b = false;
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
        // Changing the sequence restarts it and its frame timer. Otherwise frames advance every
        // animDelay ms.
        if (this.currentFrames != currentFrames) {
            this.setSequence(currentFrames);
            this.currentFrames = currentFrames;
            this.setFrameIndex(0);
            this.lastFrameTime = HomingMissile.world.gameTime;
        }
        else if (b && this.getSequenceLength() > 1) {
            if (HomingMissile.world.gameTime - this.lastFrameTime >= this.animDelay) {
                this.nextFrame();
                this.lastFrameTime = HomingMissile.world.gameTime;
            }
        }
        // With no bubble attached, a new one appears speeds[worldTier] ms after the last release
        // or spawn.
        if (this.bubble == null) {
            final long n23 = HomingMissile.world.gameTime - this.lastSpawnTime;
            final short[] speeds = Player2.speeds;
            if (n23 >= speeds[GameMain.worldTier]) {
                this.respawnBubble();
                this.lastSpawnTime = HomingMissile.world.gameTime;
            }
        }
        else {
            // The attached bubble tracks the offset and frame for the player's current frame
            // number.
            final byte b2 = this.currentFrames[this.getFrameIndex()];
            this.bubble.offsetX2 = Player2.frameOffsets[b2][0];
            ((HomingMissile)this.bubble).offsetY2 = Player2.frameOffsets[b2][1];
            this.bubble.setFrameIndex((int)Player2.frameFlags[b2]);
        }
        final boolean b3 = this.state == stateGround;
        // Compares with the state and facing saved at the start of the update. A dust effect (kind
        // 33) is spawned on landing or on turning while on the ground, placed at the trailing foot
        // 5 pixels out.
        if ((state == stateAirborne && b3) || (b3 && facing != this.facing)) {
            final byte b4 = 33;
            final AnimatedSprite spawnFixed = HomingMissile.spawnFixed(b4, this.tileX, this.tileY, 100);
            if (this.facing == 4) {
                spawnFixed.setOffset(this.tileX + this.getFrameWidth() - spawnFixed.getFrameWidth() + 5, this.tileY + this.getFrameHeight() - spawnFixed.getFrameHeight());
            }
            else {
                spawnFixed.setOffset(this.tileX - 5, this.tileY + this.getFrameHeight() - spawnFixed.getFrameHeight());
            }
        }
    }

    /**
     * Any attached bubble is deactivated first, so only one is ever attached.
     */
    public void respawnBubble() {
        if (this.bubble != null) {
            this.bubble.deactivate();
        }
        final byte b = this.currentFrames[this.getFrameIndex()];
        final byte b2 = GameMain.worldSprites[GameMain.worldTier];
        this.bubble = HomingMissile.spawnChild(b2, this, this.tileX + Player2.frameOffsets[b][0], this.tileY + Player2.frameOffsets[b][1]);
        this.bubble.followingOwner = true;
    }

    /**
     * The player's box is cellWidth wide and bodyBottom tall. The platform's top is taken 192
     * units (12 pixels) below its sprite top.
     */
    public boolean overlaps(final MovingPlatform movingPlatform, final int n, final int n2) {
        return n < movingPlatform.pixelX + (movingPlatform.getFrameWidth() << 4) && n2 < movingPlatform.pixelY + (movingPlatform.getFrameHeight() << 4) && n + this.cellWidth > movingPlatform.pixelX && n2 + this.bodyBottom > movingPlatform.pixelY + 192;
    }

    public void draw(final Graphics graphics, final int n, final int n2) {
        // During recoil the sprite is drawn 2 pixels toward the facing side.
        if (this.state == stateRecoil) {
            if (this.facing == 4) {
                super.draw(graphics, n - 2, n2);
            }
            else if (this.facing == 8) {
                super.draw(graphics, n + 2, n2);
            }
        }
        else {
            super.draw(graphics, n, n2);
        }
    }

    public void onHit(final int n, final int n2) {
        // Hits are ignored while the cheat is on, while blinking, and once dead.
        if (HomingMissile.world.cheatEnabled || this.flashing || this.state == stateDead) {
            return;
        }
        // With no hit points left the player dies: the bubble stops and the body is thrown upward
        // to fall off screen.
        if (GameMain.hitCount <= 0) {
            GameScreen2.reserved(400);
            this.state = stateDead;
            this.setSequence(Player2.frameDead);
            this.currentFrames = Player2.frameDead;
            this.setFrameIndex(0);
            final byte b = this.currentFrames[this.getFrameIndex()];
            if (this.bubble != null) {
                this.bubble.setSpeed(0, true);
            }
            this.speedY = (short)(-Player2.maxFallSpeed);
            return;
        }
        GameScreen2.reserved(200);
        --GameMain.hitCount;
        this.flashing = true;
        // The dropped pickup expires and moves away from the hit's x. When the x values are equal
        // it gets no sideways speed.
        final Pickup pickup = new Pickup((byte)6, this.tileX, this.tileY, true, true);
        if (n < this.tileX) {
            pickup.speedX = Pickup.kickSpeed;
        }
        else if (n > this.tileX) {
            pickup.speedX = (short)(-Pickup.kickSpeed);
        }
        this.hitTime2 = HomingMissile.world.gameTime;
        HomingMissile.world.requestRepaint = true;
    }
}
