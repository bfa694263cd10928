/*
 * Draws a rectangular region of a MIDP Image, skipping regions wholly off screen, and shares
 * whole-file images through a static cache keyed by file name. AnimatedSprite builds its frames
 * from it, either by cutting a sheet into cells or by loading one file per frame.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteImage
{
    public static Hashtable imageCache = new Hashtable();
    /**
     * 20 is Graphics.TOP | Graphics.LEFT; the byte constants below have the same values as the
     * Graphics anchor bits, and AnimatedSprite.transform uses them to choose a box transform.
     */
    public static final int ANCHOR_TOP_LEFT = 20;
    public static final byte HCENTER = 1;
    public static final byte VCENTER = 2;
    public static final byte LEFT = 4;
    public static final byte RIGHT = 8;
    public static final byte TOP = 16;
    public Image image;
    private boolean shared;
    private short sourceX;
    private short sourceY;
    private short width;
    private short height;
    private int reserved;

    /**
     * Copies the source's region and Image reference, so the result draws exactly what the source
     * draws.
     */
    public SpriteImage(SpriteImage spriteImage, int index)
    {
        image = spriteImage.image;
        sourceX = spriteImage.sourceX;
        sourceY = spriteImage.sourceY;
        width = spriteImage.width;
        height = spriteImage.height;
        shared = spriteImage.shared;
    }

    public SpriteImage(SpriteImage spriteImage, int col, int row, int frameWidth, int frameHeight)
    {
        width = (short) frameWidth;
        height = (short) frameHeight;
        // The cell origin is the column and row times the frame size; e.g. col 2, row 1 with 16x16
        // frames starts at (32, 16).
        sourceX = (short) (col * frameWidth);
        sourceY = (short) (row * frameHeight);
        image = spriteImage.image;
        shared = true;
    }

    public SpriteImage(String fileName) throws Exception
    {
        // A failed load is swallowed, but image then stays null and getWidth throws
        // NullPointerException, so the caller still sees an exception.
        try
        {
            image = (Image)imageCache.get(fileName);
            if (image == null)
            {
                image = Image.createImage("/res/" + fileName);
                imageCache.put(fileName, image);
            }
        }
        catch (Exception e)
        {}
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        shared = false;
    }

    public SpriteImage(String fileName, boolean shared) throws Exception
    {
        // Always loads a new Image, neither reading nor filling the cache.
        image = Image.createImage("/res/" + fileName);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        this.shared = false;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void draw(Graphics g, int x, int y)
    {
        // Skips the draw when the region lies entirely outside the screen, e.g. x equal to
        // screenWidth; otherwise it draws untransformed with a top-left anchor.
        if (x >= GameScreen2.screenWidth || x + width < 0 || y >= GameScreen2.screenHeight || y + height < 0) {
            return;
        }
        g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, ANCHOR_TOP_LEFT);
    }

    public void draw(Graphics g, int x, int y, int anchor)
    {
        // The anchor gives the box's top-left corner for the off-screen test.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
        if (left >= GameScreen2.screenWidth || left + width < 0 || top >= GameScreen2.screenHeight || top + height < 0) {
            return;
        }
        // Draws with the caller's anchor; e.g. HCENTER at x 100 with width 20 tests a left edge of
        // 90.
        g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, anchor);
    }
}
