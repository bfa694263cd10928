/*
 * Abstract base for a screen: subclasses implement update, paint and onLeave, may override the
 * empty enter, menu, key and focus hooks, and receive the screen size, read through the static
 * game reference, at construction.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
    public static GameScreen2 game;
    public int width;
    public int height;
    public int halfWidth;
    public int halfHeight;

    public GameScreen() {
        width = game.screenWidth;
        height = game.screenHeight;

        // A right shift by one halves the size, rounding down; e.g. 175 gives 87.
        halfWidth = width >> 1;
        halfHeight = height >> 1;
    }

    public abstract void update()
        throws Exception;

    public abstract void paint(Graphics g);

    public void onEnter() {

    }

    public abstract void onLeave();

    public void menuAction(Menu menu, int index, String label, byte action)
        throws Exception {

    }

    public void onKeyPressed(int keyCode, int action) {

    }

    public void onFocus(boolean focused) {
    }
}
