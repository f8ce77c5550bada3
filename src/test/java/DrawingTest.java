import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Objsets of both formats with PNG sheets, loaded from a game folder and drawn onto a mutable
 * image whose pixels are read back. Sheet pixel (x, y) has the colour x << 8 | y << 2; the
 * target starts white, a colour no sheet pixel has.
 */
public class DrawingTest {
	/**
	 * SX is above 255, so the plain format's one-byte srcX reads 4 (260 - 256) while the compact
	 * one keeps the high nibble. With hot spot OX -2, OY 1, a sprite placed at 6, 4 has its
	 * top-left at 8, 3.
	 */
	static final int WHITE = 0xffffff, SX = 260, SY = 1, W = 5, H = 3, OX = -2, OY = 1;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * Same size as the script's logical screen set in reset().
	 */
	Image target = Image.createImage(20, 12);
	Sequencer painter;

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		if (CGame.instance == null)
			new CGame();
		Engine.applySettings(); // the default heap
	}

	@Before
	public void reset() {
		// Engine and SpriteSet state is static and shared between tests, so it is reset before
		// each test.
		Engine.clipLeft = Engine.clipTop = Engine.clipRight = Engine.clipBottom = 0;
		Engine.maskLeft = Engine.maskTop = Engine.maskRight = Engine.maskBottom = Engine.maskDisabled = 0;
		Engine.sheetGroupMask = -1;
		Engine.keepInstances = false;
		Engine.spriteInstances = null;
		SpriteSet.alphaPercent = 100;
		Engine.scrollX = Engine.scrollY = 0;
		SpriteSet.useOffsets = false;
		Engine.logicalWidth = 20; // the script's buffers
		Engine.logicalHeight = 12;
		Engine.buffers = null;
	}

	/** Writes objset "obj" (sheets obj0.png.. of 272 by 4) and loads it; sprite i is entry 0 with flip i. */
	SpriteSet load(int version, int[] imageIds, int[] instances) throws Exception {
		write(version, imageIds, instances);
		SpriteSet set = new SpriteSet("obj", false);
		assertTrue(set.loaded);
		return set;
	}

	void write(int version, int[] imageIds, int[] instances) throws Exception {
		boolean compact = version == 6;
		int sheets = imageIds.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes 1 and 6 carry the version and the sheet count; the other header bytes are the same
		// for every test.
		out.write(new byte[] { 0, (byte) version, 0, 1, 0, 4, (byte) sheets, 0 });
		for (int id : imageIds)
			out.write(new byte[] { (byte) (id >> 8), (byte) id });
		// The count is one byte and each id has a zero high byte, so both stay below 256.
		out.write(instances.length);
		for (int id : instances)
			out.write(new byte[] { 0, (byte) id });
		// entry columns: srcX, srcY, w, h, sheet; compact packs the high nibbles into bytes 3 and 5
		if (compact)
			out.write(new byte[] { (byte) SX, SY, W, (byte) ((SX >> 8) << 4), H, 0, 0 });
		else
			out.write(new byte[] { (byte) (SX - 256), SY, W, H, 0 });
		// sprite columns (4 sprites each), holding the hot spot OX, OY and entry 0 with flip i
		int[][] cols = compact
				? new int[][] { { OX }, { OX >> 8 }, { OY }, { OY >> 8 }, { 0 }, { 0, 0x40, 0x80, 0xc0 } }
				: new int[][] { { OX }, { OY }, { 0 }, { 0x40, 0x50, 0x60, 0x70 } };
		for (int[] col : cols)
			for (int i = 0; i < 4; i++)
				out.write(col[col.length == 1 ? 0 : i]);
		File dir = tmp.newFolder();
		java.nio.file.Files.write(new File(dir, "obj.bin").toPath(), out.toByteArray());
		for (int s = 0; s < sheets; s++) {
			// 272 wide, so the region up to SX + W = 265 fits. Sheet blue is at most 3 << 2 = 12,
			// so no sheet pixel is white.
			BufferedImage png = new BufferedImage(272, 4, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 272; x++)
				for (int y = 0; y < 4; y++)
					png.setRGB(x, y, x << 8 | y << 2);
			ImageIO.write(png, "png", new File(dir, "obj" + s + ".png"));
		}
		// The files must be in place before SpriteSet or OBJSET loads "obj".
		EmulatorSupport.useGameFolder(dir);
	}

	/**
	 * Must stay above main: field initializers run in order, and main's calls a.method.
	 */
	ScriptAssembler a = new ScriptAssembler(false);

	/** The code of the script's one object, from its first frame on; see white. */
	ScriptAssembler.Code main = white(a.method(0));

	/** Adds the start of a frame: the whole 20 by 12 screen cleared to white. */
	static ScriptAssembler.Code white(ScriptAssembler.Code c) {
		// Each native's result is popped so the stack stays balanced.
		return c.push(255).push(255).push(255).nat("COLOR").op("POP").push(0).push(0).push(20).push(12).nat("FILLRECT").op("POP");
	}

	/** Loads the script with objset "obj" as sprite set 0 (after what startup adds). */
	void start(ScriptAssembler.Code startup) throws Exception {
		int game = a.addClass(0, 4);
		// main ends in an endless yield loop, so frames after its last step still run and only
		// clear nothing.
		a.vtable(game, main.label("end").op("YIELD").jump("JMP", "end").index, a.method(0).op("RET").index);
		a.callTarget(1, 1);
		a.callTarget(2, 1);
		startup.push(0).op("STR", a.string("obj")).push(-1).nat("OBJSET").op("POP")
				.push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		a.install();
		ScriptManager.reset();
		// errorText is the failure message when the engine does not start.
		assertTrue(Engine.errorText, ScriptManager.initEngine());
	}

	/** Runs a script frame; target is what it drew. */
	void next() {
		ScriptManager.runFrame();
		assertFalse(Engine.errorText, Engine.fatal);
		// Each frame may draw into a different buffer, so target is replaced after every frame.
		target = Engine.buffers[Engine.frontBuffer];
	}

	/** The plain layout keeps only the low byte of srcX, so its sheet region starts at SX - 256. */
	int srcX(SpriteSet set) {
		return set.compactFormat ? SX : SX - 256;
	}

	void clear() {
		// Also becomes Sequencer.current, so the static draw path lands on target as well.
		painter = new Sequencer(target);
		painter.setClip(0, 0, 20, 12);
		painter.setColor(255, 255, 255);
		painter.fillRect(0, 0, 20, 12);
	}

	/** The sprite region, flipped, with its top-left at left, top where visible holds; white elsewhere. */
	void assertDrawn(String what, int sx, int left, int top, int flip, BiPredicate<Integer, Integer> visible) {
		int[] px = new int[20 * 12];
		target.getRGB(px, 0, 20, 0, 0, 20, 12);
		for (int y = 0; y < 12; y++)
			for (int x = 0; x < 20; x++) {
				// u, v are positions inside the region; a flip mirrors them before the sheet
				// colour is worked out.
				int u = x - left, v = y - top, want = WHITE;
				if (u >= 0 && u < W && v >= 0 && v < H && visible.test(x, y)) {
					if ((flip & 1) != 0)
						u = W - 1 - u;
					if ((flip & 2) != 0)
						v = H - 1 - v;
					want = (sx + u) << 8 | (SY + v) << 2;
				}
				// Masks off alpha, which the sheet colours do not carry.
				assertEquals(what + " at " + x + "," + y, Integer.toHexString(want), Integer.toHexString(px[y * 20 + x] & WHITE));
			}
	}

	@Test
	public void eachFormatDrawsEachFlipThroughEveryPath() throws Exception {
		for (int version = 5; version <= 6; version++) {
			SpriteSet set = load(version, new int[] { 0 }, new int[] { 3, 1 });
			assertEquals(version == 6, set.compactFormat);
			assertEquals(3, Engine.spriteInstances[0].index());
			assertEquals(1, Engine.spriteInstances[1].index());
			for (int flip = 0; flip < 4; flip++) {
				String what = "v" + version + " flip " + flip;
				clear();
				set.paintSprite(painter, flip, 6, 4, false);
				// paintSprite puts the hot spot at 6, 4, so the top-left is 6 - OX = 8, 4 - OY =
				// 3. drawSpriteDirect below puts the top-left itself at 3, 2.
				assertDrawn(what + " paintSprite", srcX(set), 6 - OX, 4 - OY, flip, (x, y) -> true);
				clear();
				set.drawSprite(painter, flip, 6, 4, 0, 0, 255, 0, 0, false);
				assertDrawn(what + " drawSprite", srcX(set), 6 - OX, 4 - OY, flip, (x, y) -> true);
				clear();
				set.drawSpriteDirect(flip, 3, 2, 0);
				assertDrawn(what + " drawSpriteDirect", srcX(set), 3, 2, flip, (x, y) -> true);
			}
		}
	}

	@Test
	public void sheetsFollowTheGroupMask() throws Exception {
		// Only group 1 is asked for; the sheet with id 0xffff is loaded under either mask.
		Engine.sheetGroupMask = 1 << 1;
		SpriteSet set = load(5, new int[] { 0, 1, 0xffff }, new int[0]);
		assertNull(set.sheetImages[0]);
		assertNotNull(set.sheetImages[1]);
		assertNotNull(set.sheetImages[2]);
		Engine.sheetGroupMask = 1;
		// Reloading with another mask also drops sheets outside it.
		set.loadSheets();
		assertNotNull(set.sheetImages[0]);
		assertNull(set.sheetImages[1]);
		assertNotNull(set.sheetImages[2]);
	}

	/** Adds SPRITE: set 0, the sprite (its number is its flip), at 6, 4. */
	static ScriptAssembler.Code sprite(ScriptAssembler.Code c, int sprite) {
		return c.push(0).push(sprite).push(6).push(4).nat("SPRITE").op("POP");
	}

	/** Adds VIEW: view and layer at 0, scroll 2, 1. */
	static ScriptAssembler.Code view(ScriptAssembler.Code c, int useOffsets) {
		return c.push(0).push(0).push(0).push(0).push(2).push(1).push(useOffsets).nat("VIEW").op("POP");
	}

	int pixel(int x, int y) {
		int[] px = new int[1];
		target.getRGB(px, 0, 1, x, y, 1, 1);
		return px[0] & WHITE;
	}

	@Test
	public void clipMaskAndViewNativesTrimAndMoveSpritesAndLeaveLaterDrawingWhole() throws Exception {
		write(6, new int[] { 0 }, new int[0]);
		int left = 6 - OX, top = 4 - OY;
		// CLIP gives corners: 9, 4 to 11, 12 keeps x 9..10 and y from 4.
		sprite(main.push(9).push(4).push(11).push(12).nat("CLIP").op("POP"), 3);
		sprite(white(main.op("YIELD")).push(0).push(0).push(0).push(0).nat("CLIP").op("POP")
				.push(9).push(4).push(11).push(5).push(0).nat("MASK").op("POP"), 1);
		// MASK with 1 turns the mask off; VIEW scrolls by 2, 1, which moves the sprite.
		sprite(view(white(main.op("YIELD")).push(9).push(4).push(11).push(5).push(1).nat("MASK").op("POP"), 0), 1);
		// a square after the sprite, then two frames that only clear
		sprite(view(white(main.op("YIELD")), 1), 0).push(0).push(0).push(0).nat("COLOR").op("POP")
				.push(0).push(0).push(2).push(2).nat("FILLRECT").op("POP");
		white(white(main.op("YIELD")).op("YIELD"));
		start(a.startup());
		next();
		assertDrawn("clipped", SX, left, top, 3, (x, y) -> x >= 9 && x < 11 && y >= 4);
		next();
		assertDrawn("masked", SX, left, top, 1, (x, y) -> !(x >= 9 && x < 11 && y >= 4 && y < 5));
		next();
		assertDrawn("mask disabled, scrolled", SX, left + 2, top + 1, 1, (x, y) -> true);
		next();
		assertEquals("useOffsets: not scrolled", SX << 8 | SY << 2, pixel(left, top));
		// The black square drawn after the sprite is whole, so the sprite's clip and mask do not
		// reach it.
		assertEquals(0, pixel(0, 0) | pixel(1, 1));
		next();
		next();
		// The two clearing frames leave no trace of the square.
		assertEquals(WHITE, pixel(0, 0));
	}

	@Test
	public void drawSpriteNativesTakeTheScriptsTransformAnchorAndPlace() throws Exception {
		write(5, new int[] { 0 }, new int[0]);
		// sprite 1 (mirrored) turned by TRANS_MIRROR draws unmirrored, its hot spot moved by 1, 0
		for (int v : new int[] { 0, 1, 6, 4, 0, 2, 255, 1, 0 })
			main.push(v);
		white(main.nat("DRAWSPRITE").op("POP").op("YIELD")).push(0).push(2).push(3).push(2).push(0).nat("DIRECTSPRITE").op("POP");
		start(a.startup());
		next();
		// One pixel left of the hot-spot place because of the reference point 1, 0, and flip 0
		// because TRANS_MIRROR undoes sprite 1's mirror.
		assertDrawn("drawSprite", SX - 256, 6 - OX - 1, 4 - OY, 0, (x, y) -> true);
		next();
		// Sprite 2 has flip 2; the plain format reads srcX as SX - 256.
		assertDrawn("drawSpriteDirect", SX - 256, 3, 2, 2, (x, y) -> true);
	}

	@Test
	public void keptInstancesSurviveAnObjsetLoadOnlyWhenPersistent() throws Exception {
		write(5, new int[] { 0 }, new int[] { 1, 2 });
		main.push(1).push(1).nat("PERSIST").op("POP").push(0).op("STR", a.string("obj")).push(-1).nat("OBJSET").op("POP");
		start(a.startup().push(1).nat("KEEP").op("POP"));
		// Rewritten after start, so startup loaded instances 1, 2 and the in-frame OBJSET loads 3.
		write(5, new int[] { 0 }, new int[] { 3 });
		next();
		assertEquals(3, Engine.spriteInstances[0].index());
		// Slot 0 takes the new instance; slot 1 is kept because PERSIST marked it.
		assertEquals(2, Engine.spriteInstances[1].index());
		assertNull(Engine.spriteInstances[2]);
	}

	@Test
	public void alphaNativeDrawsTranslucentSpritesFromEachSetsCache() throws Exception {
		write(5, new int[] { 0 }, new int[0]);
		// Frame 1 draws at ALPHA 50 and fills the cache; frame 2 draws the same sprite again.
		sprite(white(sprite(main.push(50).nat("ALPHA").op("POP"), 0).op("YIELD")), 0);
		// set 1 (the same objset) at ALPHA 0, then set 0 at ALPHA 150
		white(main.op("YIELD")).push(0).nat("ALPHA").op("POP").push(1).push(0).push(6).push(4).nat("SPRITE").op("POP");
		sprite(white(main.op("YIELD")).push(150).nat("ALPHA").op("POP"), 0);
		start(a.startup().push(1).op("STR", a.string("obj")).push(-1).nat("OBJSET").op("POP"));
		next();
		SpriteSet set = CommandInterpreter.spriteSets[0];
		assertEquals(1, set.cachedCount);
		assertEquals(W, set.cachedImages[0].getWidth());
		// 50 percent of the sheet pixel over white
		int want = (SX - 256) << 8 | SY << 2;
		// 50 percent is 127 of 255; green 4 over white gives 4 * 127 / 255 + 128 = 129, within 2.
		assertEquals((want >> 8 & 0xff) * 127 / 255 + 128, pixel(6 - OX, 4 - OY) >> 8 & 0xff, 2);
		// the next frame's draw takes the cached image, here swapped for one of its own
		int[] red = new int[W * H];
		java.util.Arrays.fill(red, 0xffff0000);
		// If the next draw copied the sheet again instead of using the cache, the pixel would not
		// be red.
		set.cachedImages[0] = Image.createRGBImage(red, W, H, true);
		next();
		assertEquals(0xff0000, pixel(6 - OX, 4 - OY));
		next();
		// ALPHA 0 draws nothing; every pixel stays white.
		assertDrawn("ALPHA 0", SX, 0, 0, 0, (x, y) -> false);
		next();
		// Above 100 the sprite is drawn at full strength, with exact sheet colours.
		assertDrawn("ALPHA 150", SX - 256, 6 - OX, 4 - OY, 0, (x, y) -> true);
		// a magenta key pixel of the source turns transparent
		Image keyed = GameView.createAlphaImage(Image.createRGBImage(new int[] {0xffff00ff}, 1, 1, true), 0, 0, 1, 1, 50);
		keyed.getRGB(red, 0, 1, 0, 0, 1, 1);
		assertEquals(0, red[0] >>> 24);
	}

	@Test
	public void aLongLineWithoutSpacesBreaksWhereItsFirstPartIsCentredLikeThatPartAlone() {
		Font font = Font.getDefaultFont();
		int w = CGame.gameCanvas.getWidth(), h = font.getHeight();
		String fits = "";
		// fits is the longest run of W narrower than the screen, so adding three more forces a
		// break.
		while (font.stringWidth(fits + "W") < w)
			fits += "W";
		int[][] rows = new int[2][w * h];
		String[] texts = { fits, fits + "WWW" };
		for (int i = 0; i < 2; i++) {
			Image img = Image.createImage(w, h);
			// This new Sequencer also becomes Sequencer.current.
			GameView.drawMultilineText(new Sequencer(img), texts[i], w / 2, h / 2, 4, true);
			img.getRGB(rows[i], 0, w, 0, 0, w, h);
		}
		assertArrayEquals(rows[0], rows[1]);
	}

	@Test
	public void setAlphaBlendsOnlyTheDrawsThatAskForIt() {
		int[] black = new int[4];
		java.util.Arrays.fill(black, 0xff000000);
		Image img = Image.createRGBImage(black, 2, 2, true);
		clear();
		// Black at 128 over white leaves 255 * (255 - 128) / 255 = 127 in blue; the unblended copy
		// at x 4 stays 0.
		painter.setAlpha(128);
		painter.drawImage(img, 0, 0, 0, true);
		painter.drawImage(img, 4, 0, 0, false);
		int[] px = new int[5];
		target.getRGB(px, 0, 5, 0, 0, 5, 1);
		assertEquals(127, px[0] & 0xff, 2);
		assertEquals(0, px[4] & 0xff);
	}
}
