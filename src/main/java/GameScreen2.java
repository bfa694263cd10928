/*
 * Runs a full-screen MIDP canvas that owns the game loop. The constructor records the display,
 * fixes a 240x320 screen size and starts a thread. That thread's run method loads resources,
 * installs a Menu as the current stage, then calls the stage's update about once every 60 ms until
 * stopRunning clears the running flag. Key presses become bit flags gathered in keyState and are
 * passed to the current stage. paint draws a loading text, a paused text or the stage's own paint.
 * Static helpers read classpath resources, save and load single-record stores and forward sound
 * events to the SoundPlayer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen2 extends Canvas implements Runnable {
	/**
	 * When true, dispatchKey plays and records an action only if its blockedKeys entry is zero and
	 * keyEnabled[0] is set; when false, every call goes straight to audio.play. run sets it to
	 * true again before loading.
	 */
	public static boolean directMode = true;

	public static final boolean enableLogging = true;

	public static final int[] palette = new int[] { 8816479, 8087542, 2557235 };

	public static final boolean debugMode = false;

	public static final boolean verboseLog = false;

	public static final boolean soundEnabled = true;

	public static final boolean traceEnabled = false;

	public static final boolean frameLimit = true;

	public static final boolean skipIntro = false;

	public static final boolean hasTouch = false;

	public static final String defaultName = "default";

	/**
	 * In MIDP constants, Font.getFont(0, 0, 8) is the system face, plain style, small size, and
	 * bodyFont below refers to the same Font object.
	 */
	public static final Font smallFont = Font.getFont(0, 0, 8);

	public static final Font bodyFont = smallFont;

	/**
	 * Same face and size as smallFont but with style 1, which is bold.
	 */
	public static final Font boldFont = Font.getFont(0, 1, 8);

	public static final int smallFontAscent = smallFont
			.getBaselinePosition();

	/**
	 * Each row height adds 4 pixels to the font's baseline position; a baseline of 11, for
	 * example, gives a 15-pixel row.
	 */
	public static final int smallFontRowHeight = smallFontAscent + 4;

	public static final int bodyFontAscent = bodyFont
			.getBaselinePosition();

	public static final int bodyFontRowHeight = bodyFontAscent + 4;

	public static final int boldFontAscent = boldFont
			.getBaselinePosition();

	public static final int boldFontRowHeight = boldFontAscent + 4;

	/**
	 * Key actions are single bits so several can be held at once in keyState. keyAlt and keyFire
	 * reuse the bits of keyThrow and FIRE.
	 */
	public static final short UP = 1;

	public static final short DOWN = 2;

	public static final short LEFT = 4;

	public static final short RIGHT = 8;

	public static final short FIRE = 16;

	public static final short keyThrow = 32;

	public static final short keyJumpLeft = 64;

	public static final short keyJumpRight = 128;

	public static final short softLeft = 256;

	public static final short softRight = 512;

	public static final short keyStar = 1 << 10;

	public static final short keyAlt = 32;

	public static final short keyFire = 16;

	public static final byte stateIdle = 0;

	public static final int margin = 5;

	public static final int topOffset = 40;

	/**
	 * Starts at 230 and is recomputed by the constructor as screenWidth minus both margins, which
	 * with the fixed width of 240 is again 230; MessageBox uses it for its panel width and wrap
	 * width.
	 */
	public static int contentWidth = 220 + margin * 2;

	public static final int panelHeight = 66;

	public static final int panelMargin = 5;

	public static final int lineSpacing = 3;

	public static final short lineLimit = 50;

	public static final short iconSize = 24;

	public static final short rowHeight = iconSize;

	public static final short halfIcon = iconSize >> 1;

	public static final short zeroOffset = 0;

	/**
	 * Set by the constructor to 240 by 320 without asking the canvas for its real size.
	 */
	public static int screenWidth;

	public static int screenHeight;

	public static final short tileSize = 8;

	public static final short frameCount = 11;

	public static final short pageSize = 48;

	public static final short ySpacing = 19 * 3;

	public MIDlet midlet;

	private static Display display;

	private boolean running = true;

	public boolean loading = true;

	private GameScreen stage;

	public short cursorX;

	public short cursorY;

	public short scrollX;

	public short scrollY;

	/**
	 * Bitmask of held actions: keyPressed ORs in the action bit, keyReleased clears it, and
	 * showNotify, hideNotify and setStage reset it to zero so that a key held across a screen
	 * change does not stay set.
	 */
	public int keyState = 0;

	private SpriteImage[] digits;

	public static final int STATE_ONE = 1;

	public static final int STATE_ZERO = 0;

	/**
	 * Single-element array read by dispatchKey; while element 0 is false, direct-mode dispatch
	 * does nothing.
	 */
	public static boolean[] keyEnabled = { true };

	public String[] titles;

	public static String lastError;

	/**
	 * Set by showScreen when the display leaves this canvas for another screen. The hideNotify
	 * that follows then calls onFocus(false) without pausing, and afterwards clears this flag.
	 */
	public boolean pausedFlag;

	/**
	 * While true, run skips stage updates and paint shows the paused text; hideNotify sets it, and
	 * only the star key in keyPressed clears it.
	 */
	public static boolean paused;

	public static boolean errorShown = false;

	public static String errorText = "";

	int frameTime;

	int waitTime = 0;

	public static final byte TYPE_A = 0;

	public static final byte TYPE_B = 1;

	public static String[] eventNames = { "eatFruit", // 0x00
			"die", // 0x01
	};

	public static final byte TYPE_C = 0;

	public static final byte TYPE_D = 1;

	/**
	 * Indexed by the action passed to dispatchKey, so actions must lie in 0 to 11; entries 10 and
	 * 11 are 1, so those actions are ignored in direct mode.
	 */
	public static final byte[] blockedKeys = {
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1 };

	public static SoundPlayer audio;

	/**
	 * lastKey and lastValue hold the last pair played in direct mode; initGame sets lastKey to 0
	 * and unpausing resets lastValue to 0.
	 */
	public static int lastKey = -1;

	public static int lastValue = -1;

	public static final String resourceDir = "/res/";

	public static final String pak0Path = "/res0.pak";

	public static final String pak1Path = "/res1.pak";

	public static final String pak2Path = "/res2.pak";

	public static byte[][] resourcePaks;

	public static String[] resourceNames;

	/**
	 * Exceptions thrown during setup are printed, not rethrown. The loop thread is started last,
	 * so run sees midlet, display and the screen sizes already set.
	 */
	public GameScreen2(MIDlet app) throws Exception {

		super();
		setFullScreenMode(true);
		try {
			midlet = app;
			display = Display.getDisplay(midlet);
			screenWidth = 240;
			screenHeight = 320;
			contentWidth = screenWidth - 2 * margin;

			GameScreen.game = this;

			new Thread(this).start();
		} catch (Exception e) {
			System.out.println("err12:");
			e.printStackTrace();
		}
	}

	public String getGameTitle() {
		return Texts.getText(53);

	}

	/**
	 * Loads texts, sounds and the digit frames, then builds a GameMain and its splash before
	 * assigning stage, so the loop keeps running the previous stage until loading ends.
	 */
	public void initGame() throws Exception {
		System.out.println("init game........................................");
		titles = new String[] { Texts.getText(29) };
		audio = new SoundPlayer(this);
		audio.loadAll();
		lastKey = 0;
		digits = new AnimatedSprite("numbers").frames;
		GameMain newStage = new GameMain();
		newStage.loadSplash();

		System.out.println("init game........................................ok");
		stage = newStage;

	}

	public void pause() {
		hideNotify();
	}

	public void resume() {
		showNotify();
	}

	/**
	 * Multiplies by 24/16, so by 1.5, with the shift truncating; for example 10 gives 240 >> 4 =
	 * 15.
	 */
	public static int scale24(int value) {
		return (value * 24) >> 4;
	}

	/**
	 * Scales against a 260-pixel reference height; with screenHeight 320, a value of 130 gives 130
	 * * 320 / 260 = 160.
	 */
	public static int scaleX(int value) {
		return (value * screenHeight) / 260;
	}

	/**
	 * Keeps one record per store: the first save adds record 1 and later saves overwrite record 1.
	 * Record store exceptions reach the caller.
	 */
	public void saveRecord(String name, byte[] data) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	public byte[] loadRecord(String name) throws Exception {
		// Opened without creating it, so a store that was never saved makes openRecordStore throw.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	protected void showNotify() {
		// Clearing keys here drops any press still recorded from before the canvas was hidden.
		keyState = 0;
		if (stage != null) {
			stage.onEnter();
		}
	}

	/**
	 * The platform calls this when the canvas is hidden, and pause calls it too. An unexpected
	 * hide pauses the game and calls the stage's onFocus(true); a hide caused by showScreen only
	 * calls onFocus(false).
	 */
	protected void hideNotify() {
		keyState = 0;
		if (stage != null) {
			reserved3(0);
			if (!pausedFlag) {
				paused = true;
				stage.onFocus(true);
			} else {
				stage.onFocus(false);
			}
		}
		pausedFlag = false;
	}

	public void showAlert(String label, String message,
			Displayable nextScreen, AlertType type) {
		Alert alert = new Alert(label, message, null, type);
		// 设置稍等时间
		alert.setTimeout(1000);

		// 显示提示后显示的画面
		display.setCurrent(alert, nextScreen);
	}

	/**
	 * Assumes glyphs 8 pixels wide, the same step drawNumber uses, instead of measuring with a
	 * Font.
	 */
	public int textWidth(String text) {
		return 8 * text.length();
	}

	/**
	 * Each character picks its frame by its offset from '0' (48), so the text may hold only
	 * digits; for example "42" draws frame 4 at x and frame 2 at x + 8.
	 */
	public void drawNumber(Graphics g, String text, int x, int y) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			digits[text.charAt(i) - 48].draw(g, x, y);
			x += 8;
		}

	}

	/**
	 * Draws a black copy one pixel right and down, then the white text over it.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y,
			int anchor) {
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(16777215);
		g.drawString(text, x, y, anchor);
	}

	public static void drawColorText(Graphics g, String text, int x, int y,
			int anchor, int brightness, int rShift, int bShift) {
		// Each channel adds a negative value shifted right by brightness. Brightness 0 leaves each
		// channel at its base plus the full negative, giving black, and larger values approach
		// 157, 141, 116; brightness 1 gives 79, 72, 58, since -139 >> 1 is -70 and -117 >> 1 is
		// -59.
		g.setColor(((158 + (-158 >> brightness)) << 16)
				| ((142 + (-139 >> brightness)) << 8)
				| (117 + (-117 >> brightness)));
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Needs a current stage, because the old stage's onFocus(false) is called before the swap. The
	 * new stage gets onEnter before it becomes current.
	 */
	public void setStage(GameScreen newStage) {
		keyState = 0;
		stage.onFocus(false);
		newStage.onEnter();
		stage = newStage;

	}

	public void showScreen(Displayable screen) {
		Displayable current = display.getCurrent();
		// pausedFlag is set only when this canvas is the one being left, so the hideNotify that
		// follows does not pause the game.
		if (current != screen) {
			if (current == this) {
				pausedFlag = true;
			}
			display.setCurrent(screen);
		}
	}

	/**
	 * serviceRepaints blocks until the pending paint has finished, so the new frame is on screen
	 * when this returns.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}

	public void paint(Graphics g) {
		try {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			if (loading) {
				try {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setFont(boldFont);
					g.setColor(0);
					if (Texts.texts != null) {
						// Anchor 17 is HCENTER | TOP. Texts may not be loaded yet on the first
						// frames, so the fixed loading string is shown until then.
						g.drawString(Texts.getText(51), screenWidth / 2,
								screenHeight / 2, 17);
					} else {
						g.drawString("游戏装载中...", screenWidth / 2,
								screenHeight / 2, 17);
					}
					g.setColor(0);
					g.setClip(0, 0, 176, 208);
				} catch (Exception e) {
					System.out.println("curGameStage.paintScreen(g) err:");
					e.printStackTrace();
					errorShown = true;
					errorText = "p:" + e.toString();
					refresh();
				}
			} else if (paused) {
				g.setFont(boldFont);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				// Subtraction binds tighter than the shift, so the text's top sits at half of
				// screenHeight minus the ascent, which centres the baseline area.
				g.drawString(Texts.getText(57), screenWidth >> 1, (screenHeight
						- boldFontAscent >> 1), 17);
			} else {
				try {
					stage.paint(g);
				} catch (Exception e) {
					System.out.println("curGameStage.paintScreen(g) err:");
					e.printStackTrace();
					errorShown = true;
					errorText = "p:" + e.toString();
				}
				// A failed stage paint sets errorShown, so its error is drawn here as well.
				if (errorShown) {
					g.setColor(0);
					g.setClip(0, 0, 176, 208);
					// Anchor 20 is TOP | LEFT.
					g.drawString(errorText, 0, 40, 20);
				}
			}
		} catch (Exception e) {
			System.out.println("paint err:");
			e.printStackTrace();
		}
	}

	public int getGameAction(int keyCode) {
		// Keypad codes are matched first so they win over the device's own game-action mapping.
		// Any unmatched key ends up as keyStar.
		switch (keyCode) {
		case Canvas.KEY_NUM2: {
			return UP;
		}
		case Canvas.KEY_NUM8: {
			return DOWN;
		}
		case Canvas.KEY_NUM4: {
			return LEFT;
		}
		case Canvas.KEY_NUM6: {
			return RIGHT;
		}
		case Canvas.KEY_NUM5:
		case Canvas.KEY_POUND: {
			return FIRE;
		}
		case Canvas.KEY_NUM3: {
			return keyJumpRight;
		}
		case Canvas.KEY_NUM1: {
			return keyJumpLeft;
		}
		case Canvas.KEY_NUM0: {
			return keyThrow;
		}
		case Canvas.KEY_STAR: {
			return keyStar;
		}
		// Raw codes -6 and -7 are mapped to the left and right soft-key bits.
		case -6: {
			return softLeft;
		}
		case -7: {
			return softRight;
		}
		}

		switch (super.getGameAction(keyCode)) {
		case Canvas.UP: {
			return UP;
		}
		case Canvas.DOWN: {
			return DOWN;
		}
		case Canvas.LEFT: {
			return LEFT;
		}
		case Canvas.RIGHT: {
			return RIGHT;
		}
		case Canvas.FIRE: {
			return FIRE;
		}
		default: {
			return keyStar;
		}
		}

	}

	/**
	 * While paused, every key is swallowed and only the star key resumes the game. Otherwise the
	 * stage receives both the raw code and the mapped action bit.
	 */
	public void keyPressed(int keyCode) {

		if (paused) {// 暂停
			if (keyCode == KEY_STAR) {
				paused = false;
				lastValue = 0;
			}
			return;
		}

		keyState |= getGameAction(keyCode);
		if (stage != null) {
			stage.onKeyPressed(keyCode, getGameAction(keyCode));
		}

	}

	public void keyReleased(int keyCode) {
		releaseKey(getGameAction(keyCode));
	}

	/**
	 * Clears only the given bits; for example keyState 20 released with FIRE (16) leaves 4 (LEFT).
	 */
	public void releaseKey(int action) {
		keyState = keyState & (~action);
	}

	public void pressKey(int action) {
		keyState |= action;
	}

	public boolean isKeyDown(int action) {
		return (keyState & action) != 0;
	}

	public void clearKeys() {
		keyState = 0;
	}

	/**
	 * Ends the loop first, then shows an alert that stays until the user dismisses it.
	 */
	public void showFatalError(String error) {
		stopRunning();
		Alert alert = new Alert("fatal error!", error, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public void stopRunning() {
		running = false;
	}

	/**
	 * A startup failure is stored in errorText for paint to show instead of ending the thread, and
	 * loading is cleared either way, so the loop still starts.
	 */
	public void run() {
		try {
			try {
				directMode = true;

				loadPak(pak0Path);

				Menu.loadImages();
				Menu menu = new Menu();
				menu.loadLanguages();
				stage = menu;
				menu.owner.menuAction(menu, 0, "aaa", (byte) 0);

			} catch (Exception e) {
				System.out.println("run.paintScreen(g) err:");
				e.printStackTrace();
				errorShown = true;
				errorText = "r:" + e.toString();
				refresh();
			}
			loading = false;
			long startTime;
			while (running) {
				startTime = System.currentTimeMillis();
				if (!paused) {
					try {
						stage.update();
					} catch (Exception e) {
						errorShown = true;
						errorText = "r:" + e.toString();
						refresh();
					}
				}
				frameTime = (int) (System.currentTimeMillis() - startTime);
				// Sleeps for what remains of a 60 ms frame but at least 5 ms; an update taking 20
				// ms sleeps 40 ms, and one taking 58 ms sleeps 5 ms.
				int wait = 60 - frameTime;
				if (wait < 5) {
					wait = 5;
				}
				if (wait > 0) {
					try {
						Thread.sleep(wait);
					} catch (Exception e) {
					}
				}
			}
			// Once the loop ends, the stage gets onLeave before the MIDlet is destroyed and
			// GameMidlet.instance is cleared.
			if (stage != null) {
				stage.onLeave();
			}
			midlet.notifyDestroyed();
			GameMidlet.instance = null;
		} catch (Exception e) {
			System.out.println("err run()");
			e.printStackTrace();
			showFatalError(e.toString());
		}
	}

	public static void reserved(int value) {
	}

	public static void sendKey(int action, int key) {

		dispatchKey(action, key);
	}

	public static void reserved2(int value) {
	}

	public static void dispatchKey(int action, int key) {
		if (directMode) {
			if (blockedKeys[action] == 0) {
				if (keyEnabled[0]) {
					lastKey = action;
					lastValue = key;
					audio.play(action, key);
				}
			}
		} else {
			audio.play(action, key);
		}
	}

	public static void reserved3(int value) {
	}

	public static void loadPak(String path) throws Exception {
	}

	/**
	 * The path is "/res/" plus fileName, looked up through the class of GameMidlet.instance, so
	 * that instance must already be set.
	 */
	public static byte[] readResource(String fileName) {
		byte[] bytes = null;
		try {
			InputStream is = GameMidlet.instance.getClass()
					.getResourceAsStream(resourceDir + fileName);
			DataInputStream dis = new DataInputStream(is);
			// Read to the end of the stream. On any failure the method prints the path and
			// returns null.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int b;
			while ((b = dis.read()) != -1) {
				buffer.write(b);
			}
			bytes = buffer.toByteArray();
			dis.close();
		} catch (Exception e) {
			System.out.println("getResourceAsBytes(String resourceName) err： "
					+ (resourceDir + fileName));
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * When readResource returns null, the ByteArrayInputStream constructor throws a
	 * NullPointerException.
	 */
	public static InputStream openResource(String fileName) throws Exception {
		return new ByteArrayInputStream(readResource(fileName));
	}

	public static void reserved4() {

	}
}
