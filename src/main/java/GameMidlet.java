/*
 * MIDlet entry point: the first startApp builds the GameScreen2 canvas and shows it, and later
 * startApp calls resume it. pauseApp pauses the canvas, and destroyApp stops it and clears both
 * statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
		extends MIDlet {
	
	public static GameMidlet instance;
	public static GameScreen2 canvas;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			try {
				System.out.println("start app");
				canvas = new GameScreen2(this);
				Display.getDisplay(this).setCurrent(canvas);
			}
			catch (Exception e) {
				System.out.println("errstartapp");
				e.printStackTrace();
			}
		} else {
			if (canvas != null) {
				canvas.resume();
			}
		}
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stopRunning();
		canvas = null;
		instance = null;
	}

	protected void pauseApp() {
		canvas.pause();
	}
}
