/**
 * Animates one tile by writing frames into target.tileSprites[slot]. Each advance call holds frame
 * 0 for startDelay of game time, then steps every frameDelay, wrapping modulo frames.length. After
 * each wrap to 0, it waits startDelay again.
 */
public class FrameAnimator{

	private GameMain target;
	private byte slot;
	private byte frameIndex;
	private int startDelay;
	private long lastTick;
	
	public static final int frameDelay = 200;
	public SpriteImage frames[];

	public FrameAnimator(GameMain theTarget, SpriteImage theFrames[], byte slot, int startDelay){
		frameIndex = 0;
		frames = theFrames;
		target = theTarget;
		this.slot = slot;
		this.startDelay = startDelay;
		lastTick = target.gameTime;
	}

	public void advance(){
		if(frameIndex==0){
			if(target.gameTime-lastTick>=startDelay){
				frameIndex++;
				target.tileSprites[slot] = frames[frameIndex];
				lastTick = target.gameTime;
			}
		}else{
			if(target.gameTime-lastTick>=frameDelay){
				frameIndex = (byte)((frameIndex+1) % frames.length);
				target.tileSprites[slot] = frames[frameIndex];
				lastTick = target.gameTime;
			}
		}
	}
}
