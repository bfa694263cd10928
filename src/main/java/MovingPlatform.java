/**
 * Platform that adds its speed to an accumulated position on every update, with its velocities
 * acting as accelerations that reverse whenever the speed reaches the range. When it is the
 * world's movingPlatform it carries the player right until blocked and then launches the player;
 * when it is the secondPlatform, touching the player shows a message. resetToStart restores the
 * starting range and velocities and zeroes the speed.
 */
public class MovingPlatform extends HomingMissile
{
	public int range;
    public int velocityX;
    public int velocityY;
    public int startVelocityX;
    public int startVelocityY;
    public int initialRange;
           
    public MovingPlatform(int x, int y, int stepX, int stepY, int range)
    {
        // The start values are stepX*4, stepY*4 and range*16, each passed through
        // GameScreen2.scale24, and are kept so that resetToStart can restore them.
        super((byte) 24, 5, 0, x, y);
        startVelocityX = GameScreen2.scale24(stepX << 2);
        startVelocityY = GameScreen2.scale24(stepY << 2);
        initialRange = GameScreen2.scale24((range << 4));
        // Registers itself in the world's auxList during construction.
        world.auxList.add(this);
        shootable = true;
        canHit = true;
        resetToStart();
    }
    
    public void resetToStart()
    {
        super.resetToStart();
        this.range = this.initialRange;
        this.velocityX = this.startVelocityX;
        this.velocityY = this.startVelocityY;
        this.speedX = 0;
        this.speedY = 0;
   }
    
    public void update(int delta)
    {
        if (this == world.movingPlatform)   // moves right until a solid tile blocks it, then drops the player
        {
            // Divides tileX/tileY by 24 to get cells and tests the column past the right edge at
            // the top and bottom rows; e.g. tileX 40 plus width 24 gives column 2, so column 3 is
            // tested. Unblocked, speedX is set to 16 and velocityX is then added.
            int topRow = tileY / 24;
            int rightCol = (tileX + getFrameWidth()) / 24;
            int bottomRow = (tileY + getFrameHeight()) / 24;
            if (world.isBlocked((byte)0, rightCol+1, bottomRow) ||
            	world.isBlocked((byte)0, rightCol+1, topRow))
            {
                // On a block it clears the world link, launches the player with walk speed and a
                // negative maximum fall speed, uses up one jump and records the current position
                // as spawn.
                world.movingPlatform = null;
                world.player.clearInput();
                world.player.facing = 8;
                world.player.state = 1;
                world.player.speedX = world.player.walkSpeed;
                world.player.speedY = ((short)(0 - Player2.maxFallSpeed));
                world.player.jumpsLeft--;
                spawnX = tileX;
                spawnY = tileY;
                speedX = 0;
            }
            else
            	speedX = 16;            
        }
        else if (this == world.secondPlatform && collidesWith(world.player))
        {
        	System.out.println("MovePlatform  colliding...");
            speedX = 16;
            world.player.setInput(0);
            world.showMessage(Texts.getText(Texts.TEXT_50) );
        }
        
        // Velocity acts as acceleration, and one range serves both axes; e.g. with velocityX 4 and
        // range 12 the speed goes 4, 8, 12, the velocity flips, and the speed runs 8, 4, 0 ... -12
        // and flips back.
        speedX += velocityX;
        speedY += velocityY;
        if (Math.abs(speedX) >= range)
        {
            velocityX = -velocityX;
        }
        if (Math.abs(speedY) >= range)
        {
            velocityY = -velocityY;
        }
        pixelX += speedX;
        pixelY += speedY;
        // tileX/tileY are the accumulated position shifted right by 4, i.e. one sixteenth of it.
        tileX = (short)(pixelX >> 4);
        tileY = (short)(pixelY >> 4);
    }
}
