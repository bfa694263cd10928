/*
 * A game screen that shows a modal dialog in four modes: a selectable list, line-by-line text,
 * auto-scrolling text and a language picker. The show methods and loadLanguages fill items and
 * menuWidth, then call layout, which derives row sizes and position and resets the selection.
 * update runs once per tick: it counts fadeStep down while opening and up while closing, and while
 * active it pulses the colour, eases slides and handles keys, reporting choices through
 * owner.menuAction. paint draws from the same state. For the language picker the class acts as its
 * own owner, and menuAction loads the chosen texts.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu extends GameScreen {
	/**
	 * drawItem uses index 0 as its text colour, and drawFrame fills with the entry picked by its
	 * colorIndex, so colorIndex must be 0 or 1.
	 */
	public static final int colors[] = new int[] { 0x9E8B75, 0xFFFDDE };

	public static final int shadowColor = 0x555555;

	public static final int padding = 7;
	public static final int margin = 10;
	public static final int smallGap = 5;

	public final static byte BUTTON_CONFIRM = 0;
	public final static byte BUTTON_BACK = 1;
	/**
	 * Indexed by BUTTON_CONFIRM and BUTTON_BACK; it decides which soft-key icons paint draws and
	 * which keys update acts on.
	 */
	public boolean[] enabled = { false, false };
	public final static byte MODE_LIST = 0;
	public final static byte MODE_TEXT = 1;
	public final static byte MODE_SCROLL = 2;
	public final static byte MODE_LANGUAGE = 3;
	public byte mode;
	public String title;
	public String items[];
	public boolean checked[];
	public boolean checkedValue[];
	public int visibleCount;
	public int itemGap;
	public int titleHeight;
	public int contentHeight;
	public int menuWidth;
	public int menuTop;
	public int menuLeft;
	/**
	 * First item row shown; in MODE_SCROLL it also counts how many lines have scrolled out of the
	 * top.
	 */
	public int topIndex;
	public static SpriteImage pointerImage;
	public static SpriteImage confirmImage;
	public static SpriteImage backImage;
	public static SpriteImage spareImageOne;
	public static SpriteImage spareImageTwo;
	public static SpriteImage spareImageThree;
	public static SpriteImage spareImageFour;

	public int defaultMode = MODE_LANGUAGE;

	public boolean loading = false;

	public Font font;
	public int selectedIndex;

	public final static byte PHASE_OPENING = 0;
	public final static byte PHASE_ACTIVE = 1;
	public final static byte PHASE_CLOSING = 2;
	public byte phase;
	public int itemHeight;
	public int lastAction;
	public boolean needRedraw;
	public boolean dirty;
	/**
	 * Set to 4 by resetState; paint draws the outline animation while it is 1 to 3 and the full
	 * menu once it is 0 or below, and drawItem uses it as the default fade.
	 */
	public int fadeStep;
	public int pendingKey;
	public boolean exiting;
	public GameScreen backScreen;
	public GameMain backgroundRenderer;
	public Displayable backDisplayable;
	public GameScreen owner;
	public static AnimatedSprite frameSkin;
	public static AnimatedSprite altFrameSkin;
	public static AnimatedSprite extraFrameSkin;

	public static int animTick;
	public int pulseColor;
	public int pulseStep;
	public boolean pulseUp;
	public int listTop;
	public int titleBoxHeight;
	public int listHeight;

	public int scrollY;

	public AnimatedSprite border;
	public String langKeys[];
	public String langLabels[];

	public int extraPadding;
	public int extraGap;

	public int contentX;
	public int langTextX;

	public int selectionOffset;

	public SpriteImage bgImage;

	/**
	 * Signed pixel offset of a row slide still in progress: positive after moving down, negative
	 * after moving up; update eases it to 0 by 4 per tick.
	 */
	public int scrollPixels;
	public int elapsed;
	public int pendingScroll;
	public byte actionCode;
	public int lastSize;

	public Menu() {
		// The pulse starts at white; a step of 0x101010 changes each RGB channel by 16.
		pulseColor = 0xFFFFFF;
		pulseStep = 0x101010;
		pulseUp = false;
		font = GameScreen2.bodyFont;
		needRedraw = true;
		dirty = true;
		exiting = false;
		scrollY = 1;
	}

	public static void loadImages() throws Exception {
		// Checking backImage keeps the loads to one; pointerImage must be loaded before showList,
		// loadLanguages or list painting, which read its size.
		if (backImage == null) {
			pointerImage = new SpriteImage("pointer.png");
			backImage = new SpriteImage("back.png");
			confirmImage = new SpriteImage("confirm.png");
		}
	}

	public void onKeyPressed(int keyCode, int action) {
		this.lastAction = action;
	}

	public void setEnabled(byte button, boolean enable) {
		enabled[button] = enable;
	}

	/**
	 * The back button ends up enabled exactly when a screen to return to is given.
	 */
	public void setNavigation(GameScreen game, GameScreen backTo, Displayable d,
			GameMain renderer) {
		owner = game;
		backScreen = backTo;
		backDisplayable = d;
		backgroundRenderer = renderer;
		if (backTo != null)
			enabled[BUTTON_BACK] = true;
		else
			enabled[BUTTON_BACK] = false;
	}

	private void layout() {
		// Example with height 320: contentHeight is 270*2/3 = 180 and listHeight 166, less the
		// title box when there is a title.
		contentHeight = (height - 50) * 2 / 3;
		listHeight = contentHeight - 7 * 2;

		listTop = 0;
		if (title != null) {
			titleHeight = (GameScreen2.boldFontRowHeight - GameScreen2.boldFontAscent);
			titleBoxHeight = GameScreen2.boldFontAscent + titleHeight * 2;
			listTop = titleBoxHeight;
			listHeight -= listTop;
		}

		int textHeight;
		if (mode == MODE_LANGUAGE)
			textHeight = 20;
		else
			textHeight = GameScreen2.bodyFontAscent;
		itemGap = (GameScreen2.bodyFontRowHeight - GameScreen2.bodyFontAscent) * 2;
		// First estimate of visible rows from a gap of twice the body font's space below its
		// ascent; at least one row is kept.
		visibleCount = listHeight / (textHeight + itemGap);
		if (visibleCount <= 0)
			visibleCount = 1;

		// The language list is capped before the gap is recomputed, so a few languages spread over
		// the full height; other modes are capped only later, keeping the gap of the uncapped
		// count.
		if (mode == MODE_LANGUAGE && visibleCount > items.length)
			visibleCount = items.length;

		// Spreads the rows evenly with visibleCount+1 gaps: listHeight 166, textHeight 20 and a
		// first gap of 8 give 166/28 = 5 rows, itemGap (166-100)/6 = 11 and itemHeight 31.
		itemGap = (listHeight - visibleCount * textHeight)
				/ (visibleCount + 1);
		if (itemGap < 0)
			itemGap = 0;
		
		itemHeight = textHeight + itemGap;
		System.out.println("menuItemHeight: "+itemHeight);
		menuLeft = (width - menuWidth) / 2;
		// Centres the content in the area between y=50 and the bottom; listTop then becomes the
		// screen y of the list area: title box (or 0) plus menuTop plus the 7-pixel inset.
		menuTop = (this.height + 50 - contentHeight) / 2;
		listTop += menuTop + 7;

		if (visibleCount > items.length)
			visibleCount = items.length;
		// Fresh arrays are all false, so checkbox labels appear only if the caller marks rows
		// after layout.
		checked = new boolean[items.length];
		checkedValue = new boolean[items.length];
		resetState();
	}

	public void showScrollText(String text) {
		mode = MODE_SCROLL;
		menuWidth = width * 4 / 5;
		items = GameMain.wrapText(text, menuWidth - 7 * 2, font);
		layout();
		// Starting at listHeight makes the first line enter from the bottom of the list area.
		scrollY = listHeight;
		enabled[BUTTON_CONFIRM] = true;
		enabled[BUTTON_BACK] = false;
	}

	public void showList(String title, String options[], boolean checkbox)
			throws Exception {
		this.title = title;
		mode = MODE_LIST;
		items = options;
		menuWidth = 0;
		for (int i = 0; i < items.length; i++) {
			// The width is measured anew on each call. It is at least 3/5 of the screen width; for
			// example, 240 gives 144.
			int w = font.stringWidth(items[i]);
			if (w > menuWidth)
				menuWidth = w;
		}

		// Reserves room for text 32 plus a space, which drawItem appends to checked rows.
		if (checkbox)
			menuWidth += font.stringWidth(Texts
					.getText(32)
					+ " ");
		menuWidth += pointerImage.getWidth() * 2;

		if (title != null) {
			int w = GameScreen2.boldFont.stringWidth(title);
			if (w > menuWidth)
				menuWidth = w;
		}
		menuWidth += 7 * 2;
		int min = width * 3 / 5;
		if (menuWidth < min)
			menuWidth = min;
		layout();
		
		enabled[BUTTON_CONFIRM] = true;
		enabled[BUTTON_BACK] = false;
		
	}

	public void loadLanguages() throws Exception {
		try {
			// Acting as its own owner sends the confirm choice to this class's menuAction.
			owner = this;
			bgImage = new SpriteImage("bg0.png");
			// lang.dat is read once and cached in langKeys and langLabels for later calls.
			if (langKeys == null) {
				String[] data = Texts.loadTexts("/lang.dat");
				// first half holds the language keys, second half their labels
				int half = data.length / 2;
				langKeys = new String[half];
				langLabels = new String[half];
				System.arraycopy(data, 0, langKeys, 0, half);
				System.arraycopy(data, half, langLabels, 0, half);
				int max = 0;
				for (int i = 0; i < half; i++) {
					int w = font.stringWidth(langLabels[i]);
					if (w > max)
						max = w;
				}															
			}
			items = langLabels;
			setEnabled(Menu.BUTTON_CONFIRM, true);

			phase = PHASE_OPENING;
			mode = MODE_LANGUAGE;
			// menuWidth is not reset here, so it grows from any width already set.
			for (int i = 0; i < items.length; i++) {
				int w = font.stringWidth(items[i]);
				if (w > menuWidth)
					menuWidth = w;
			}
			layout();
			// Text starts to the right of the pointer: left edge, 7-pixel inset, pointer width and
			// 2 pixels.
			contentX = (menuLeft + 7 + pointerImage.getWidth() + 2);
			langTextX = contentX;

			enabled[BUTTON_CONFIRM] = true;
			enabled[BUTTON_BACK] = false;
		} catch (Exception ex) {
			GameScreen2.errorShown = true;
			GameScreen2.errorText = "w:" + ex.toString();
			GameScreen.game.refresh();
		}
	}

	public void onEnter() {
	}

	public void onLeave() {
	}

	/**
	 * With fadeStep 4 the opening takes four ticks: update counts 3, 2, 1, 0 and turns active at
	 * 0, and paint draws the outline for 3, 2 and 1.
	 */
	public void resetState() {
		topIndex = 0;
		selectedIndex = 0;
		scrollPixels = 0;
		fadeStep = 4;
		dirty = true;
		phase = PHASE_OPENING;
	}

	public void showText(String title, String text) {
		mode = MODE_TEXT;
		this.title = title;
		menuWidth = width * 4 / 5;
		// Both the 7-pixel inset and padding are taken off each side: width 240 gives menuWidth
		// 192 and a wrap width of 164.
		items = GameMain.wrapText(text, menuWidth - 7 * 2
				- padding * 2, font);
		layout();
		enabled[BUTTON_CONFIRM] = false;
		enabled[BUTTON_BACK] = true;
		phase = PHASE_OPENING;
	}

	public void update() throws Exception {
		// Nothing advances and no refresh happens while the game screen is hidden.
		if (!GameScreen.game.isShown())
			return;

		elapsed += 50;
		if (phase == PHASE_OPENING) {
			--fadeStep;
			if (fadeStep <= 0)
				phase = PHASE_ACTIVE;
			dirty = true;
		} else if (phase == PHASE_CLOSING) {
			++fadeStep;
			// After the fade passes 4, action 1 returns to the back screen if one exists;
			// otherwise the menu is set to reopen before the owner is called, so the callback can
			// still change its state.
			if (fadeStep > 4) {
				if (actionCode == 1 && backScreen != null) {
					GameScreen.game.setStage(backScreen);
					GameScreen.game
							.showScreen(backDisplayable);
				} else if (owner != null) {
					
						fadeStep = 3;
						phase = PHASE_OPENING;
						System.out.println("menuAction()1");

						owner.menuAction(this, selectedIndex,
								items[selectedIndex], actionCode);
						return;
					
				}
			}
			dirty = true;
		} else {
			animTick++;
			// From white the colour falls by 16 per channel until below 0x505050 (11 steps to
			// 0x4F4F4F), then rises the same 11 steps back to white.
			if (pulseUp) {
				pulseColor += pulseStep;
				if (pulseColor >= 0xffffff)
					pulseUp = false;
				needRedraw = true;
			} else {
				pulseColor -= pulseStep;
				if (pulseColor < 0x505050)
					pulseUp = true;
				needRedraw = true;
			}

			// Key branches are else-ifs, so no key is read until a slide has finished.
			if (scrollPixels < 0) {
				scrollPixels += 4;
				if (scrollPixels > 0)
					scrollPixels = 0;

				needRedraw = true;
			} else if (scrollPixels > 0) {
				scrollPixels -= 4;
				if (scrollPixels < 0)
					scrollPixels = 0;

				needRedraw = true;
			} else if (mode == MODE_SCROLL) {
				// Moves up one pixel per tick. After a full row has passed, it resets and advances
				// to the next line. The scroll ends after the last line or on FIRE or softLeft.
				scrollY--;
				if (scrollY <= -itemHeight) {
					scrollY = 0;
					topIndex++;
				}

				if (topIndex > items.length || GameScreen.game.isKeyDown(GameScreen2.FIRE)
						|| GameScreen.game.isKeyDown(GameScreen2.softLeft)) {
					System.out.println("menuAction()2");

					// owner is called without a null check, so it must be set before scroll mode
					// runs.
					owner.menuAction(this, 0, null, Menu.BUTTON_CONFIRM);
					return;
				}
			}

			else if (GameScreen.game.isKeyDown(GameScreen2.DOWN)) {
				// In text mode selectedIndex is the top line; DOWN is not released, so holding it
				// keeps scrolling one line per finished slide until the last page is shown.
				if (mode == MODE_TEXT) {
					if (selectedIndex + visibleCount < items.length) {
						scrollPixels = itemHeight;
						selectedIndex++;
						topIndex = selectedIndex;
					}
				} else {
					pulseColor = 0xffffff;
					pulseUp = false;
					selectedIndex++;
					// Moving past the last item wraps to the first and shows the first page.
					if (selectedIndex >= items.length) {
						selectedIndex -= items.length;
						topIndex = 0;
					}
					// Keeps the selection in view: with 5 visible rows, reaching index 5 with
					// topIndex 0 starts a slide and sets topIndex to 1.
					if (selectedIndex - topIndex >= visibleCount) {
						scrollPixels = itemHeight;
						topIndex++;
					}
					// Releasing the key makes each press move one item.
					GameScreen.game
							.releaseKey(GameScreen2.DOWN);
				}
				needRedraw = true;
			} else if (GameScreen.game.isKeyDown(GameScreen2.UP)) {
				if (mode == MODE_TEXT) {
					if (selectedIndex > 0) {
						scrollPixels = -itemHeight;
						selectedIndex--;
						topIndex = selectedIndex;
					}
				} else {
					pulseColor = 0xffffff;
					pulseUp = false;
					selectedIndex--;
					// Wrapping to the last item shows the last page: 8 items and 5 visible rows
					// give selection 7 and topIndex 3, so no slide is started.
					if (selectedIndex < 0) {
						selectedIndex += items.length;
						if (items.length > visibleCount)
							topIndex = items.length - visibleCount;
					}

					if (selectedIndex < topIndex) {
						scrollPixels = -itemHeight;
						topIndex--;
					}
					GameScreen.game
							.releaseKey(GameScreen2.UP);
				}
				needRedraw = true;
			}

			else if (GameScreen.game.isKeyDown(GameScreen2.FIRE)
					|| GameScreen.game.isKeyDown(GameScreen2.softLeft)) {
				// With a back screen and the back button disabled, confirm also returns to that
				// screen, and the owner is still notified below if confirm is enabled.
				if (backScreen != null && enabled[BUTTON_BACK] == false) {
					GameScreen.game
							.setStage(backScreen);
					GameScreen.game
							.showScreen(backDisplayable);
				}
				if (enabled[BUTTON_CONFIRM] && owner != null
						)
				{
					
					System.out.println("menuAction()3"+"index="+
							 selectedIndex);
					owner.menuAction(this, selectedIndex,
							items[selectedIndex], BUTTON_CONFIRM);
				}
				// Clearing keys stops a held key from firing again on the next tick.
				GameScreen.game.clearKeys();
				needRedraw = true;
				return;
			} else if (GameScreen.game.isKeyDown(GameScreen2.softRight)) {
				if (enabled[BUTTON_BACK]) {
					// Sound stops before leaving through the back button.
					SoundPlayer.stopAll();
					if (backScreen != null) {
						GameScreen.game
								.setStage(backScreen);
						GameScreen.game
								.showScreen(backDisplayable);
					}
					if (owner != null
							)
						owner.menuAction(this, selectedIndex,
								items[selectedIndex], BUTTON_BACK);
				}
				GameScreen.game.clearKeys();
				needRedraw = true;
				return;
			}
		}

		GameScreen.game.refresh();
	}

	public void paint(Graphics g) {
		if (backgroundRenderer != null) {
			// The background either comes from the renderer or is tiled from bgImage, shifted left
			// by animTick.
			backgroundRenderer.drawBackground(g, -animTick, height);
		} else if (bgImage != null) {
			g.setColor(GameScreen2.palette[0]);
			g.fillRect(0, 0, width, height);
			int w = bgImage.getWidth();
			// Enough tiles to cover the width after a shift of up to w-1 pixels: width 240 and
			// tile 100 give 3, plus 1 for the remainder, 4.
			int n = width / w + 1;
			if (width % w != 0)
				n++;
			int x = -animTick % w;
			for (int i = 0; i < n; i++) {
				bgImage.draw(g, x, height
						- bgImage.getHeight());
				x += w;
			}
		}
		// While loading only the background and the loading text are drawn; the menu and icons are
		// skipped.
		if (loading) {
			g.setFont(GameScreen2.smallFont);
			g.setClip(0, 0, width, height);
			String loadingStr = Texts
					.getText(51);
			int y = (height - GameScreen2.smallFontRowHeight) / 2;
			GameScreen2.drawShadowText(g, loadingStr, halfWidth, y,
					Graphics.HCENTER | Graphics.TOP);

			return;
		}

		g.setColor(0);

		if (fadeStep >= 1) {
			// opening/closing animation: a growing outline
			if (fadeStep <= 3) {
				// A square of side menuWidth/2^fadeStep, centred in the menu box: fadeStep 3 gives
				// an eighth of the width, 1 gives a half.
				int w = menuWidth / (2 << (fadeStep - 1));
				int h = menuWidth / (2 << (fadeStep - 1));
				g.setColor(0xffffff);
				g.drawRect(menuLeft + (menuWidth - w) / 2, menuTop
						+ (contentHeight - h) / 2, w, h);
			}

		} 															
		else {
		

		int y = menuTop + 7;
		if (title != null) {
			g.setColor(shadowColor);
			g.fillRect(menuLeft + 7 - 1, y, menuWidth - 7 * 2 + 2, titleBoxHeight);
			g.setFont(GameScreen2.boldFont);
			GameScreen2.drawShadowText(g, title, menuLeft
					+ menuWidth / 2, y + titleHeight,
					Graphics.HCENTER | Graphics.TOP);
		}
		g.setFont(font);
		// The clip cuts off rows that are partly outside the list area during slides and
		// scrolling.
		g.setClip(0, listTop, width, listHeight);
		y = listTop + itemGap;
		int offCount = 0;
		int startIndex = topIndex;
		int endIndex = visibleCount;
		if (mode == MODE_SCROLL) {
			// Two extra rows are drawn so lines entering from the bottom show while the text moves
			// up.
			if (scrollY <= 0)
				endIndex += 2;
			y += scrollY;
		}

		if (startIndex + endIndex > items.length)
			endIndex = items.length - startIndex;
		// While sliding, one extra row is drawn on the side the list came from, and offCount
		// shifts all rows by the pixels left so they move into place as scrollPixels eases to 0.
		if (scrollPixels < 0) {
			endIndex += 1;
			offCount = scrollPixels;
		} else if (scrollPixels > 0) {
			startIndex -= 1;
			y -= itemHeight;
			endIndex += 1;
			offCount = scrollPixels;

		}

		
		int offsetY = 0;
		if (mode == MODE_LIST || mode == MODE_LANGUAGE) {
			// The highlight bar sits on the selected row, and the pointer is aligned to the bottom
			// of the font row.
			int rowY = y + (selectedIndex - startIndex) * itemHeight
					+ selectionOffset;
                        
			offsetY = rowY + GameScreen2.bodyFontRowHeight
					- pointerImage.getHeight();
			g.setColor(0xE4CDAD);
			g.fillRect(menuLeft + 7 - 1, rowY, menuWidth - 7 * 2 + 2,
					(GameScreen2.bodyFontAscent + 3));
		}

		for (int i = 0; i < endIndex; i++) {
			int index = i + startIndex;
			drawItem(g, items[index], halfWidth,
					y + offCount, index);
			y += itemHeight;
		}

		// The clip is reset so the soft-key icons below can draw outside the list area.
		g.setClip(0, 0, width, height);

		if (mode == MODE_LIST || mode == MODE_LANGUAGE)
			pointerImage.draw(g, menuLeft + 7, offsetY);
		}
		// Icons sit 2 pixels above the bottom, confirm at the left and back at the right; they are
		// drawn during the fade as well.
		int y = height - confirmImage.getHeight() - 2;
												
				 
		if (enabled[BUTTON_CONFIRM])
			confirmImage.draw(g, 1, y);

		if (enabled[BUTTON_BACK])
			backImage.draw(g, width - backImage.getWidth() - 1, y);
		
		needRedraw = false;
		dirty = false;
	}

	public void drawItem(Graphics g, String s, int x, int y, int index) {
                
		// items near the list edges fade out
		int fade = fadeStep;
		// A row above the list top or below its bottom fades by half the pixels it is outside, so
		// a row 8 pixels above gets fade 4, and any fade over 5 skips the row.
		if (y - (listTop + itemGap) < 0)
			fade = (listTop + itemGap - y) / 2;
		else if (y + itemHeight - (listTop + listHeight) > 0)
			fade = (y + itemHeight - (listTop + listHeight)) / 2;

		if (fade > 5)
			return;
		if (index == selectedIndex)
			g.setColor(0);
		else
			g.setColor(0);

		if (mode == MODE_LIST && checked[index]) {
			if (checkedValue[index])
				s = s
						+ " "
						+ Texts
								.getText(31);
			else
				s = s
						+ " "
						+ Texts
								.getText(32);
		}

                if (mode == MODE_LANGUAGE) {
			// Anchor 20 is Graphics.TOP|LEFT, so language labels are left-aligned at langTextX
			// instead of centred.
			GameScreen2.drawColorText(g, s, langTextX, y + selectionOffset,
					20, fade, 0, colors[0]);
		} else
			GameScreen2.drawColorText(g, s, x, y, Graphics.HCENTER
					| Graphics.TOP, fade, 0, colors[0]);
	}

	/**
	 * Builds a box from eight sprite frames: 0 to 3 corners, 4 and 5 top and bottom edges, 6 and 7
	 * left and right edges, with the inside filled in colors[colorIndex]. The clip is left set to
	 * the box.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w,
			int h, int colorIndex) {
		AnimatedSprite frame = (colorIndex == 0) ? frameSkin : altFrameSkin;
		g.setClip(x, y, w, h);
		short frameWidth = frame.getFrameWidth();
		short frameHeight = frame.getFrameHeight();

		g.setColor(colors[colorIndex]);

		int wbetween = w - (frameWidth << 1);
		int hbetween = h - (frameHeight << 1);

		g.fillRect(x + frameWidth, y + frameHeight, w - frameWidth * 2, h
				- frameHeight * 2);

		int timesW = wbetween / frameWidth;
		int timesH = hbetween / frameHeight;

		if (wbetween % frameWidth > 0)
			timesW++;
		if (hbetween % frameHeight > 0)
			timesH++;

		int nowX = x + frameWidth;
		int nowY = y + h - frameHeight;

		// One tile fewer than the rounded-up count is drawn in the loop; the last edge tile is
		// placed flush against the corner below, overlapping rather than running past it. With w
		// 100 and frame 16, 4 tiles cover x+16 to x+80 and the last starts at x+68.
		for (int i = 0; i < timesW - 1; i++) {
			frame.drawFrame(g, 4, nowX, y);
			frame.drawFrame(g, 5, nowX, nowY);
			nowX += frameWidth;
		}
		nowX = x + w - frameWidth;
		nowY = y + frameHeight;
		for (int i = 0; i < timesH - 1; i++) {
			frame.drawFrame(g, 6, x, nowY);
			frame.drawFrame(g, 7, nowX, nowY);
			nowY += frameHeight;
		}

		frame.drawFrame(g, 0, x, y);
		nowX = x + w - frameWidth;
		frame.drawFrame(g, 1, nowX, y);
		frame.drawFrame(g, 4, nowX - frameWidth, y);

		nowY = y + h - frameHeight;
		frame.drawFrame(g, 2, x, nowY);
		frame.drawFrame(g, 6, x, nowY - frameHeight);

		nowX = x + w - frameWidth;
		frame
				.drawFrame(g, 3, nowX, nowY);
		frame.drawFrame(g, 5, nowX
				- frameWidth, nowY);
		frame.drawFrame(g, 7, nowX, nowY
				- frameHeight);
	}

	public void menuAction(Menu dialog, int index, String label,
			byte action) {
		// Used when the menu is its own owner: the confirmed index picks the language key, whose
		// file is key plus ".dat".
		if (action == BUTTON_CONFIRM) {
			try {
				System.out.println("MenuAction.menuAction()........!!!!!!!!!!!!!!!");
				// index must lie within langKeys; the key is stored before loading.
				GameScreen2.lastError=langKeys[index];
				Texts.loadTextCount(langKeys[index]+".dat");
				dialog.loading =true;
				// Refreshing after setting loading lets the loading text appear before initGame
				// runs.
				GameScreen.game.refresh();
				GameScreen.game.initGame();
				dialog.loading =false; 
				bgImage=null;
			} catch (Exception ex) {
				// On failure loading is cleared so the menu is drawn again, with the error shown.
				dialog.loading = false;
				GameScreen2.errorShown = true;
				GameScreen2.errorText = "w:" + ex.toString();
			}
		}

	}

}
