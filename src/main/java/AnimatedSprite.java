/*
 * Loads a frame-based sprite from a ".sprite" description plus either one sheet image or one image
 * per frame, then plays the frames through a sequence of frame indices and tests rectangle
 * overlap. The constructor fills frames from the description, and draw looks up
 * frames[sequence[frameIndex]], which nextFrame advances and setSequence resets. offsetX/offsetY
 * place the sprite, while x, y, width and height form a box inside the frame that collidesWith
 * tests and transform reshapes. The copy constructor shares the frames and sequence arrays of its
 * source.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{
    public SpriteImage[] frames;  // 所有帧
    private byte[] sequence;   // 动画序列
    private  short frameIndex = 0;
    private  short offsetX = 0;
    private  short offsetY = 0;
    private boolean visible = true;
    public short spriteIndex = 0;
    /**
     * Box relative to the frame, starting as the whole frame; collidesWith adds offsetX/offsetY to
     * it.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * The description stream holds the frame count, frame width and frame height as single bytes,
     * then two bytes per frame: a source image index and a cell. Each header byte is cast to byte,
     * so values above 127 become negative.
     */
    public AnimatedSprite(String spriteName) throws Exception
    {
        byte frameCount;
        InputStream is = GameScreen2.openResource(spriteName + ".sprite");
        frameCount = (byte) is.read();
        byte frameWidth = (byte)is.read();
        byte frameHeight = (byte)is.read();
        frames = new SpriteImage[frameCount];
        SpriteImage[] sourceImages = new SpriteImage[frameCount];

        try {
            SpriteImage spriteImage = new SpriteImage(spriteName + ".png");
            // The sheet is cut into cols*rows cells in row-major order; e.g. a 64x32 sheet with
            // 16x16 frames gives 4 columns and 2 rows, cells 0..7. More cells than frameCount make
            // the array store throw, as does a zero frame width, and control passes to the
            // per-frame fallback; fewer cells leave later slots null.
            int cols = spriteImage.getWidth() / frameWidth;
            int rows = spriteImage.getHeight() / frameHeight;
            int idx = 0;

            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    sourceImages[idx] = new SpriteImage(spriteImage, col, row, frameWidth, frameHeight);
                    idx++;
                }
            }
        } catch (Exception e) {
            // The fallback loads spriteName_0.png, spriteName_1.png and so on; the first failure
            // ends the loop silently and leaves the later slots null.
            try {
                for (int i = 0; i < frameCount; i++) {
                    sourceImages[i] = new SpriteImage(spriteName + "_" + i + ".png");
                }
            } catch (Exception e2) {
            }
        }

        for (int i = 0; i < frameCount; i++) {
            int imageIndex = is.read();
            int cell = is.read();

            // Cell 0 shares the source SpriteImage object itself; any other cell wraps it in a new
            // SpriteImage that draws the same region.
            if (cell == 0) {
                frames[i] = sourceImages[imageIndex];
            } else {
                System.out.println("e");
                frames[i] = new SpriteImage(sourceImages[imageIndex], cell);
            }
        }

        is.close();

        // The default sequence plays every frame once, in order 0..frameCount-1.
        sequence = new byte[frameCount];
        for (byte i = 0; i < frameCount; i++) {
           sequence[i] = i;
        }

        this.x = 0;
        this.y = 0;
        this.width = frameWidth;
        this.height = frameHeight;
    }

    /**
     * The copy gets its own position, frame index and visibility, but frames and sequence are the
     * same arrays as the original's.
     */
    public AnimatedSprite(AnimatedSprite original, short spriteIndex) {
        this.frames = original.frames;
        this.sequence = original.sequence;
        this.frameIndex = original.frameIndex;
        this.offsetX = original.offsetX;
        this.offsetY = original.offsetY;
        this.visible = original.visible;
        this.x = original.x;
        this.y = original.y;
        this.width = original.width;
        this.height = original.height;
        this.spriteIndex = spriteIndex;
    }

    /**
     * Each value is cast to byte, so anything outside -128..127 wraps; e.g. width 200 becomes -56.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = (byte)x;
        this.y = (byte)y;
        this.width = (byte)width;
        this.height = (byte)height;
    }

    /**
     * Values are compared for equality, so a combined or unknown value leaves the box unchanged.
     * LEFT example with a 32x32 frame and box x=2, y=4, w=10, h=20: x=32-4-20=8, y=32-2-10=20,
     * then w=20, h=10.
     */
    public void transform(int transform)
    {
        if (transform == SpriteImage.LEFT)
        {
            int tempX = this.x;
            this.x = getFrameWidth() - this.y - this.height;
            this.y = getFrameHeight() - tempX - this.width;

            int tempW = this.width;
            this.width = this.height;
            this.height = tempW;
        }
        else if (transform == SpriteImage.RIGHT)
        {
            // RIGHT flips the box vertically; TOP below transposes it by swapping x with y and
            // width with height.
            this.y = getFrameHeight() - this.y - this.height;
        }
        else if (transform == SpriteImage.TOP)
        {
            int tempX = x;
            x = y;
            y = tempX;

            int tempW = width;
            width = height;
            height = tempW;
        }
        else if (transform == SpriteImage.HCENTER)
        {
            // HCENTER mirrors the box horizontally and VCENTER vertically, each result wrapped to
            // a byte.
            x = (byte)(getFrameWidth() - x - width);
        }
        else if (transform == SpriteImage.VCENTER)
        {
            y = (byte)(getFrameHeight() - y - height);
        }
    }

    /**
     * Edges that only touch do not count; e.g. this box at x 0 with width 10 and the other at x 10
     * gives 10 <= 10, so there is no collision.
     */
    public boolean collidesWith(AnimatedSprite other)
    {
        int thisX = offsetX + x;
        int thisY = offsetY + y;
        int otherX = other.offsetX + other.x;
        int otherY = other.offsetY + other.y;

        return !(thisY >= otherY + other.height || thisY + height <= otherY ||
                 thisX >= otherX + other.width || thisX + width <= otherX);
    }

    public short getFrameIndex()
    {
        return frameIndex;
    }

    public short getSequenceLength()
    {
        return (short) sequence.length;
    }

    public short getFrameCount()
    {
        return (short) frames.length;
    }

    public short getOffsetX()
    {
        return offsetX;
    }

    public short getOffsetY()
    {
        return offsetY;
    }

    /**
     * Frame 0 stands for the size of every frame, so frames must be non-empty and frame 0 loaded.
     */
    public short getFrameWidth()
    {
        return (short) frames[0].getWidth();
    }

    public short getFrameHeight()
    {
        return (short) frames[0].getHeight();
    }

    /**
     * The index is narrowed to a byte first, so 130 becomes -126, and it is not checked against
     * the sequence length.
     */
    public void setFrameIndex(int index)
    {
        frameIndex = (short) (byte)index;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setOffset(int offsetX, int offsetY)
    {
        this.offsetX = (short) offsetX;
        this.offsetY = (short) offsetY;
    }

    /**
     * Wraps to 0 after the last sequence entry; e.g. length 3 gives 0, 1, 2, 0.
     */
    public void nextFrame()
    {
        frameIndex++;
        if (frameIndex >= sequence.length)
        {
            frameIndex = 0;
        }
    }

    /**
     * Keeps a reference to seq and restarts at its first entry.
     */
    public void setSequence(byte[] seq)
    {
        sequence = seq;
        frameIndex = 0;
    }

    /**
     * Draws at offset plus the given point, mapping frameIndex through the sequence; nothing is
     * drawn while invisible.
     */
    public void draw(Graphics g, int x, int y)
    {
        if (visible) {
            int drawX = offsetX + x;
            int drawY = offsetY + y;
            frames[sequence[frameIndex]].draw(g, drawX, drawY);
        }
    }

    /**
     * Indexes frames directly, bypassing the sequence and frameIndex.
     */
    public void drawFrame(Graphics g, int frameIdx, int x, int y)
    {
        if (visible) {
            int drawX = offsetX + x;
            int drawY = offsetY + y;
            frames[frameIdx].draw(g, drawX, drawY);
        }
    }
}
