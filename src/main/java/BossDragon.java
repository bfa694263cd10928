/*
 * Drives a boss built from a body sprite and STEP_COUNT head sprites. Their offsets from the spawn
 * point come from POSES, one row per pose. update first waits for the player to come near, then
 * runs an intro until the message box closes. After that, each call walks the current pose pattern
 * by linear interpolation and runs a phase state machine that fires child projectiles and, after
 * death, sinks the boss and sets the game state. onHit counts hits only while frame index 1 is
 * shown, and draw paints the heads under the body, then the world overlay.
 */
import javax.microedition.lcdui.Graphics;

public class BossDragon extends HomingMissile{

	public static final byte POSE_IDLE = 0;
	public static final byte POSE_RAISE = 1;
	public static final byte POSE_LOWER = 2;
	public static final byte POSE_SPIT = 3;
	public static final byte POSE_BITE = 4;
	public static final byte POSE_ROAR = 5;

	public static final int MAX_X = 1350;
	public static final int MAX_Y = 25*32;
	public static final int MAX_TIME = 500*12;
	public static final int STEP_COUNT = 4;
	/**
	 * Used as the fireball's horizontal speed, negated so it moves left, in the scaled-by-16 units
	 * HomingMissile moves in; the spit barrage fires at 1.5 times this.
	 */
	public static final int FIREBALL_OFFSET = GameScreen2.scale24(64);

	/**
	 * Indexed [pose][point][x or y]: point 0 is the body offset, points 1 to 4 are the heads, and
	 * all are added to the spawn point.
	 */
	public static short POSES[][][] = new short[][][]{
		new short[][]{
			new short[]{0,-70},
			new short[]{32,-53},
			new short[]{40,-40},
			new short[]{52,-32},
			new short[]{64,-25}
		},
		new short[][]{
			new short[]{0,-55},
			new short[]{32,-43},
			new short[]{42,-31},
			new short[]{54,-19},
			new short[]{66,-17}
		},
		new short[][]{
			new short[]{0,-33},
			new short[]{34,-25},
			new short[]{48,-15},
			new short[]{62,-8},
			new short[]{76,-6}
		},
		new short[][]{
			new short[]{0,0},
			new short[]{36,5},
			new short[]{52,5},
			new short[]{64,5},
			new short[]{78,5}
		},
		new short[][]{
			new short[]{5,5},
			new short[]{40,5},
			new short[]{55,6},
			new short[]{66,10},
			new short[]{80,8}
		},
		new short[][]{
			new short[]{0,32},
			new short[]{34,30},
			new short[]{48,26},
            new short[]{62,18},
            new short[]{76,17}
        }
	};

	/**
	 * update tests this array, not the pattern field, at poseIndex, so entries equal to POSE_LOWER
	 * mark where the spit attack may start.
	 */
	public static final byte[] ATTACK_PATTERN = new byte[]{
		POSE_LOWER,
		POSE_RAISE,
		POSE_IDLE,
		POSE_IDLE,
		POSE_RAISE,
		POSE_LOWER,
		POSE_BITE,
		POSE_ROAR,
		POSE_ROAR,
		POSE_BITE
	};

	public static final byte[] SHORT_PATTERN = new byte[]{
		POSE_IDLE,
		POSE_ROAR
	};

	public static final byte[] SPIT_PATTERN = new byte[]{
		POSE_LOWER,
		POSE_SPIT
	};

	/**
	 * Current pose sequence; null freezes the boss in its present pose, because update then skips
	 * interpolation.
	 */
	public byte[] pattern = ATTACK_PATTERN;

	/**
	 * Updates spent in the current step, from 0 to STEP_FRAMES-1; reaching STEP_FRAMES snaps to
	 * the next pose.
	 */
	public short poseFrame;
	public int cycle;

	public static final short STEP_FRAMES = 6;

	/**
	 * Positions in pattern of the pose being left and the pose being approached; nextPoseIndex
	 * wraps to 0 at the end of pattern.
	 */
	private byte poseIndex;
	private byte nextPoseIndex;

	private long phaseTime;
	private long lastAttackTime;
	private long lastSpecialTime;
	private long lastHitTime;

	public boolean spawned;
	/**
	 * Reuses the pose constants as values: 0 idle, 1 single-shot windup, 2 spit barrage, 3 sinking
	 * after death, 4 waiting before gameState becomes 3, 5 intro.
	 */
	public byte phase;
	/**
	 * Starts at twice the constructor's hits.
	 */
	public int hitsLeft;

	private boolean isFlashing = false;

	private int frameCounter;
	public int introStep;

	public AnimatedSprite heads[];

	public BossDragon(int tileX, int tileY, int hits) {
		super(
			(byte)25/*spriteType*/,
			0/*spriteIndex*/,
			5/*type*/,
			tileX,
			tileY
		);

        hitsLeft = hits*2;
 		phase = 0;
		poseIndex = 0;
        nextPoseIndex = 1;
		cycle = 1;

		// Places the body at the first pose of ATTACK_PATTERN (POSE_LOWER, offset 0,-33), where
		// interpolation will start.
		this.setOffset(POSES[pattern[poseIndex]][0][0]+tileX,POSES[pattern[poseIndex]][0][1]+tileY);

		heads = new AnimatedSprite[STEP_COUNT];
		for(int i=0;i<heads.length;++i){
			heads[i] = new AnimatedSprite(HomingMissile.world.spriteFor((byte)26),(short)0);
			heads[i].setOffset(POSES[pattern[poseIndex]][i+1][0]+tileX,POSES[pattern[poseIndex]][i+1][1]+tileY);
		}
		// Player shots hit shootable objects; canHit false keeps every other shot, including the
		// boss's own fireballs, from hitting it.
		this.shootable = true;
		this.canHit = false;
	}

	public void update(int delta){

		// Until spawned, the boss waits for the player to come within a screen width. It then
		// either walks the player right until the boss is on screen, or shows the message box,
		// locks the camera and enters the intro.
		if(!spawned){
			if(this.tileX-world.player.tileX<=world.screenWidth){
				if(-world.scrollX<this.tileX-130 && world.screenWidth-world.scrollX-this.tileX<this.getFrameWidth()+heads[0].getFrameWidth()*3/2){
					world.player.setInput(8);
				}else{
					new MessageBox((byte)25,tileX, tileY, 5, true);
					world.cameraLocked = true;
					spawned = true;
					setFrameIndex(1);
					phase = POSE_ROAR;
				}
			}
			return;
		}else if(phase == POSE_ROAR){
			// Waits for the message box to close (overlayObject null); introStep makes the setup
			// run once, and 500 of game time later the fight begins.
			if(world.overlayObject==null){
				if(introStep==0) {
					setFrameIndex(0);
					setPattern(ATTACK_PATTERN);
					world.player.clearInput();
					introStep = 1;
					phaseTime = world.gameTime;
				}else {
					if(world.gameTime-phaseTime>=500){
						phase = POSE_IDLE;
						phaseTime = world.gameTime;
						lastAttackTime = world.gameTime;
						lastSpecialTime = world.gameTime;
						lastHitTime = world.gameTime;
					}
				}
			}
			return;
		}

		// Toggles visibility on each update for 500 after a hit, then ends visible.
		if(isFlashing){
			if(world.gameTime - lastHitTime>=500){
				isFlashing = false;
				this.setVisible(true);
			}else{
				this.setVisible(!isVisible());
			}
		}

		if(pattern!=null){

			// Interpolate body and heads between the current and the next pose
			poseFrame++;
			// When a step completes, the boss lands exactly on the target pose, so integer
			// division never accumulates drift.
			if(poseFrame >= STEP_FRAMES){
				poseIndex = nextPoseIndex;
				nextPoseIndex++;
				if(nextPoseIndex>=pattern.length){
					nextPoseIndex = 0;
				}
				poseFrame = 0;
				tileX = POSES[pattern[poseIndex]][0][0]+spawnX;
				tileY = POSES[pattern[poseIndex]][0][1]+spawnY;
				for(int i=0;i<heads.length;++i){
					heads[i].setOffset(POSES[pattern[poseIndex]][i+1][0]+spawnX,POSES[pattern[poseIndex]][i+1][1]+spawnY);
				}
			}else {
				// Example from POSE_LOWER to POSE_RAISE: at poseFrame 3 the body y offset is (-55
				// - -33)*3/6 + -33 = -44, and at poseFrame 6 it snaps to -55.
				tileX = (
						(POSES[pattern[nextPoseIndex]][0][0]-POSES[pattern[poseIndex]][0][0])
						*poseFrame/STEP_FRAMES + POSES[pattern[poseIndex]][0][0]
				) + spawnX;
				tileY = (
						(POSES[pattern[nextPoseIndex]][0][1]-POSES[pattern[poseIndex]][0][1])
						*poseFrame/STEP_FRAMES + POSES[pattern[poseIndex]][0][1]
				) + spawnY;
				for(int i=0;i<heads.length;++i){
					heads[i].setOffset(
							(
									(POSES[pattern[nextPoseIndex]][i+1][0]-POSES[pattern[poseIndex]][i+1][0])
											*poseFrame/STEP_FRAMES + POSES[pattern[poseIndex]][i+1][0]
							) + spawnX,
							(
									(POSES[pattern[nextPoseIndex]][i+1][1]-POSES[pattern[poseIndex]][i+1][1])
											*poseFrame/STEP_FRAMES + POSES[pattern[poseIndex]][i+1][1]
							) + spawnY
					);
				}
			}
		}

		int playerY = world.player.tileY;

		switch(phase){
			case POSE_IDLE:
				// && binds tighter than ||, so the boss attacks either when 500 has passed and it
				// is within 15 vertically of the player, or when a step has just landed on an IDLE
				// or ROAR pose. A null pattern holds the pose during the windup.
				if(world.gameTime-lastAttackTime>=500 && tileY>playerY-15 && tileY<playerY+15
						|| poseFrame==0 && (pattern[poseIndex]==POSE_IDLE || pattern[poseIndex]==POSE_ROAR)) {
					pattern = null;
					phase = POSE_RAISE;
					setFrameIndex(1);
					lastAttackTime = world.gameTime;
				}

				// This runs after the test above, so if both hold in one update, the spit phase
				// wins. It reads ATTACK_PATTERN because pattern may already be null here.
				if(ATTACK_PATTERN[poseIndex]==SPIT_PATTERN[0] && world.gameTime-lastSpecialTime>=10000) {
					phase = 2;
					setFrameIndex(1);
					setPattern(SPIT_PATTERN);
					lastSpecialTime = world.gameTime;
				}
				break;
			case POSE_RAISE:
				if(world.gameTime-lastAttackTime>=500) {
					// Fired from the body; accelerate false leaves the vertical speed at 0.
					HomingMissile.spawnChild((byte)31,this,tileX,tileY+4).setSpeed(-FIREBALL_OFFSET,false);
					phase = POSE_IDLE;
					// poseIndex was not reset, so the pattern resumes from the pose where it
					// froze.
					pattern = ATTACK_PATTERN;
					setFrameIndex(0);
					lastAttackTime = world.gameTime;
				}
				break;
			case 2:
				// SPIT_PATTERN plays for 600, then the two-pose SHORT_PATTERN runs while the boss
				// fires.
				if(pattern==SPIT_PATTERN) {
					if (world.gameTime - lastSpecialTime >= 600) {
						setPattern(SHORT_PATTERN);
						// A random start frame and a lastAttackTime set back by 0 to 799 stagger
						// the first barrage shot; setPattern has just zeroed poseFrame.
						poseFrame = (short) (Math.abs(world.random.nextInt())%6);
						lastAttackTime = world.gameTime - Math.abs(world.random.nextInt())%800;
					}
				}else {
					if (world.gameTime - lastAttackTime >= 800) {
						HomingMissile.spawnChild((byte) 31, this, tileX, tileY + 4).setSpeed(-(FIREBALL_OFFSET * 3 / 2), false);
						lastAttackTime = world.gameTime;
					}
					// lastSpecialTime was not reset on the switch to SHORT_PATTERN, so the 6000
					// limit counts from the start of the spit phase.
					if (world.gameTime - lastSpecialTime >= 6000) {
						phase = POSE_IDLE;
						setFrameIndex(0);
						pattern = ATTACK_PATTERN;
						lastSpecialTime = world.gameTime;
						lastAttackTime = world.gameTime;
					}
				}
				break;
			case 3:
				// Sinks 2 per update and moves the heads along, because interpolation no longer
				// places them with pattern null.
				tileY += 2;
				for(int i=0;i<heads.length;++i){
					heads[i].setOffset(heads[i].getOffsetX(),heads[i].getOffsetY()+2);
				}
				if(world.gameTime-phaseTime>=300){
					phaseTime = world.gameTime;
				}
				// Stops once the body's top passes the bottom of the world (numCellsY*cellHeight).
				if(tileY >= world.numCellsY*world.cellHeight){
					phase = 4;
					phaseTime = world.gameTime;
				}
				break;
			case 4:
				if(world.gameTime-phaseTime>=1000){
					world.gameState = 3;
				}
				break;
		}

		// Contact damage applies in every phase after the intro, including while the boss sinks.
		if(this.collidesWith(world.player)){
			world.player.onHit(this.tileX,this.tileY);
			System.out.println("BossDragon collid......");
		}

	}

	/**
	 * Restarts from the first pose; with a one-entry pattern, nextPoseIndex wraps to 0 and the
	 * pose is held.
	 */
	private void setPattern(byte pattern[]){
		poseFrame = 0;
		this.pattern = pattern;
		poseIndex = 0;
		nextPoseIndex = 1;
		if(nextPoseIndex>=pattern.length){
			nextPoseIndex = 0;
		}
	}

	/**
	 * Heads are drawn first so the body covers them, and the overlay last so the message box stays
	 * on top.
	 */
	public void draw(Graphics g,int offsetX,int offsetY){
		for(int i=0;i<heads.length;++i){
			heads[i].draw(g,offsetX,offsetY);
		}
		super.draw(g,offsetX,offsetY);
		if(world.overlayObject!=null) {
			world.overlayObject.draw(g, offsetX, offsetY);
		}
	}

	public void onHit(int x,int y){
		// Hits count only while frame index 1 is shown; update sets that frame on spawn and in
		// phases 1 and 2.
		if(this.getFrameIndex()==1) {
			hitsLeft--;
			// Only an exact drop to 0 starts death; a null pattern stops interpolation so phase 3
			// can move the sprites itself.
			if (hitsLeft == 0) {
				world.addScore(5000);
                phase = 3;
                pattern = null;
            }

			isFlashing = true;
			lastHitTime = world.gameTime;
		}
	}

}
