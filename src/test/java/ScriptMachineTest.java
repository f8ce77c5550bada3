/*
 * Runs assembled scripts through ScriptManager one frame at a time and checks their effects on
 * heap fields, the screen buffer, the object table and GameView. setUp starts the game once, and
 * clearErrors resets the error state before each test. Each script test builds a ScriptAssembler,
 * then calls load to install the file and initialise the engine. It then drives frames and reads
 * object fields by handle plus field offset. The last test uses Heap directly, with no script.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scripts built by ScriptAssembler, loaded and run through ScriptManager frame by frame. The game
 * is started without a script (it shows the fallback), so the tests drive ScriptManager alone.
 */
public class ScriptMachineTest {
	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		EmulatorSupport.clearGame();
		EmulatorSupport.startGame();
	}

	@Before
	public void clearErrors() {
		Engine.fatal = Engine.showError = false; // no game was found at the start
		Engine.errorText = "";
	}

	private static void load(ScriptAssembler a) throws Exception {
		a.install();
		ScriptManager.reset();
		// On a failed load, the assertion reports Engine.errorText.
		assertTrue(Engine.errorText, ScriptManager.initEngine());
	}

	private static int field(int handle, int field) {
		// The object's start word plus the field's declared offset gives the word to read. For
		// example, field 42 at offset 4 of an object starting at word 8 is Heap.data[12].
		return Heap.data[Heap.offsets[handle] + ScriptManager.fieldOffsets[field]];
	}

	private static CommandInterpreter objectOf(int handle) {
		return ScriptManager.objects[ScriptManager.findObjectSlot(handle)];
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		// Reads one pixel of the front buffer; the mask drops the alpha byte so values compare as
		// 0xRRGGBB.
		Engine.buffers[Engine.frontBuffer].getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	private static void frames(int n) {
		for (int i = 0; i < n; i++)
			ScriptManager.runFrame();
		// Checks for a fatal error only once all n frames have run.
		assertFalse(Engine.errorText, Engine.fatal);
	}

	@Test(timeout = 20000)
	public void gameDrawsReactsToKeyAndSpawnsSubclassObject() throws Exception {
		ScriptAssembler a = new ScriptAssembler(false);
		// child names game as its parent, and both classes are 8 words long.
		int game = a.addClass(0, 8), child = a.addClass(game, 8);
		a.field(42, 4); // last key
		a.field(43, 5); // spawned child
		a.field(44, 6); // frames the child ran
		ScriptAssembler.Code gameMain = a.method(0).label("loop")
				.push(255).push(0).push(0).nat("COLOR").op("POP")
				.push(0).push(0).push(10).push(10).nat("FILLRECT").op("POP")
				.op("YIELD").jump("JMP", "loop");
		ScriptAssembler.Code onKey = a.method(0)
				.op("THIS").op("LOAD", ScriptAssembler.arg(1, 1)).op("PUTF", 42)
				.op("THIS").push(child).op("NEW").op("PUTF", 43)
				.op("THIS").op("GETF", 43).push(5).push(32).op("SPAWN").op("POP")
				.op("RET");
		ScriptAssembler.Code childMain = a.method(0).label("loop")
				.push(0).push(255).push(0).nat("COLOR").op("POP")
				.push(20).push(0).push(10).push(10).nat("FILLRECT").op("POP")
				.op("THIS").op("THIS").op("GETF", 44).push(1).op("ADD").op("PUTF", 44)
				.op("YIELD").jump("JMP", "loop");
		int nop = a.method(0).op("RET").index; // start and stop (callbacks 1, 2)
		a.vtable(game, gameMain.index, onKey.index, nop);
		a.vtable(child, childMain.index, onKey.index, nop);
		// Targets 0 to 3 are 0, 2, 2 and 1. Callbacks 1 and 2 go to vtable slot 2 (nop), and
		// callback 3 goes to slot 1 (onKey).
		for (int i = 0; i < 4; i++)
			a.callTarget(i, new int[] {0, 2, 2, 1}[i]);
		a.startup().push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		load(a);

		int main = ScriptManager.defaultId;
		assertEquals(0, ScriptManager.baseOffset);
		// Word 0 of an object holds its class index.
		assertEquals(game, Heap.data[Heap.offsets[main]]);
		assertEquals(1, ScriptManager.objectCount);
		frames(4);
		// By now the game's loop has filled a red 10x10 square at the origin.
		assertEquals(0xFF0000, pixel(5, 5));

		// Callback 3 with argument 7 runs onKey, which stores 7 in field 42 and spawns a child
		// whose handle goes into field 43.
		ScriptManager.queueCallback(3, 7);
		frames(3);
		assertEquals(7, field(main, 42));
		int second = field(main, 43);
		assertEquals(child, Heap.data[Heap.offsets[second]]);
		assertEquals(2, ScriptManager.objectCount);
		// Field 41 is the spawned flag.
		assertEquals(1, field(second, 41));
		// Field 44 counts the frames in which the child's loop has run.
		assertEquals(3, field(second, 44));
		assertEquals(0xFF0000, pixel(5, 5));
		assertEquals(0x00FF00, pixel(25, 5));
		// with both removed, the last one last, the empty table takes the child as its first object
		assertTrue(ScriptManager.removeObject(second));
		assertTrue(ScriptManager.removeObject(main));
		// spawnObject returns 0, and the child resumes from its saved state: one more frame takes
		// field 44 from 3 to 4.
		assertEquals(0, ScriptManager.spawnObject(second, 5, 32));
		frames(1);
		assertEquals(4, field(second, 44));
	}

	@Test(timeout = 20000)
	public void framesKeepArgumentsLocalsAndResultsAcrossCallsAndCallbacks() throws Exception {
		ScriptAssembler a = new ScriptAssembler(false);
		// calc is 9 words so that fields 42 to 46 fit at words 4 to 8.
		int calc = a.addClass(0, 9), once = a.addClass(0, 5);
		for (int f = 42; f <= 46; f++)
			a.field(f, f - 38);
		// h(x) = (x + 1) * 2, through a local
		ScriptAssembler.Code h = a.method(1).op("LOAD", ScriptAssembler.arg(1, 1)).push(1).op("ADD").op("STORE", 0)
				.op("LOAD", 0).push(2).op("MUL").op("RETV");
		// f(a, b) = h(a) + a * 10 + b, with a and b kept in locals across the call
		ScriptAssembler.Code f = a.method(2).op("LOAD", ScriptAssembler.arg(1, 2)).push(10).op("MUL").op("STORE", 0)
				.op("LOAD", ScriptAssembler.arg(2, 2)).op("STORE", 1)
				.op("THIS").op("LOAD", ScriptAssembler.arg(1, 2)).op("CALL", 6, 1)
				.op("LOAD", 0).op("ADD").op("LOAD", 1).op("ADD").op("RETV");
		// fact(n) = n <= 1 ? 1 : n * fact(n - 1)
		ScriptAssembler.Code fact = a.method(0).op("LOAD", ScriptAssembler.arg(1, 1)).push(1).op("LE").jump("JZ", "rec")
				.push(1).op("RETV").label("rec").op("LOAD", ScriptAssembler.arg(1, 1))
				.op("THIS").op("LOAD", ScriptAssembler.arg(1, 1)).push(1).op("SUB").op("CALL", 7, 1).op("MUL").op("RETV");
		// field 42 = 77 + f(5, 3); field 43 = the local set before the call; field 46 = fact(5)
		ScriptAssembler.Code main = a.method(1).push(100).op("STORE", 0)
				.op("THIS").op("THIS").push(5).op("CALL", 7, 1).op("PUTF", 46)
				.op("THIS").push(77).op("THIS").push(5).push(3).op("CALL", 5, 2).op("ADD").op("PUTF", 42)
				.op("THIS").op("LOAD", 0).op("PUTF", 43)
				.label("loop").op("YIELD").jump("JMP", "loop");
		ScriptAssembler.Code onKey = a.method(0).op("THIS").op("THIS").op("LOAD", ScriptAssembler.arg(1, 1)).push(1)
				.op("CALL", 5, 2).op("PUTF", 44).op("RET");
		ScriptAssembler.Code onKeyUp = a.method(0).op("THIS").op("LOAD", ScriptAssembler.arg(1, 1)).op("PUTF", 45).op("RET");
		// runs once: counts, then returns out of its base frame
		ScriptAssembler.Code onceMain = a.method(0).op("THIS").op("THIS").op("GETF", 42).push(1).op("ADD").op("PUTF", 42)
				.op("RET");
		int nop = a.method(0).op("RET").index; // start and stop (callbacks 1, 2)
		a.vtable(calc, main.index, onKey.index, onKeyUp.index, f.index, h.index, nop, fact.index);
		a.vtable(once, onceMain.index);
		// Targets 1 and 2 map to slot 5 (nop), 3 to onKey, 4 to onKeyUp, 5 to f, 6 to h and 7 to
		// fact. So CALL 5, 6 and 7 reach f, h and fact.
		for (int i = 0; i < 8; i++)
			a.callTarget(i, new int[] {0, 5, 5, 1, 2, 3, 4, 6}[i]);
		// once is spawned first and without DUP, which puts it in objects[0] and leaves calc on
		// the stack as the default object.
		a.startup().push(once).op("NEW").push(1).push(16).op("SPAWN").op("POP")
				.push(calc).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		load(a);

		int obj = ScriptManager.defaultId;
		int onceObj = ScriptManager.objects[0].objectId;
		frames(4);
		// f(5, 3) = h(5) + 5 * 10 + 3 = 12 + 50 + 3 = 65, and adding 77 gives 142.
		assertEquals(77 + 12 + 50 + 3, field(obj, 42));
		assertEquals(100, field(obj, 43));
		// fact(5) recurses down to n = 1: 5 * 4 * 3 * 2 * 1 = 120.
		assertEquals(120, field(obj, 46));
		assertEquals(1, field(onceObj, 42));
		// once returned from its base frame after one run, yet it is still in the object table.
		assertNotNull(objectOf(onceObj));
		assertEquals(5, objectOf(obj).sp);

		ScriptManager.queueCallback(3, 9);
		ScriptManager.queueCallback(4, 2);
		frames(1);
		// The key callback computes f(9, 1) = h(9) + 90 + 1 = 20 + 90 + 1 = 111.
		assertEquals(20 + 90 + 1, field(obj, 44));
		assertEquals(2, field(obj, 45));
		// The stack pointer is the same as before the callbacks, so they popped everything they
		// pushed.
		assertEquals(5, objectOf(obj).sp);
		assertEquals(1, field(onceObj, 42));
	}

	@Test(timeout = 20000)
	public void callsDispatchThroughVtablesAndMethodTables() throws Exception {
		// The old format is needed for the method tables below.
		ScriptAssembler a = new ScriptAssembler(true);
		int holder = a.addClass(0, 9), base = a.addClass(0, 1), square = a.addClass(base, 1);
		int named = a.addClass(0, 1), circle = a.addClass(base, 1);
		for (int f = 42; f <= 46; f++)
			a.field(f, f - 38);
		int[] returns = new int[4];
		for (int i = 1; i < 4; i++)
			returns[i] = a.method(0).push(i * 10).op("RETV").index;
		a.vtable(base, returns[1], returns[1]);
		a.vtable(square, returns[1], returns[2]);
		a.vtable(circle, returns[1], returns[1], returns[3]);
		// interface table 5, entry 1: vtable slot 1 in Square, slot 2 in Circle
		a.methodTables(square, 5, new int[] {named}, new int[] {1});
		a.methodTables(circle, 5, new int[] {named}, new int[] {2});
		a.callTarget(1, 1);
		// Call target 2 puts interface table 5 in the high 16 bits and entry 1 in the low bits.
		// The old format writes targets as 32-bit ints, so the packed value fits.
		a.callTarget(2, 5 << 16 | 1);
		ScriptAssembler.Code s = a.startup().push(holder).op("NEW");
		int[][] calls = {{base, 1}, {square, 1}, {square, 2}, {circle, 2}, {circle, 1}};
		for (int i = 0; i < calls.length; i++)
			s.op("LOAD", 0).push(calls[i][0]).op("NEW").op("CALL", calls[i][1], 0).op("PUTF", 42 + i);
		s.op("YIELD");
		load(a);

		int h = ScriptManager.defaultId;
		assertFalse(Engine.errorText, Engine.fatal);
		// Target 1 is vtable slot 1: base gives 10, square 20 and circle 10. Through table 5,
		// square resolves to slot 1 (20) and circle to slot 2 (30).
		assertEquals(10, field(h, 42));
		assertEquals(20, field(h, 43));
		assertEquals(20, field(h, 44));
		assertEquals(30, field(h, 45));
		assertEquals(10, field(h, 46));
	}

	@Test(timeout = 20000)
	public void eventNativesBlockCallbacksInterruptFramesIgnoreHidingAndHoldTheLoop() throws Exception {
		ScriptAssembler a = new ScriptAssembler(false);
		int counter = a.addClass(0, 5), driver = a.addClass(0, 4);
		a.field(42, 4);
		ScriptAssembler.Code count = a.method(0).label("loop").op("THIS").op("THIS").op("GETF", 42).push(1).op("ADD")
				.op("PUTF", 42).op("YIELD").jump("JMP", "loop");
		// the driver runs first in each frame
		ScriptAssembler.Code drive = a.method(0).push(1).nat("BLOCK").op("POP").op("YIELD")
				.push(0).nat("BLOCK").op("POP").push(1).nat("INTERRUPT").op("POP").op("YIELD")
				.push(60000).push(0).nat("IGNORE").op("POP").op("YIELD")
				.push(0).push(1).nat("IGNORE").op("POP").op("YIELD")
				.push(0).push(0).nat("IGNORE").op("POP").push(1).nat("NONET").op("POP").op("YIELD")
				.push(0).nat("NONET").op("POP").push(1).nat("KEYWAIT").op("POP").label("end").op("YIELD").jump("JMP", "end");
		int nop = a.method(0).op("RET").index;
		a.vtable(counter, count.index, nop, nop, nop);
		a.vtable(driver, drive.index);
		for (int i = 1; i < 4; i++)
			a.callTarget(i, i);
		// DUP keeps the counter on the stack, which makes it the default object.
		a.startup().push(driver).op("NEW").push(10).push(64).op("SPAWN").op("POP")
				.push(counter).op("NEW").op("DUP").push(20).push(16).op("SPAWN").op("POP").op("YIELD");
		load(a);
		GameView view = CGame.gameCanvas;
		int obj = ScriptManager.defaultId;

		frames(1);
		ScriptManager.queueCallback(3, 0);
		// While BLOCK is on, the queued callback is dropped instead of being added to the queue.
		assertEquals(0, ScriptManager.queueSize);
		frames(1);
		assertEquals(1, field(obj, 42)); // the driver interrupted the frame before the counter ran
		frames(1);
		// Still 1, because Engine.interrupted stays set and the counter is skipped again.
		assertEquals(1, field(obj, 42));
		Engine.interrupted = false; // as a callback of the script would
		frames(1);
		view.hideNotify(); // for 60 s from the third frame
		frames(1);
		view.hideNotify(); // while busy
		view.showNotify();
		// Neither hiding nor showing left an input flag set or made the game inactive.
		assertEquals(0, GameView.activeFlags[31] | GameView.releasedFlags[31]);
		assertTrue(CGame.active);
		frames(1);
		Image shown = Image.createImage(176, 220), want = Image.createImage(176, 220);
		view.renderFrame(new Sequencer(shown));
		view.drawMessageBox(new Sequencer(want), "There is no internet connection available.\nLeaving now.");
		// With NONET on, the rendered frame must match the message box drawn alone, row for row
		// over the full 176x220 screen.
		assertArrayEquals(InputTest.rows(want, 0, 220), InputTest.rows(shown, 0, 220));
		frames(1);
		Thread.sleep(100);
		int ticks = view.updateTicks;
		Thread.sleep(300);
		assertEquals(ticks, view.updateTicks); // the loop waits for a key
		view.keyPressed(49);
		// Pressing key 49 releases the wait. The loop spins until updateTicks moves, within the
		// test timeout.
		while (view.updateTicks == ticks)
			Thread.sleep(10);
	}

	@Test(timeout = 5000)
	public void heapReusesFreedSpaceAndReportsFull() {
		Heap.init(10, 4);
		int first = Heap.alloc(4), second = Heap.alloc(4);
		assertEquals(0, Heap.offsets[first]);
		assertEquals(4, Heap.offsets[second]);
		// Only words 8 and 9 are left, so 3 words do not fit.
		assertEquals(-1, Heap.alloc(3));
		int third = Heap.alloc(2);
		assertEquals(8, Heap.offsets[third]);
		assertEquals(-1, Heap.alloc(0)); // no handle left
		Heap.data[1] = 42;
		Heap.free(first);
		int again = Heap.alloc(3);
		assertEquals(0, Heap.offsets[again]);
		// The reused block reads zero where first had 42, so the space comes back cleared.
		assertEquals(0, Heap.data[1]);
		Heap.free(second);
		int big = Heap.alloc(5);
		// again ends at word 3 and third starts at 8, so once second is freed, words 3 to 7 form
		// the only 5-word gap.
		assertEquals(3, Heap.offsets[big]);
		assertNotEquals(0, big);
	}
}
