import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;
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
	static final int WHITE = 0xffffff, SX = 260, SY = 1, W = 5, H = 3, OX = -2, OY = 1;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	Image target = Image.createImage(20, 12);
	Sequencer painter;

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		if (CGame.instance == null)
			new CGame();
	}

	@Before
	public void reset() {
		Engine.clipLeft = Engine.clipTop = Engine.clipRight = Engine.clipBottom = 0;
		Engine.maskLeft = Engine.maskTop = Engine.maskRight = Engine.maskBottom = Engine.maskDisabled = 0;
		Engine.sheetGroupMask = -1;
		Engine.keepInstances = false;
		Engine.spriteInstances = null;
		SpriteSet.defaultPriority = 100;
		SpriteSet.cachedCount = 0;
	}

	/** Writes objset "obj" (sheets obj0.png.. of 272 by 4) and loads it; sprite i is entry 0 with flip i. */
	SpriteSet load(int version, int[] imageIds, int[] instances) throws Exception {
		boolean compact = version == 6;
		int sheets = imageIds.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, (byte) version, 0, 1, 0, 4, (byte) sheets, 0 });
		for (int id : imageIds)
			out.write(new byte[] { (byte) (id >> 8), (byte) id });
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
			BufferedImage png = new BufferedImage(272, 4, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 272; x++)
				for (int y = 0; y < 4; y++)
					png.setRGB(x, y, x << 8 | y << 2);
			ImageIO.write(png, "png", new File(dir, "obj" + s + ".png"));
		}
		EmulatorSupport.useGameFolder(dir);
		SpriteSet set = new SpriteSet("obj", false);
		assertTrue(set.loaded);
		return set;
	}

	/** The plain layout keeps only the low byte of srcX, so its sheet region starts at SX - 256. */
	int srcX(SpriteSet set) {
		return set.compactFormat ? SX : SX - 256;
	}

	void clear() {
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
				int u = x - left, v = y - top, want = WHITE;
				if (u >= 0 && u < W && v >= 0 && v < H && visible.test(x, y)) {
					if ((flip & 1) != 0)
						u = W - 1 - u;
					if ((flip & 2) != 0)
						v = H - 1 - v;
					want = (sx + u) << 8 | (SY + v) << 2;
				}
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
		Engine.sheetGroupMask = 1 << 1;
		SpriteSet set = load(5, new int[] { 0, 1, 0xffff }, new int[0]);
		assertNull(set.sheetImages[0]);
		assertNotNull(set.sheetImages[1]);
		assertNotNull(set.sheetImages[2]);
		Engine.sheetGroupMask = 1;
		set.loadSheets();
		assertNotNull(set.sheetImages[0]);
		assertNull(set.sheetImages[1]);
		assertNotNull(set.sheetImages[2]);
	}

	@Test
	public void keptInstancesSurviveOnlyWhenPersistent() throws Exception {
		Engine.keepInstances = true;
		load(5, new int[] { 0 }, new int[] { 1, 2 });
		Engine.spriteInstances[1].persistent = true;
		load(5, new int[] { 0 }, new int[] { 3 });
		assertEquals(3, Engine.spriteInstances[0].index());
		assertEquals(2, Engine.spriteInstances[1].index());
		assertNull(Engine.spriteInstances[2]);
	}

	@Test
	public void clipAndMaskLeaveTheirPixelsAlone() throws Exception {
		SpriteSet set = load(6, new int[] { 0 }, new int[0]);
		int left = 6 - OX, top = 4 - OY;
		Engine.clipLeft = 9;
		Engine.clipTop = 4;
		Engine.clipRight = 11;
		Engine.clipBottom = 12;
		clear();
		set.paintSprite(painter, 3, 6, 4, false);
		assertDrawn("clipped", SX, left, top, 3, (x, y) -> x >= 9 && x < 11 && y >= 4);
		Engine.clipLeft = Engine.clipTop = Engine.clipRight = Engine.clipBottom = 0;
		Engine.maskLeft = 9;
		Engine.maskTop = 4;
		Engine.maskRight = 11;
		Engine.maskBottom = 5;
		clear();
		set.paintSprite(painter, 1, 6, 4, false);
		assertDrawn("masked", SX, left, top, 1, (x, y) -> !(x >= 9 && x < 11 && y >= 4 && y < 5));
		Engine.maskDisabled = 1;
		clear();
		set.paintSprite(painter, 1, 6, 4, false);
		assertDrawn("mask disabled", SX, left, top, 1, (x, y) -> true);
	}

	@Test
	public void nonDefaultPriorityDrawsFromTheCache() throws Exception {
		SpriteSet set = load(5, new int[] { 0 }, new int[0]);
		SpriteSet.defaultPriority = 50;
		clear();
		set.paintSprite(painter, 0, 6, 4, false);
		assertEquals(1, SpriteSet.cachedCount);
		assertEquals(W, set.cachedImages[0].getWidth());
		// 50 percent of the sheet pixel over white
		int[] px = new int[1];
		target.getRGB(px, 0, 1, 6 - OX, 4 - OY, 1, 1);
		int want = (SX - 256) << 8 | SY << 2;
		assertEquals((want >> 8 & 0xff) * 127 / 255 + 128, px[0] >> 8 & 0xff, 2);
		// a second draw takes the cached image, here swapped for one of its own
		int[] red = new int[W * H];
		java.util.Arrays.fill(red, 0xffff0000);
		set.cachedImages[0] = Image.createRGBImage(red, W, H, true);
		clear();
		set.paintSprite(painter, 0, 6, 4, false);
		target.getRGB(px, 0, 1, 6 - OX, 4 - OY, 1, 1);
		assertEquals(0xff0000, px[0] & WHITE);
	}

	@Test
	public void setAlphaBlendsOnlyTheDrawsThatAskForIt() {
		int[] black = new int[4];
		java.util.Arrays.fill(black, 0xff000000);
		Image img = Image.createRGBImage(black, 2, 2, true);
		clear();
		painter.setAlpha(128);
		painter.drawImage(img, 0, 0, 0, true);
		painter.drawImage(img, 4, 0, 0, false);
		int[] px = new int[5];
		target.getRGB(px, 0, 5, 0, 0, 5, 1);
		assertEquals(127, px[0] & 0xff, 2);
		assertEquals(0, px[4] & 0xff);
	}
}
