/**
 * Collectible items that either rest in place with a small bob or fall under gravity, and apply an
 * effect when the player touches them. A pickup created with falling set starts moving upward at
 * launchSpeed and falls until a layer 0 tile stops it. It then holds its landing height plus the
 * bobOffset shared by all pickups, which updateBob steps on a 150 ms clock. Expiring pickups
 * blink, never land, cannot be collected, and are removed after 3000 ms or on leaving the screen.
 * Collecting changes GameMain counters or the weapon tier according to kind2, deactivates the
 * pickup and spawns a sprite of type 28 in its place.
 */
public class Pickup extends HomingMissile {
    public static final short bobInterval = 150;
    public static final byte typeCount = 5;
    /**
     * gravity, launchSpeed and kickSpeed are in the same 1/16 pixel units as pixelX and speedX;
     * launchSpeed is negative, so a falling pickup first rises.
     */
    public static final int gravity;
    public static final short launchSpeed;
    public static final short kickSpeed;
    /**
     * Shared by every pickup: resting pickups all draw at spawnY plus bobOffset, so they bob in
     * step.
     */
    public static int bobDirection;
    public static short bobOffset;
    public static long lastBobTime;
    /**
     * Selects the collect effect in update and, through the constructor, the frame shown.
     */
    public byte kind2;
    public boolean falling;
    public boolean expiring;
    public static long bornTime;

    static {
        gravity = GameScreen2.scale24(14);
        launchSpeed = (short)GameScreen2.scale24(-80);
        kickSpeed = (short)GameScreen2.scale24(32);
        Pickup.bobDirection = 1;
        Pickup.bobOffset = 0;
        Pickup.lastBobTime = 0L;
    }

    public Pickup(final byte kind2, final int x, final int y, final boolean falling, final boolean expiring) {
        super(kind2, 1, 6, x, y);
        this.falling = false;
        this.expiring = false;
        this.kind2 = kind2;
        this.falling = falling;
        this.expiring = expiring;
        if (falling) {
            this.speedY = Pickup.launchSpeed;
        }
        // Kinds 8, 9 and 32 show frame 0; any other kind shows frame kind minus 1, so kind 1 shows
        // frame 0 and kind 6 shows frame 5.
        if (kind2 == 8 || kind2 == 9 || kind2 == 32) {
            this.setFrameIndex(0);
        }
        else {
            this.setFrameIndex(kind2 - 1);
        }
        this.shootable = false;
        this.canHit = false;
        Pickup.lastBobTime = HomingMissile.world.gameTime;
        Pickup.bornTime = HomingMissile.world.gameTime;
    }

    /**
     * Creates a falling, collectible pickup at (x, y) whose kind is the random value's remainder
     * by 5, plus one.
     */
    public static void spawnRandom(final int x, final int y) {
        new Pickup((byte)(Math.abs(HomingMissile.world.random.nextInt()) % 5 + 1), x, y, true, false);
    }

    public void update(final int delta) {
        if (this.expiring) {
            // An expiring pickup is removed once 3000 ms have passed since bornTime; until then it
            // toggles visibility on every update, so it blinks.
            if (HomingMissile.world.gameTime - Pickup.bornTime >= 3000L) {
                this.deactivate();
                return;
            }
            this.setVisible(!this.isVisible());
        }
        else if (HomingMissile.world.player.state != 5 && this.collidesWith(HomingMissile.world.player)) {
            HomingMissile.world.requestRepaint = true;
            GameScreen2.dispatchKey(0, 1);
            switch (this.kind2) {
                // Raising difficulty gives the player one more jump, since jumpsLeft refills to it.
                case 7: {
                    ++GameMain.difficulty;
                    break;
                }
                // Besides the 1000 points, this restores one of the hits that Player2.onHit counts
                // down; onHit itself drops this kind as an expiring pickup when the player is hit.
                case 6: {
                    HomingMissile.world.addScore(1000);
                    ++GameMain.hitCount;
                    break;
                }
                // The current weapon kind is dropped as an expiring pickup thrown behind the
                // player. The tier change then alters weapon kind, speed and respawn delay, and a
                // new weapon is attached at once.
                case 8: {
                    final Pickup pickup = new Pickup(GameMain.worldSprites[GameMain.worldTier], HomingMissile.world.player.tileX, HomingMissile.world.player.tileY, true, true);
                    if (HomingMissile.world.player.facing == 8) {
                        pickup.speedX = (short)(-Pickup.kickSpeed);
                    }
                    else {
                        pickup.speedX = Pickup.kickSpeed;
                    }
                    GameMain.worldTier = 1;
                    HomingMissile.world.player.respawnWeapon();
                    break;
                }
                case 9: {
                    final Pickup pickup2 = new Pickup(GameMain.worldSprites[GameMain.worldTier], HomingMissile.world.player.tileX, HomingMissile.world.player.tileY, true, true);
                    if (HomingMissile.world.player.facing == 8) {
                        pickup2.speedX = (short)(-Pickup.kickSpeed);
                    }
                    else {
                        pickup2.speedX = Pickup.kickSpeed;
                    }
                    GameMain.worldTier = 2;
                    HomingMissile.world.player.respawnWeapon();
                    break;
                }
                // Kinds without a case, including the kinds 1 to 5 from spawnRandom, give 50
                // points and add one to GameMain.score. When the count reaches a multiple of 100,
                // for example going from 99 to 100, a life is added instead of the second
                // dispatchKey call.
                default: {
                    HomingMissile.world.addScore(50);
                    ++GameMain.score;
                    if (GameMain.score % 100 == 0) {
                        ++GameMain.livesLeft;
                        break;
                    }
                    GameScreen2.dispatchKey(0, 1);
                    break;
                }
            }
            this.deactivate();
            HomingMissile.spawnFixed((byte)28, this.tileX, this.tileY, 100);
        }
        // Speed is added in 1/16 pixel units, and whole-pixel tileX and tileY are then derived by
        // shifting right 4.
        if (this.falling) {
            this.speedY += Pickup.gravity;
            this.pixelY += this.speedY;
            this.pixelX += this.speedX;
            this.tileY = (short)(this.pixelY >> 4);
            this.tileX = (short)(this.pixelX >> 4);
            // Passing the right or bottom edge of the world, or going more than 24 pixels past its
            // left edge, removes the pickup.
            if (this.tileX >= HomingMissile.world.worldWidth || this.tileX + 24 < 0 || this.tileY >= HomingMissile.world.worldHeight) {
                this.deactivate();
            }
            else if (!this.expiring) {
                // The row holding the bottom pixel and the columns of the left and right pixels
                // are tested on 24 pixel cells; for example, tileY 100 with frame height 24 gives
                // row (100 + 23) / 24 = 5.
                final short row = (short)((this.tileY + this.getFrameHeight() - 1) / 24);
                final short leftCol = (short)(this.tileX / 24);
                final short rightCol = (short)((this.tileX + this.getFrameWidth() - 1) / 24);
                if (HomingMissile.world.isBlocked((byte)0, leftCol, row) || HomingMissile.world.isBlocked((byte)0, rightCol, row)) {
                    // comes to rest on top of the solid tile
                    this.tileY = (this.spawnY = (short)((row - 1) * 24));
                    // Clearing falling hands the pickup to the bobbing branch below, which uses
                    // spawnY as its base height.
                    this.falling = false;
                }
            }
            else if (this.tileX + HomingMissile.world.scrollX >= HomingMissile.world.screenWidth || this.tileX + HomingMissile.world.scrollX < 0 || this.tileY + HomingMissile.world.scrollY >= HomingMissile.world.screenHeight || this.tileY + HomingMissile.world.scrollY < 0) {
                this.deactivate();
            }
        }
        else {
            // Resting pickups sit at spawnY plus the shared offset, which stays within -1 to 1
            // pixels.
            this.tileY = (short)(this.spawnY + Pickup.bobOffset);
        }
    }

    // advances the shared bobbing offset of resting pickups between -1 and 1
    public static void updateBob() {
        // Steps once per 150 ms of game time. Starting from offset 0 and direction 1, the offset
        // runs 1, 0, -1, 0, 1, and the direction reverses at each end.
        if (HomingMissile.world.gameTime - Pickup.lastBobTime >= 150L) {
            Pickup.bobOffset += Pickup.bobDirection;
            if (Pickup.bobDirection < 0) {
                if (Pickup.bobOffset <= -1) {
                    Pickup.bobDirection = -Pickup.bobDirection;
                }
            }
            else if (Pickup.bobDirection > 0 && Pickup.bobOffset >= 1) {
                Pickup.bobDirection = -Pickup.bobDirection;
            }
            Pickup.lastBobTime = HomingMissile.world.gameTime;
        }
    }
}
