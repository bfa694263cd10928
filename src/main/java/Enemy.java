/**
 * A game enemy with four exclusive behaviours (walker, chaser, vertical wall-crawler, jumper),
 * each chosen by a flag that its factory method sets. Every update runs the matching behaviour and
 * then hurts the player on contact. Each mode has a reset method that resetToStart calls, and the
 * factories call resetToStart last so that health, timers and frames start from the configured
 * values. onHit is shared by all four modes: it either kills the enemy with score, an effect and
 * pickups, or stuns it into a blinking state that each mode ends on its own timer.
 */
public class Enemy extends HomingMissile {
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_ACTIVE = 1;
	public static final byte STATE_DEAD = 2;
	private static final byte[] walkLeftFrames = new byte[]{0, 1, 2, 3};
	private static final byte[] walkRightFrames = new byte[]{4, 5, 6, 7};
	/**
	 * Holds the sequence last given to setSequence, so a sequence is only reapplied, and its frame
	 * reset, when the chosen sequence changes.
	 */
	private byte[] currentFrames;
	public int initialHeading;
	/**
	 * Walker and chaser use 4 for leftward and 8 for rightward movement; the vertical mode uses
	 * MODE_UP (1) and 2 for down.
	 */
	public int heading;

	public byte maxHealth;
	public byte health = 1;
	public short stunDuration = 400;
	public byte state = 0;
	/**
	 * Added to pixelX each update; pixel coordinates are 16 times tile coordinates, as the >> 4
	 * conversions show.
	 */
	public short moveSpeed = (short) GameScreen2.scale24(16);
	public long lastMoveTime;
	public boolean dropsSpawned = false;
	public boolean isWalker = false;
	public static final byte MODE_NONE = 0;
	public static final byte MODE_TURN = 2;
	public static final short FALL_SPEED = 150;

	private static final byte[] idleFrames = new byte[]{0};

	private static final byte[] idleFramesAlt = new byte[]{0};
	private static final byte[] chaseFramesLeft = new byte[]{1, 1, 2};
	private static final byte[] chaseFramesRight = new byte[]{1, 1, 2};
	private short windupDelay = 2000;
	private short attackInterval = 200;
	private short throwOffset = (short) GameScreen2.scale24(80);
	private long lastAttackTime;
	private long lastActionTime;
	private long stunStartTime;
	public boolean isChaser = false;
	private static final byte[] patrolFrames0 = new byte[]{0, 1};
    private static final byte[] verticalFramesRight = new byte[]{2, 3};
    private static final byte[] walkFramesRightAlt = new byte[]{4, 5};
    private static final byte[] walkFramesLeftAlt = new byte[]{6, 7};
	public static final short STUN_TIME = 400;
	public static final short fastMoveSpeed = (short) GameScreen2.scale24(16);
	public int moveDirection;
	public boolean isStunned;
	public long lastJumpTime;
	public static int instanceCount;
	public boolean isVertical = false;
	public byte enemyType;
	public static final byte[][] patrolFrames = new byte[][]{{0, 1}, {2, 3}, {4, 5}};
	public static final byte MODE_LEFT = 0;
	public static final byte MODE_UP = 1;
	public static final short idleTime = 1000;
	public static final short jumpSpeed = (short) GameScreen2.scale24(160);
	public static final int gravity = GameScreen2.scale24(16);
	public boolean isJumper = false;

	private Enemy(byte type, int xc, int yc) {
		super(type, 1, 2, xc, yc);
	}

	public void update(int delta) {
		// The flags are set only by the factories, one per instance, so at most one branch runs.
		if (this.isWalker)
			this.walk(delta);
		else if (this.isChaser)
			this.chase(delta);
		else if (this.isVertical)
			this.moveVertical(delta);
		else if (this.isJumper)
			this.jump(delta);

		// Contact damage is checked after movement, so it uses this update's position.
		if (this.collidesWith(world.player))
			world.player.onHit(this.tileX, this.tileY);
	}

	public void resetToStart() {
		super.resetToStart();
		this.dropsSpawned = false;
		if (this.isWalker)
			this.resetWalker();
		else if (this.isChaser)
			this.resetChaser();
		else if (this.isVertical)
			this.resetVertical();
		else if (this.isJumper)
			this.resetJumper();
	}

	public static Enemy createWalker(byte type, int xc, int yc, int h, int mh) {
		Enemy walker = new Enemy(type, xc, yc);
		walker.isWalker = true;
		walker.maxHealth = (byte) mh;
		walker.initialHeading = 4;
		walker.shootable = true;
		walker.canHit = false;
		walker.resetToStart();
		return walker;
	}

	public void resetWalker() {
		this.lastMoveTime = world.gameTime;
		this.state = STATE_IDLE;
		this.heading = initialHeading;
		this.health = maxHealth;
	}

	public void walk(int delta) {
		if (this.state == STATE_DEAD)
			return;

		if (this.state == STATE_ACTIVE) {
			if ((world.gameTime - this.lastMoveTime) >= (long) this.stunDuration) {
				setVisible(true);
				this.state = STATE_IDLE;
			} else
				setVisible(!this.isVisible());

			return;
		}

		// Turning is only decided when tileX is a multiple of 24, so a walker commits to a full
		// 24-unit cell before it can reverse.
		if ((this.tileX % 24) == 0) {
			int ty = this.tileY / 24;
			int txLeft = this.tileX / 24;
			if (this.heading == 8) { // Vpravo
				// Reverses when the cell one column ahead and two rows down is not blocked in
				// layer 0. Any heading other than 4 or 8 becomes 0, which leaves speedX at 0.
				if (!world.isBlocked((byte) 0, txLeft + 1, ty + 2))
					this.heading = 4;// Vlevo
			} else if (this.heading == 4) { // Vlevo
				if (!world.isBlocked((byte) 0, txLeft - 1, ty + 2))
					this.heading = 8;//Vpravo
			} else
				this.heading = 0;
		}

		speedY = 0;
		switch (this.heading) {
		case 4:
			speedX = (short) (-this.moveSpeed);
			this.heading = 4;
			break;
		case 8:
			speedX = this.moveSpeed;
			this.heading = 8;
			break;
		default:
			speedX = 0;
			break;
		}
		pixelX += speedX;
		pixelY += speedY;
		// For example, pixelX 384 gives tileX 24, which is cell 1 and aligned for the next turn
		// check.
		tileX = (short) (pixelX >> 4);
		tileY = (short) (pixelY >> 4);

		byte[] seq = this.currentFrames;
		if (this.heading == 4) {
			seq = walkLeftFrames;
		} else if (this.heading == 8) {
			seq = walkRightFrames;
		}

		// A direction change restarts the walk cycle at frame 0; otherwise the frame advances
		// every 100 ms of game time.
		if (this.currentFrames != seq) {
			this.setSequence(seq);
			this.currentFrames = seq;
			this.setFrameIndex(0);
			this.lastMoveTime = world.gameTime;
		} else if ((world.gameTime - this.lastMoveTime) >= 100L) {
			this.nextFrame();
			this.lastMoveTime = world.gameTime;
		}
	}

	@Override
	public void onHit(int hitTileX, int hitTileY) {
		// Jumpers only take damage while state is STATE_ACTIVE, which is the airborne phase. Other
		// modes take damage on every hit, including one that lands during a stun.
		if (!this.isJumper || this.state == STATE_ACTIVE)
			--this.health;
		if (this.health <= 0) {
			// For example, maxHealth 3 gives 600 points.
			world.addScore((int) (this.maxHealth * 200));
			this.setVisible(false);
			this.active = false;
			if (this.isWalker)
				this.state = STATE_DEAD;

			HomingMissile effect = spawnFixed((byte) 29, this.tileX, this.tileY, 100);
			// Centres effect 29 on the enemy: a 48-wide enemy and a 24-wide effect give an x
			// offset of tileX + 12.
			effect.setOffset(this.tileX + (this.getFrameWidth() - effect.getFrameWidth()) / 2, this.tileY + (this.getFrameHeight() - effect.getFrameHeight()) / 2);

			if (!this.dropsSpawned) {
				// At most three pickups. The x offset is nextInt() % frameWidth, which lies
				// strictly between -width and +width, so drops can land on either side of tileX.
				byte drops = this.maxHealth < 3 ? this.maxHealth : 3;
				for (int i = 0; i < drops; ++i) {
					Pickup.spawnRandom(this.tileX + (world.random.nextInt()) % this.getFrameWidth(), this.tileY);
				}
				this.dropsSpawned = true;
			}
		} else {
			// Sets every timer that a mode uses for its stun, because each mode measures the stun
			// from a different field.
			this.isStunned = true;
			this.state = STATE_ACTIVE;
			this.lastJumpTime = world.gameTime;
			this.lastMoveTime = world.gameTime;
			this.stunStartTime = world.gameTime;
		}
	}

	public static Enemy createChaser(byte type, int xc, int yc, int mh) {
		Enemy chaser = new Enemy(type, xc, yc);
		chaser.isChaser = true;
		chaser.maxHealth = (byte) mh;
		chaser.shootable = true;
		chaser.canHit = false;
		chaser.resetToStart();
		return chaser;
	}

	public void resetChaser() {
		this.state = STATE_IDLE;
		this.currentFrames = idleFrames;
		this.setFrameIndex(0);
		this.health = maxHealth;
		this.heading = 4; // Vlevo
		this.lastAttackTime = world.gameTime;
		this.lastActionTime = world.gameTime;
	}

	public void chase(int delta) {
		switch (this.state) {
		case STATE_IDLE:
			byte[] seq = this.currentFrames;
			// After windupDelay (2000 ms) of facing the player, the chaser switches to its throw
			// sequence. STATE_DEAD is used as the throwing state in this mode.
			if ((world.gameTime - this.lastAttackTime) >= (long) this.windupDelay) {
				if (this.heading == 4) { // Vlevo
					seq = chaseFramesLeft;
				} else if (this.heading == 8) {
					seq = chaseFramesRight; // Vpravo
				}
				this.state = STATE_DEAD;
				this.lastAttackTime = world.gameTime;
				this.lastActionTime = world.gameTime;
			} else if (world.player.getOffsetX() < this.tileX) {
				this.heading = 4; // Vlevo
				seq = idleFrames;
			} else if (world.player.getOffsetX() > this.tileX) {
				this.heading =  8; //Vpyavo
				seq = idleFramesAlt;
			}

			if (this.currentFrames != seq) {
				this.setSequence(seq);
				this.setFrameIndex(0);
				this.currentFrames = seq;
			}
			break;
		case STATE_ACTIVE:
			// The stun lasts stunDuration and blinks by toggling visibility every update. Its end
			// also restarts the windup timer, so a hit delays the next throw.
			if ((world.gameTime - this.stunStartTime) >= (long) this.stunDuration) {
				setVisible(true);
				this.state = STATE_IDLE;
				this.lastAttackTime = world.gameTime;
				this.lastActionTime = world.gameTime;
			} else
				setVisible(!this.isVisible());
			break;
		case STATE_DEAD:
			// Throw frames advance every attackInterval (200 ms). Wrapping back to index 0 ends
			// the throw; reaching the last index (2 for the three-frame sequences) releases
			// projectile 30 with horizontal speed of plus or minus throwOffset.
			if ((world.gameTime - this.lastActionTime) >= (long) this.attackInterval) {
				this.nextFrame();
				if (this.getFrameIndex() == 0) {
					this.state = STATE_IDLE;
				} else if (this.getFrameIndex() == (this.currentFrames.length - 1)) {
					HomingMissile projectile = spawnChild((byte) 30, this, this.tileX, this.tileY);
					projectile.setOffset(this.tileX + (this.getFrameWidth() - projectile.getFrameWidth()) / 2, this.tileY);

					if (this.heading == 4) { // Vlevo
						projectile.setSpeed(-this.throwOffset, true);
					} else if (this.heading == 8) { // Vpyavo
						projectile.setSpeed(this.throwOffset, true);
					}
				}
				this.lastActionTime = world.gameTime;
			}
			break;
		}
	}

	public static Enemy createVertical(byte type, int xc, int yc, int dir, int mh) {
		Enemy vert = new Enemy(type, xc, yc);
		vert.isVertical = true;
		vert.enemyType = type;
		vert.initialHeading = dir;
		vert.maxHealth = (byte) mh;
		vert.shootable = true;
		vert.canHit = false;
		vert.resetToStart();
		return vert;
	}

	public void resetVertical() {
		this.lastJumpTime = world.gameTime;
		this.health = maxHealth;
		this.heading = this.initialHeading;

		int offs;
		// Bounds keep only the right part of the frame: for a 24-wide frame, type 14 gets offs 8
		// and bounds starting at x 16, while other types get offs 12 starting at x 12.
		if (this.enemyType == 14)
			offs = this.getFrameWidth() * 1 / 3;
		else
			offs = this.getFrameWidth() / 2;

		this.setBounds((this.getFrameWidth() - offs), 0, offs, this.getFrameHeight());
		int ty = this.tileY / 24;
		int txLeft = this.tileX / 24;

		// heading 1 moves up, heading 2 moves down
		if(world.isBlocked((byte) 4, txLeft + 1, ty)) {
			if (this.heading == MODE_UP) {
				this.currentFrames = walkFramesRightAlt;
			} else if (this.heading == 2) {
				this.currentFrames = patrolFrames0;
			}
			this.moveDirection = 4;
			this.setSequence(this.currentFrames);
		} else if (world.isBlocked((byte) 4, txLeft - 1, ty)) {
			if (this.heading == MODE_UP) {
				this.currentFrames = walkFramesLeftAlt;
			} else if (this.heading == 2) {
				this.currentFrames = verticalFramesRight;
			}
			this.moveDirection = 8;
			this.setSequence(this.currentFrames);
			this.transform(1);
		}
	}

	public void moveVertical(int delta) {
        if (this.isStunned) {
            // The stun time here is a fixed 400 ms measured from lastJumpTime, which onHit also
            // sets.
            if ((world.gameTime - this.lastJumpTime) >= 400L) {
                setVisible(true);
                this.isStunned = false;
            } else
                setVisible(!this.isVisible());
            return;
        }

        int tx = this.tileX / 24;
        int ty = this.tileY / 24;

        // Direction is re-evaluated only when tileY is a multiple of 24. Down turns to up on a
        // blocked cell below; up turns to down at row 0 or on a blocked cell above.
        if ((this.tileY % 24) == 0) {
            if (this.heading == 2) {
                if (world.isBlocked((byte) 0, tx, ty + 1))
                    this.heading = MODE_UP;
            } else if ((this.heading == MODE_UP) && ((ty <= 0) || world.isBlocked((byte) 0, tx, ty - 1)))
                this.heading = 2;

            // If the layer-4 wall beside the enemy ends, moveDirection flips to the other side.
            if (this.moveDirection == 4) {
                if (!world.isBlocked((byte) 4, tx + 1, ty))
                    this.moveDirection = 8;
            } else if (this.moveDirection == 8) {
                if (!world.isBlocked((byte) 4, tx - 1, ty))
                    this.moveDirection = 4;
            }
        }

        // With any moveDirection other than 4 or 8, or a heading other than 1 or 2, seq stays null
        // and is passed to setSequence.
        byte[] seq = null;
        if (this.moveDirection == 4) {
            if (this.heading == MODE_UP) {
            	this.speedY = (short) (-fastMoveSpeed);
                seq = walkFramesRightAlt;
            } else if (this.heading == 2) {
            	this.speedY = fastMoveSpeed;
                seq = patrolFrames0;
            }
        } else if (this.moveDirection == 8) {
            if (this.heading == MODE_UP) {
            	this.speedY = (short) (-fastMoveSpeed);
                seq = walkFramesLeftAlt;
            } else if (this.heading == 2) {
            	this.speedY = fastMoveSpeed;
                seq = verticalFramesRight;
            }
        }

        if (this.currentFrames != seq) {
            this.setSequence(seq);
            this.currentFrames = seq;
            this.setFrameIndex(0);
            this.lastJumpTime = world.gameTime;
        } else if ((world.gameTime - this.lastJumpTime) >= 200L) {
            this.nextFrame();
            this.lastJumpTime = world.gameTime;
        }

        // speedX is never set in this mode, so horizontal movement depends on whatever value
        // speedX already holds.
        this.pixelX += this.speedX;
        this.pixelY += this.speedY;

        this.tileX = (short) (this.pixelX >> 4);
        this.tileY = (short) (this.pixelY >> 4);
    }

	public static Enemy createJumper(byte type, int xc, int yc, int mh) {
		Enemy jumper = new Enemy(type, xc, yc);
		jumper.isJumper = true;
		// Indexes patrolFrames by type - 15, so only types 15 to 17 have a sequence.
		jumper.setSequence(patrolFrames[type - 15]);
		jumper.maxHealth = (byte) mh;
		jumper.shootable = true;
		jumper.canHit = false;
		jumper.resetToStart();
		return jumper;
	}

	public void resetJumper() {
		this.state = STATE_IDLE;
		this.isStunned = false;
		this.health = this.maxHealth;
		this.lastJumpTime = world.gameTime;
	}

	public void jump(int delta) {
		switch (this.state) {
		case STATE_IDLE:
			// Waits idleTime (1000 ms) on the ground, then launches upward with -jumpSpeed.
			if ((world.gameTime - this.lastJumpTime) >= (long) idleTime) {
				this.speedY = (short) (-jumpSpeed);
				this.state = STATE_ACTIVE;
				this.lastJumpTime = world.gameTime;
			}
			break;
		case STATE_ACTIVE:
			if (this.isStunned) {
				// The jumper's stun blink lasts 200 ms and only runs while airborne, since this
				// check sits in the STATE_ACTIVE branch.
				if ((world.gameTime - this.lastJumpTime) >= 200L) {
					this.isStunned = false;
					setVisible(true);
				} else {
					setVisible(!this.isVisible());
				}
			}

			// Gravity is added every update regardless of delta, so the jump height depends on the
			// update rate.
			this.speedY = (short) (this.speedY + gravity);
			this.pixelY += this.speedY;
			this.tileY = (short) (this.pixelY >> 4);

			// Landing snaps back to spawnY and restarts the idle wait.
			if (this.tileY >= this.spawnY) {
				this.tileY = this.spawnY;
				this.pixelY = (short) ((this.tileY << 4));
				this.state = STATE_IDLE;
				this.lastJumpTime = world.gameTime;
			}

			// Frame 0 is shown while rising or at the peak, and frame 1 while falling.
			if (this.speedY <= 0)
				this.setFrameIndex(0);
			else
				this.setFrameIndex(1);
			break;
		}
	}
}
