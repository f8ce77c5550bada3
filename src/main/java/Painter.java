import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawing target: what GameView and SpriteSet draw with. Colours are 0..255 per channel; alpha
 * runs from 0 (invisible) to 255 (opaque). Flips are SpriteSet's: 0 none, 1 left-right, 2 up-down,
 * 3 both.
 */
public interface Painter {
	/**
	 * w and h are sizes, so the clip ends just before x + w and y + h.
	 */
	void setClip(int x, int y, int w, int h);

	void setColor(int r, int g, int b);

	void fillRect(int x, int y, int w, int h);

	void drawRect(int x, int y, int w, int h);

	/** Draws the whole image, flipped in place, with its top-left at x, y; blend applies setAlpha's alpha. */
	void drawImage(Image img, int x, int y, int flip, boolean blend);

	/**
	 * Draws the region srcX, srcY, w, h of img, flipped and then turned by the MIDP Sprite
	 * transform, so that the point refX, refY of the region lands at x, y; anchor is the MIDP
	 * Graphics anchor of that box (0 = TOP | LEFT). alpha is the opacity of this one draw.
	 */
	void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform, int alpha,
			int refX, int refY, int flip);

	/**
	 * x, y is the top-left of the text.
	 */
	void drawChars(Font font, char[] chars, int off, int len, int x, int y);

	/** Opacity of the drawImage calls that ask to blend. */
	void setAlpha(int alpha);

	/**
	 * Drawing straight on this Graphics has no alpha, so setAlpha does not apply to it.
	 */
	Graphics getGraphics();
}
