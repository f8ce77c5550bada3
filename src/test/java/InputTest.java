import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.*;
import org.junit.rules.Timeout;

/**
 * Keys, touch, text boxes, hide/show, crash, exit and the loading screen, driven into GameView and
 * CGame of a game (script, k.map, _set.bin, menu objset) started by initGame. The script logs each
 * callback it gets ("id:args"); a frame is a tick as the loop makes it: updateLogic, then
 * renderFrame, which runs the script frame, painting onto an image.
 */
public class InputTest {
	/**
	 * How many arguments each callback id carries, by id; the script's handlers and calls() both
	 * read it, so the two always agree.
	 */
	static final int[] ARGS = { 0, 0, 0, 1, 1, 1, 1, 3, 3, 3, 1 };
	/**
	 * BAR = 180 is the loading bar's top and LABEL = 175 the bottom of its label.
	 */
	static final int W = 176, H = 220, BAR = H - 40, LABEL = H - 45, BG = 0x000080; // the default device's full screen

	@Rule
	public Timeout timeout = Timeout.seconds(20);

	GameView view;
	Image screen = Image.createImage(W, H);

	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		EmulatorSupport.clearGame();
		ScriptAssembler a = new ScriptAssembler(false);
		int game = a.addClass(0, 6), area = a.addClass(0, 5);
		a.field(42, 4); // the log array and its length
		a.field(43, 5);
		a.memoryBase = 14;
		a.field(75, 12); // base block: the drag pad's slot table
		a.field(76, 13); // and its area object (fields 71..74: x, y, w, h)
		for (int f = 71; f <= 74; f++)
			a.field(f, f - 70);
		// log(v): this.log[this.count++] = v
		ScriptAssembler.Code log = a.method(0).op("THIS").op("GETF", 42).op("THIS").op("GETF", 43)
				.op("LOAD", ScriptAssembler.arg(1, 1)).op("ASTORE")
				.op("THIS").op("THIS").op("GETF", 43).push(1).op("ADD").op("PUTF", 43).op("RET");
		// Method 0 is log, reachable from the other methods as call target 11.
		int[] vtable = new int[11];
		vtable[0] = log.index;
		a.callTarget(11, 0);
		for (int id = 1; id <= 10; id++) {
			// Each handler logs its id, then its arguments in order, which calls() reads back by
			// ARGS.
			ScriptAssembler.Code c = a.method(0).op("THIS").push(id).op("CALL", 11, 1);
			for (int i = 1; i <= ARGS[id]; i++)
				c.op("THIS").op("LOAD", ScriptAssembler.arg(i, ARGS[id])).op("CALL", 11, 1);
			if (id == 3) // slot 9 pressed ends the game
				c.op("LOAD", ScriptAssembler.arg(1, 1)).push(9).op("EQ").jump("JZ", "end").nat("FINISH").op("POP").label("end");
			vtable[id] = c.op("RET").index;
			a.callTarget(id, id);
		}
		a.vtable(game, vtable);
		int[] pad = { 23, 21, 24, 19, 40, 25, 22, 26 }; // "right" maps outside the flags
		// The log array holds 100 values, which bounds what the script may log between two
		// calls().
		ScriptAssembler.Code s = a.startup().push(game).op("NEW").op("LOAD", 0).push(100).push(4).op("NEWARR").op("PUTF", 42)
				.op("BASE").push(8).push(4).op("NEWARR").op("PUTF", 75).op("BASE").push(area).op("NEW").op("PUTF", 76);
		for (int i = 0; i < 8; i++)
			s.op("BASE").op("GETF", 75).push(i).push(pad[i]).op("ASTORE");
		s.op("YIELD");
		a.install();

		// k.map: a decoy record 2 (key 53 in slot 0), then record 0: slot 2 <- keyMap[2] (-1), slots 5 and 7 <- key 53,
		// slot 9 <- key 57
		byte[] map = new byte[164];
		int[] cells = { 0, 2, 1, 53, 83 + 6, 3, 83 + 15, 53, 83 + 23, 53, 83 + 27, 57 };
		for (int i = 0; i < cells.length; i += 2)
			map[cells[i]] = (byte) cells[i + 1];
		EmulatorSupport.gameFile("k.map", map);
		// Each part of the loading screen gets its own colour so single pixels tell them apart.
		EmulatorSupport.gameFile("_set.bin", ("drawMenu=1\ndrawShadow=1\nmenuObjset=menu\nmenuX=10\nmenuY=10\nscrollFrames=2\n"
				+ "bgColor=000080\nborderColor=ffff00\nshadowColor=808080\nfillColor=00ff00\nemptyColor=ff0000\n").getBytes());
		menu();
	}

	/** The menu objset: sprites 0 and 1 are the cyan and orange halves of an 8x4 sheet. */
	static void menu() throws Exception {
		EmulatorSupport.gameFile("menu.bin", new byte[] { 0, 5, 0, 2, 0, 2, 1, 0, 0, 0, 0, 0, 4, 0, 0, 4, 4, 4, 4, 0, 0,
				0, 0, 0, 0, 0, 1, 0, 0 });
		BufferedImage png = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
		// Columns 0..3 are cyan, 4..7 orange.
		for (int i = 0; i < 32; i++)
			png.setRGB(i % 8, i / 8, i % 8 < 4 ? 0x00ffff : 0xff8000);
		ImageIO.write(png, "png", new File(EmulatorSupport.GAME_DIR, "menu0.png"));
	}

	@Before
	public void startGame() {
		// GameView, CGame and Engine keep their state in statics, so each test starts from these
		// values.
		Engine.showError = Engine.fatal = Engine.menuActive = Engine.engineStopped = false;
		// tickFrame queues its next frame on CGame.display; only theScriptEndsTheGame sets one.
		CGame.display = null;
		Engine.pointerX = new int[5];
		Engine.pointerY = new int[5];
		GameView.debugVisible = GameView.wasHidden = false;
		GameView.crashReport = "";
		GameView.cachedMapId = -1; // the key map is read again for each new view
		GameView.savedMuteState = -1;
		// As after a start, so the view's events are handled.
		CGame.active = CGame.ready = true;
		new CGame();
		view = CGame.gameCanvas;
		view.initGame();
		for (int i = 0; i < 4; i++) // callbacks reach the script from its fourth frame on
			frame();
		// Drops what the script logged while starting, so each test sees only its own callbacks.
		calls();
	}

	void frame() {
		view.updateLogic();
		view.renderFrame(new Sequencer(screen));
	}

	/** The callbacks the script received since the last call, after one more frame. */
	List<String> calls() {
		// The extra frame lets the script handle the callbacks queued since the last frame.
		frame();
		int obj = ScriptManager.defaultId, log = field(obj, 42), n = field(obj, 43);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < n;) {
			int id = ScriptManager.readInt(log, i++);
			String s = "" + id;
			for (int k = 0; k < ARGS[id]; k++)
				s += (k == 0 ? ":" : ",") + ScriptManager.readInt(log, i++);
			out.add(s);
		}
		// Setting count field 43 to 0 in the heap makes the next log start at index 0.
		Heap.data[Heap.offsets[obj] + ScriptManager.fieldOffsets[43]] = 0;
		return out;
	}

	static int field(int handle, int field) {
		return Heap.data[Heap.offsets[handle] + ScriptManager.fieldOffsets[field]];
	}

	int pixel(int x, int y) {
		// Alpha is masked off so colours compare as plain RGB.
		return rows(screen, y, 1)[x] & 0xffffff;
	}

	/** Pixels of colour rgb in rows y0..y1-1. */
	int count(int rgb, int y0, int y1) {
		int n = 0;
		for (int p : rows(screen, y0, y1 - y0))
			n += (p & 0xffffff) == rgb ? 1 : 0;
		return n;
	}

	static int[] rows(Image img, int y, int h) {
		int[] rgb = new int[W * h];
		img.getRGB(rgb, 0, W, 0, y, W, h);
		return rgb;
	}

	/** The frame is the message box with text (black with white text). */
	void assertShows(String text) {
		frame();
		Image want = Image.createImage(W, H);
		view.drawMessageBox(new Sequencer(want), text);
		assertArrayEquals(text, rows(want, 0, H), rows(screen, 0, H));
		// Both frames could be blank; the white count proves that text was drawn.
		assertTrue(count(0xffffff, 0, H) > 20);
	}

	@Test
	public void keysMapToSlotsAndReachTheScript() {
		view.keyPressed(53);
		// Key 53 is mapped to slots 5 and 7; slot 30 goes up with the press as well.
		assertEquals(1, GameView.pressedFlags[5] & GameView.activeFlags[5] & GameView.pressedFlags[7] & GameView.activeFlags[30]);
		view.keyReleased(53);
		assertEquals(0, GameView.pressedFlags[5] | GameView.pressedFlags[30]);
		assertEquals(1, GameView.releasedFlags[5] & GameView.releasedFlags[7]);
		view.keyPressed(-1); // through keyMap: no raw-key callback for a negative code
		assertEquals(1, GameView.pressedFlags[2]);
		view.keyReleased(-1);
		view.keyPressed(49); // unmapped: raw key only
		// The raw callback (5 or 6) comes before the slot callbacks (3 or 4) of the same key.
		assertEquals(asList("5:53", "3:5", "3:7", "6:53", "4:5", "4:7", "3:2", "4:2", "5:49"), calls());

		// the star key shows the version line (white on black at the top) and hides it again
		int top = Font.getDefaultFont().getHeight();
		assertEquals(0, count(0, 0, top));
		view.keyPressed(42);
		frame();
		assertTrue(count(0, 0, top) > 20);
		view.keyPressed(42);
		frame();
		assertEquals(0, count(0, 0, top));

		// a screen of the wrong shape ignores keys and touches and asks to rotate
		calls();
		// Landscape does not fit the 176x220 screen, so input is refused.
		GameView.orientationMode = "landscape"; // the screen is 176x220
		view.keyPressed(53);
		view.pointerPressed(30, 30);
		assertEquals(0, GameView.pressedFlags[5] | GameView.pressedFlags[32]);
		assertShows("Please switch your|screen to continue.");
		assertEquals(asList(), calls());
	}

	@Test
	public void touchesReachTheScriptInLogicalCoordinates() {
		// Worked numbers for the cases: rotated in mode 1, (10, 50) becomes (50, 150 - 10 = 140);
		// mirrored alone, it becomes (200 - 10, 150 - 50) = (190, 100).
		Engine.logicalWidth = 200;
		Engine.logicalHeight = 150;
		// rotated, screenMode, mirrored, then the logical press and drag positions of (10, 50) and (20, 60)
		int[][] cases = { { 0, 0, 0, 10, 50, 20, 60 }, { 1, 1, 0, 50, 140, 60, 130 }, { 1, 1, 1, 150, 10, 140, 20 },
				{ 1, 2, 1, 50, 140, 60, 130 }, { 0, 0, 1, 190, 100, 180, 90 }, { 1, 0, 0, 10, 50, 20, 60 } };
		for (int[] c : cases) {
			Engine.rotated = c[0] != 0;
			Engine.screenMode = c[1];
			Engine.mirrored = c[2] != 0;
			view.pointerPressed(10, 50);
			assertEquals(1, GameView.activeFlags[32] & GameView.pressedFlags[32] & GameView.activeFlags[30]);
			view.pointerDragged(20, 60);
			view.pointerReleased(20, 60);
			assertEquals(0, GameView.pressedFlags[32]);
			assertEquals(1, GameView.releasedFlags[32]);
			String p = "0," + c[3] + "," + c[4], d = "0," + c[5] + "," + c[6];
			// A touch logs press 7, drag 9 and release 8, each with 0 and then the logical
			// position.
			assertEquals(Arrays.toString(c), asList("7:" + p, "9:" + d, "8:" + d), calls());
		}
	}

	@Test
	public void draggingWorksTheDirectionPadThroughTheScriptsTable() {
		GameView.dragMode = 1; // four directions: the longer axis wins, a tie goes vertical
		view.pointerPressed(100, 100);
		// A move of (-15, +4) has the longer x, so the pad goes left: slot 19.
		view.pointerDragged(85, 104);
		assertEquals(1, GameView.pressedFlags[19] & GameView.activeFlags[19]);
		// From the press, (-15, -15) is a tie, so it goes vertical: slot 19 is released and slot
		// 21 pressed.
		view.pointerDragged(85, 85);
		assertEquals(0, GameView.pressedFlags[19]);
		assertEquals(1, GameView.releasedFlags[19] & GameView.pressedFlags[21]);
		view.pointerReleased(85, 85);
		assertEquals(0, GameView.pressedFlags[21] | GameView.pressedFlags[30]);
		assertEquals(1, GameView.releasedFlags[21]);
		assertEquals(asList("7:0,100,100", "9:0,85,104", "3:19", "9:0,85,85", "4:19", "3:21", "4:21", "8:0,85,85"), calls());

		GameView.dragMode = 2; // diagonals too; the table maps "right" to 40, which is only a callback
		view.pointerPressed(100, 100);
		// A move of (+15, -12) is diagonal up and right: slot 24.
		view.pointerDragged(115, 88);
		assertEquals(1, GameView.pressedFlags[24]);
		// A move of (+15, 0) is right, which the table maps to 40: callbacks only.
		view.pointerDragged(115, 100);
		view.pointerReleased(115, 100);
		assertEquals(0, GameView.pressedFlags[24]);
		assertEquals(asList("7:0,100,100", "9:0,115,88", "3:24", "9:0,115,100", "4:24", "3:40", "4:40", "8:0,115,100"), calls());

		// a drag starting outside the script's pad area moves nothing
		int area = field(ScriptManager.baseHandle, 76);
		// Sets the area's w to 50 and h to 176, so x = 60 falls outside it.
		Heap.data[Heap.offsets[area] + 3] = 50;
		Heap.data[Heap.offsets[area] + 4] = 176;
		view.pointerPressed(60, 100);
		view.pointerDragged(40, 100);
		view.pointerReleased(40, 100);
		assertEquals(0, GameView.releasedFlags[19]);
		assertEquals(asList("7:0,60,100", "9:0,40,100", "8:0,40,100"), calls());
	}

	@Test
	public void textBoxesEditTheSlotAndHandOnThePhoneNumber() throws Exception {
		Display display = Display.getDisplay(CGame.instance);
		Engine.setValue(3, "Hello World");
		// Lowercase and at most 5 chars, so "Hello World" becomes "hello".
		CGame.showTextInput(3, 5, 6); // at most 5 chars, lowercase
		settle(display);
		assertSame(CGame.inputBox, display.getCurrent());
		assertEquals("hello", CGame.inputBox.getString());
		CGame.inputBox.setString("abc");
		CGame.instance.commandAction(new Command(CGame.cancelLabel, Command.CANCEL, 2), CGame.inputBox);
		settle(display);
		// Cancel keeps the old value.
		assertEquals("Hello World", Engine.getValue(3));
		CGame.showTextInput(3, 20, 0);
		settle(display);
		// Without a limit or case mode the text is shown as it is.
		assertEquals("Hello World", CGame.inputBox.getString());
		CGame.inputBox.setString("abc");
		CGame.instance.commandAction(new Command(CGame.applyLabel, Command.OK, 1), CGame.inputBox);
		settle(display);
		assertEquals("abc", Engine.getValue(3));

		CGame.showPhoneNumberInput();
		settle(display);
		CGame.phoneNumberBox.setString("5551234");
		CGame.instance.commandAction(new Command("Send", Command.OK, 1), CGame.phoneNumberBox);
		settle(display);
		assertEquals("5551234", Engine.phoneNumber);
		assertSame(view, display.getCurrent());
		// the game hides (1) behind each box and shows (2) again
		assertEquals(asList("2", "1", "2", "1", "10:0", "2"), calls());
	}

	/** Waits until the display has handled its events (a show queues the hide of the screen before). */
	static void settle(Display display) throws InterruptedException {
		// One round can end before the events queued by earlier ones run; three rounds cover a
		// show and the hide it queues.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.callSerially(done::countDown);
			assertTrue(done.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void hideAndShowPauseTheGameAndTellTheScript() {
		GameState.bgPlaying = true;
		CGame.instance.pauseApp();
		// On pause, slots 31 and 30 go up, and bgReserved marks the music to resume.
		assertEquals(1, GameView.activeFlags[31] & GameView.activeFlags[30]);
		assertFalse(CGame.active);
		assertTrue(GameState.bgReserved);
		assertFalse(GameState.bgPlaying);
		view.hideNotify(); // a second hide keeps the state saved by the first
		view.showNotify();
		assertTrue(CGame.active);
		assertEquals(1, GameView.releasedFlags[31] & GameView.releasedFlags[30]);
		// Both hides report 1 to the script, though only the first saves state.
		assertEquals(asList("1", "1", "2"), calls());
	}

	@Test
	public void aCrashInAFrameShowsItsReportAndShutsDown() throws Exception {
		// Kept so the other tests' initGame reads the settings again.
		byte[] settings = java.nio.file.Files.readAllBytes(new File(EmulatorSupport.GAME_DIR, "_set.bin").toPath());
		EmulatorSupport.gameFile("_set.bin", "pixelScale=0".getBytes()); // the slot reload divides by it
		Engine.reloadPending = true;
		// Runs on the test thread; the crash ends up in errorText rather than reaching the test.
		view.run();
		EmulatorSupport.gameFile("_set.bin", settings);
		assertTrue(Engine.errorText, Engine.errorText.startsWith("crashed: \njava.lang.ArithmeticException"));
		assertEquals(1, GameView.activeFlags[31]);
		assertTrue(destroyed());
		assertShows(Engine.errorText);
	}

	@Test
	public void aKeyWithoutNetworkDuringAKeyWaitShutsDown() throws Exception {
		Engine.noNetwork = true;
		Engine.keyFlags = 1;
		view.keyPressed(53);
		view.run();
		Engine.noNetwork = false;
		Engine.keyFlags = 0;
		assertTrue(destroyed());
	}

	@Test
	public void theScriptEndsTheGame() throws Exception {
		view.keyPressed(57); // slot 9: the script calls FINISH in the next frame
		CGame.display = Display.getDisplay(CGame.instance);
		assertFalse(view.tickFrame()); // the loop's frame, which then queues the next on the display
		assertTrue(Engine.engineStopped);
		assertFalse(Engine.scriptRunning);
		assertTrue(destroyed());
	}

	static boolean destroyed() throws Exception {
		// MIDlet's own private flag shows whether it was destroyed.
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(CGame.instance);
	}

	@Test
	public void loadingScreenDrawsBarLabelAndMenuAnimation() {
		Engine.menuActive = true;
		Engine.progress = 50;
		// 0 starts the animation at menu sprite 0.
		GameView.scrollAccum = 0;
		frame();
		// menu sprite 0; bar x 20..155, y BAR..BAR+9: border (yellow) round it, shadow (grey), the
		// done 50% of its inner 134 px (red), the rest (green)
		int[][] want = { { 170, 5, BG }, { 11, 11, 0x00ffff }, { 19, BAR + 4, 0xffff00 }, { 100, BAR - 1, 0xffff00 },
				{ 20, BAR + 4, 0x808080 }, { 100, BAR + 9, 0x808080 }, { 21, BAR + 4, 0xff0000 }, { 86, BAR + 4, 0xff0000 },
				{ 87, BAR + 4, 0x00ff00 }, { 153, BAR + 4, 0x00ff00 }, { 156, BAR + 4, 0xffff00 }, { 100, BAR + 10, 0xffff00 } };
		for (int[] p : want)
			assertEquals(Arrays.toString(p), p[2], pixel(p[0], p[1]));
		// the label "Loading %d%%" centred, ending above the bar's margin
		Font font = Font.getDefaultFont();
		String label = "Loading 50%";
		// The label's bottom is LABEL, 5 px above the bar's top at BAR.
		int top = LABEL - font.getHeight();
		Image text = Image.createImage(W, H);
		Graphics g = text.getGraphics();
		g.setColor(BG);
		g.fillRect(0, 0, W, H);
		g.setColor(0xffffff);
		g.setFont(font);
		g.drawString(label, W / 2 - font.stringWidth(label) / 2, top, Graphics.TOP | Graphics.LEFT);
		assertArrayEquals(rows(text, top, font.getHeight()), rows(screen, top, font.getHeight()));
		// White pixels prove the label was drawn, not only background.
		assertTrue(count(0xffffff, top, LABEL) > 20);

		frame();
		assertEquals(0xff8000, pixel(11, 11)); // sprite 1, then round again
		frame();
		assertEquals(0x00ffff, pixel(11, 11));
	}
}
