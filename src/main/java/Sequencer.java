import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Painter on a MIDP Graphics. MIDP Graphics has no alpha, so a translucent draw copies the
 * pixels (Image.getRGB), scales their alpha and draws the copy (Image.createRGBImage).
 */
public class Sequencer implements Painter {
	/**
	 * The target of the static drawRegion: the most recently made Sequencer, unless the engine
	 * sets another.
	 */
	public static Sequencer current;

	/** MIDP Sprite transforms of the flips: none, TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180. */
	private static final int[] FLIPS = { 0, 2, 1, 3 };

	private final Graphics g;

	/**
	 * Starts opaque, so a blending drawImage draws fully until setAlpha is called.
	 */
	private int alpha = 255;

	public Sequencer(Graphics g) {
		this.g = g;
		// Every new Sequencer, even one for a scratch image, takes over the static drawRegion.
		current = this;
	}

	public Sequencer(Image image) {
		this(image.getGraphics());
	}

	public static void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int flip) {
		// Top-left anchor, no transform, opaque, and the region's top-left at x, y.
		current.drawRegion(img, x, y, sx, sy, w, h, anchor, 0, 255, 0, 0, flip);
	}

	public void setClip(int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public void setColor(int r, int g, int b) {
		this.g.setColor(r, g, b);
	}

	public void fillRect(int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public void drawImage(Image img, int x, int y, int flip, boolean blend) {
		drawRegion(img, x, y, 0, 0, img.getWidth(), img.getHeight(), 0, 0, blend ? alpha : 255, 0, 0, flip);
	}

	public void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform,
			int alpha, int refX, int refY, int flip) {
		// Zero or negative alpha draws nothing.
		if (alpha <= 0)
			return;
		if (alpha < 255) {
			// The region is copied with its alpha scaled, and the copy drawn whole.
			int[] pixels = new int[w * h];
			img.getRGB(pixels, 0, w, srcX, srcY, w, h);
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = ((pixels[i] >>> 24) * alpha / 255) << 24 | pixels[i] & 0xffffff;
			img = Image.createRGBImage(pixels, w, h, true);
			// The copy holds only the region, so it is read from its own 0, 0.
			srcX = srcY = 0;
		}
		// A flip mirrors the source before the transform, which is the same as flipping the
		// transform's own mirror bits.
		g.drawRegion(img, srcX, srcY, w, h, transform ^ FLIPS[flip], x - refX, y - refY,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawChars(Font font, char[] chars, int off, int len, int x, int y) {
		// The font stays set on g after this call.
		g.setFont(font);
		g.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public Graphics getGraphics() {
		return g;
	}
}
