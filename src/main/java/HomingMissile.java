/**
 * Base game object: an AnimatedSprite holding a position, a copy of it scaled by 16 (pixelX,
 * pixelY), its spawn point, and flags for which projectiles hit it. update runs updateFixed for
 * spawnFixed effects, which step one frame every lifeTime and deactivate when the index wraps to
 * 0, or updateHoming for spawnChild projectiles. Those move by speed on each update and hit
 * shootable objects if the player owns them, canHit objects otherwise. They leave a type-27 impact
 * effect and deactivate on a hit, on leaving the world, or on landing on a blocked tile, which for
 * the player's shots comes after 2000. checkBounds resets objects that leave the view.
 */
public class HomingMissile extends AnimatedSprite{

	public static GameMain world;

	public static final byte SUB_TYPE_A = 3;
	public static final byte SUB_TYPE_B = 4;
	
	public boolean shootable = false;
	public boolean canHit = false;
	public boolean active = true;

	public int tileX, tileY, spawnX, spawnY, pixelX, pixelY;
	public short speedX, speedY;
	public byte kind;
	public EntityList list = null;

	public static final short DEFAULT_WIDTH = 100;
	public static final short DEFAULT_HEIGHT = 100;

	private long spawnTime;
	private short lifeTime;
	public boolean isFixed = false;
	
	public static final short maxSpeed = (short)GameScreen2.scale24(160);
	public static final short FRICTION = (short)GameScreen2.scale24(48);
	public static final short BRAKE_SPEED = (short)GameScreen2.scale24(96);
	public static final int ACCEL = GameScreen2.scale24(16);
	public HomingMissile owner;
	public short ownerOffsetX = 0;
	public short ownerOffsetY = 0;
	public boolean accelerating;
	public boolean followingOwner = false;
	private boolean hasHit = false;
	private long hitTime;
	public boolean isChild = false;

	public HomingMissile(
		byte spriteType,
		int spriteIndex,
		int type,
		int spawnX,
		int spawnY
	){
		// world must be assigned before any instance is built, because the constructor reads it
		// and registers the new object through placeInGrid.
		super(world.spriteFor(spriteType),(short)spriteIndex);
		
		this.spawnX = (short) spawnX;
		this.spawnY = (short) spawnY;

		setOffset(this.spawnX,this.spawnY);

		this.kind = (byte)type;
		world.placeInGrid(this);
	
	}
	public void setOffset(int x,int y){
		tileX = (short)x;
		tileY = (short)y;
		pixelX = (x << 4);
		pixelY = (y << 4);
		super.setOffset(x,y);
	}
	
	public void checkBounds(){
		if(active) {
			update(0);
			super.setOffset(tileX, tileY);
		}
		if(
			this.tileX > world.viewRight ||
			this.tileY > world.viewBottom ||
			this.tileX + this.getFrameWidth() < world.viewLeft ||
			this.tileY + this.getFrameHeight() < world.viewTop
		){
			if(isChild){
				resetToStart();
			}else if(
				this.spawnX > world.viewRight ||
				this.spawnY > world.viewBottom ||
				this.spawnX + this.getFrameWidth() < world.viewLeft ||
				this.spawnY + this.getFrameHeight() < world.viewTop 
			){
				this.resetToStart();
				if(list == world.activeObjects) {
					world.placeInGrid(this);
					world.removedObjects.add(this);
				}
			}
		}
	}
	
	public void deactivate(){
		list = null;
		setVisible(false);
		active = false;
		world.removedObjects.add(this);
	}

	public void resetToStart(){
		if(isFixed){
			kill();
		}else if(isChild){
			remove();
		}else {
			setOffset(spawnX,spawnY);
			setVisible(true);
			active = true;
		}
	}

	public void onHit(int x,int y){
		
	}

	public void update(int delta){
		if(isFixed){
			updateFixed();
		}else if(isChild) {
			updateHoming();
		}
	}

	public void kill(){
		deactivate();
	}

	public void updateFixed(){
		// Play the animation once, then vanish
		if(world.gameTime - spawnTime >= lifeTime){
			nextFrame();
			if(this.getFrameIndex() == 0) deactivate();
			spawnTime = world.gameTime;
		}
	}

	public static HomingMissile spawnFixed(byte spriteType,int tileX,int tileY,int lifeTime){
		HomingMissile hMissile = new HomingMissile(
			spriteType,
			100,
			5,
			tileX,
			tileY
		);
		hMissile.isFixed = true;
		hMissile.lifeTime = (short)lifeTime;
		hMissile.spawnTime = world.gameTime;
		// With shootable and canHit both false, no shot can hit this object.
		hMissile.shootable = false;
		hMissile.canHit = false;
		return hMissile;
	}

	public static HomingMissile spawnChild(byte spriteType,HomingMissile owner,int tileX,int tileY){
		HomingMissile hMissile = new HomingMissile(
			spriteType,
			6,
			3,
			tileX,
			tileY
		);
		hMissile.isChild = true;
		hMissile.owner = owner;
		hMissile.shootable = false;
		hMissile.canHit = false;
		hMissile.hitTime = world.gameTime;
		return hMissile;
	}

	public void remove(){
		deactivate();	
	}

	public void setSpeed(int speedX,boolean accelerate){
		followingOwner = false;

		this.speedX = (short)speedX;

		if((accelerating = accelerate)){
			speedY = (short)(-BRAKE_SPEED);
		}else{
			speedY = 0;
		}
	}

	public void updateHoming(){
		if(hasHit){
			if(world.gameTime - hitTime >= 2000){
				deactivate();
			}
			return;
		}
		if(!followingOwner) {
			for (int i = 0; i < world.activeObjects.getCount(); ++i) {
				HomingMissile other = world.activeObjects.get(i);

				if (other != this && other.active) {
					// The player's shots hit objects with shootable set. Everyone else's shots hit
					// objects with canHit set.
					if (owner == world.player) {
						if (other.shootable && other.collidesWith(this)) {
							deactivate();

							other.onHit(tileX, tileY);
							int offsetX = (this.getFrameWidth() - world.spriteFor((byte) 27).getFrameWidth()) / 2;
							int offsetY = (this.getFrameHeight() - world.spriteFor((byte) 27).getFrameHeight()) / 2;
							spawnFixed(
									(byte) 27,
									tileX + offsetX,
									tileY + offsetY,
									100
							);
							return;
						}
					} else {
						if (other.canHit && other.collidesWith(this)) {

							deactivate();

							other.onHit(tileX, tileY);
							int offsetX = (this.getFrameWidth() - world.spriteFor((byte) 27).getFrameWidth()) / 2;
							int offsetY = (this.getFrameHeight() - world.spriteFor((byte) 27).getFrameHeight()) / 2;
							spawnFixed(
									(byte) 27,
									tileX + offsetX,
									tileY + offsetY,
									100
							);
							return;
						}
					}
				}
			}

			if (accelerating) {
				speedY += ACCEL;
				if (speedY > maxSpeed) {
					speedY = maxSpeed;
				}
			}

			if (tileX >= world.worldWidth || tileX + 24 < 0 || tileY >= world.worldHeight) {
				deactivate();
				return;
			} else if (speedY > 0) {
				// While falling, check whether the move enters a solid tile row
				int tileWidthPx = 384;
				int tileHeightPx = 384;

				short widthPx = (short) ((getFrameWidth() << 4) - 1);
				short heightPx = (short) ((getFrameHeight() << 4) - 1);

				int newPixelY = pixelY + speedY;

				short upperY = (short) ((pixelY + heightPx) / tileHeightPx);
				short lowerY = (short) ((newPixelY + heightPx) / tileHeightPx);

				int newPixelX = pixelX + speedX;

				short upperX = (short) (newPixelX / tileWidthPx);
				short lowerX = (short) ((newPixelX + widthPx) / tileWidthPx);

				if (upperY != lowerY && (world.isBlocked((byte) 0, upperX, lowerY) || world.isBlocked((byte) 0, lowerX, lowerY))) {
					hasHit = true;
					spawnFixed(
							(byte) 27,
							(newPixelX >> 4) + (this.getFrameWidth() - world.spriteFor((byte) 27).getFrameWidth()) / 2,
							(newPixelY >> 4) + (this.getFrameHeight() - world.spriteFor((byte) 27).getFrameHeight()) / 2,
							100
					);
					hitTime = world.gameTime;
					if (owner != world.player) {
						deactivate();
						return;
					}
				}
			}
			nextFrame();

			pixelX = pixelX + speedX;
			pixelY = pixelY + speedY;
			tileX = (short) (pixelX >> 4);
			tileY = (short) (pixelY >> 4);
		}else{
			tileX = (short)(owner.getOffsetX()+ownerOffsetX);
			tileY = (short)(owner.getOffsetY()+ownerOffsetY);
			pixelX = (tileX << 4);
			pixelY = (tileY << 4);
		}
	}
	
}
