/*
 * Shows a text box inside the game world. The constructor wraps the chosen text to the panel width
 * and works out how many lines fit a 52-pixel area. Until triggered, the box blinks an info bubble
 * above itself. When the player in state 0 overlaps it, or at once when autoPlay is set, it
 * becomes the world's overlayObject and draws one page of lines. Each key press shows the next
 * page and clears keyState. After the last page the overlay is released, and an autoPlay box
 * deactivates itself.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox extends HomingMissile {
	private String text;

	private String[] lines;

	private short firstLine = 0;

	private boolean finished = false;

	private boolean showing = false;

	private boolean autoClose = false;

	private Font font = GameScreen2.bodyFont;

	public int linesPerPage;

	public int lineGap = 3;

	public int topMargin;

	public int arrowOffset;

	public int blinkTimer;

	public MessageBox(byte id, int x, int y, int textId, boolean autoPlay) {
		super(id, 0, 5, x, y);
		if (autoPlay) {
			autoClose = autoPlay;
			showing = true;
			finished = true;
		} else {
			setFrameIndex(id - 20);
		}
		text = Texts.getText(textId);
		shootable = false;
		canHit = false;
		int boxHeight = 52;
		// With a baseline of 12, linesPerPage is (52 - 3) / 15 = 3, lineGap becomes (52 - 36) / 4
		// = 4, and topMargin is (52 - 36 - 8) / 2 = 4.
		linesPerPage = (boxHeight - lineGap)
				/ (font.getBaselinePosition() + lineGap);
		lineGap = (boxHeight - linesPerPage * font.getBaselinePosition())
				/ (linesPerPage + 1);
		topMargin = (boxHeight - linesPerPage * font.getBaselinePosition() - (linesPerPage - 1)
				* lineGap)
				/ 2;
		lines = GameMain.wrapText(text, GameScreen2.contentWidth - 14
				- topMargin * 2, font);
	}

	public void update(int dt) {
		if (showing) {
			if (world.overlayObject != this) {
				world.overlayObject = this;
			}
			if (GameScreen.game.keyState != 0) {
				// Pages advance by linesPerPage: with 7 lines and 3 per page, firstLine goes 0, 3,
				// 6, and the next key closes the box because 9 >= 7.
				short nextStart = (short) (firstLine + linesPerPage);
				if (nextStart >= lines.length) {
					world.overlayObject = null;
					showing = false;
					if (autoClose) {
						deactivate();
					}
				} else {
					firstLine = nextStart;
				}
				GameScreen.game.keyState = 0;
			}
		} else if (!finished) {
			if (world.player.state == 0 && collidesWith(world.player)) {
				world.overlayObject = this;
				finished = true;
				showing = true;
				GameScreen.game.keyState = 0;
			}
			// Toggles the bubble's one-pixel offset every 5 updates, which makes it bob up and
			// down.
			blinkTimer--;
			if (blinkTimer <= 0) {
				if (arrowOffset == 0) {
					arrowOffset = 1;
				} else {
					arrowOffset = 0;
				}
				blinkTimer = 5;
			}
		}
	}

	public void draw(Graphics g, int tx, int ty) {
		if (!autoClose) {
			super.draw(g, tx, ty);
		}
		if (!finished) {
			world.infoBubbleSprite.draw(g, getOffsetX() + tx, getOffsetY() + ty
					- world.infoBubbleSprite.getWidth() + arrowOffset);
		}
		if (showing) {
			g.setColor(5592405);
			g.fillRect(5, 40, GameScreen2.contentWidth, 66);
			g.setColor(16777215);
			g.drawRect(5, 40, GameScreen2.contentWidth, 66);
			g.setClip(0, 0, world.width,
					world.height);
			g.setFont(font);
			g.setColor(0);
			int lastLine = firstLine + linesPerPage;
			if (lastLine >= lines.length) {
				lastLine = lines.length;
			}
			int drawY = 40 + topMargin + 7;
			for (int i = firstLine; i < lastLine; i++) {
				// The text starts 12 + topMargin from the left edge.
				g.drawString(lines[i], 12 + topMargin, drawY, Graphics.TOP | Graphics.LEFT);
				drawY += font.getBaselinePosition() + lineGap;
			}
			// The prompt sits in the bottom-left corner.
			Menu.confirmImage.draw(g, 1, world.height - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}
}
