import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game as MicroEmulator runs it: the MIDlet started, GameView's loop ticking through the
 * display and the host's own paints, with a script whose callbacks 1 (hide) and 2 (show) set
 * field 42 to their number and count in field 43.
 */
public class GameLoopTest {
	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		EmulatorSupport.clearGame();
		game().install();
		// scrollFrames=2 gives the menu animation two steps.
		EmulatorSupport.gameFile("_set.bin", "drawMenu=1\nmenuObjset=menu\nscrollFrames=2\n".getBytes());
		// The menu objset must exist before the game starts, since drawMenu=1 asks for it.
		InputTest.menu();
		EmulatorSupport.startGame();
	}

	/**
	 * The script, which fills the screen red each frame; a raw key press (callback 5) switches to
	 * the slot of its code's low 3 bits.
	 */
	static ScriptAssembler game() {
		ScriptAssembler a = new ScriptAssembler(false);
		int game = a.addClass(0, 6);
		a.field(42, 4);
		a.field(43, 5);
		// Method 0 fills the whole 176x220 screen red each frame; method 3 switches to slot key &
		// 7.
		int[] vtable = { a.method(0).label("loop").push(255).push(0).push(0).nat("COLOR").op("POP")
				.push(0).push(0).push(176).push(220).nat("FILLRECT").op("POP").op("YIELD").jump("JMP", "loop").index, 0, 0,
				a.method(0).op("LOAD", ScriptAssembler.arg(1, 1)).push(7).op("AND").nat("SLOT").op("POP").op("RET").index };
		for (int id = 1; id <= 2; id++) {
			vtable[id] = a.method(0).op("THIS").push(id).op("PUTF", 42)
					.op("THIS").op("THIS").op("GETF", 43).push(1).op("ADD").op("PUTF", 43).op("RET").index;
			a.callTarget(id, id);
		}
		// Raw key presses (callback 5) go to method 3.
		a.callTarget(5, 3);
		a.vtable(game, vtable);
		a.startup().push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		return a;
	}

	static int field(int f) {
		return InputTest.field(ScriptManager.defaultId, f);
	}

	static void waitTicks(int n) throws InterruptedException {
		// Counts ticks of the game's own loop thread; the test timeout bounds the wait.
		for (int end = CGame.gameCanvas.updateTicks + n; CGame.gameCanvas.updateTicks < end;)
			Thread.sleep(10);
	}

	@Test(timeout = 20000)
	public void eachTickRunsOneScriptFrame() throws Exception {
		// Starting from the negated counters makes the sums below the deltas.
		int frames = -ScriptManager.frameCount, ticks = -CGame.gameCanvas.updateTicks;
		waitTicks(60);
		frames += ScriptManager.frameCount;
		ticks += CGame.gameCanvas.updateTicks;
		// Two frames of slack, as the two counters are read at different moments while the loop
		// runs.
		assertTrue(frames + " frames in " + ticks + " ticks", Math.abs(frames - ticks) <= 2);
	}

	@Test(timeout = 20000)
	public void eachLoadingScreenMovesTheMenuAnimationOneStep() throws Exception {
		final int[] steps = new int[4];
		for (int i = 0; i < 4; i++) {
			final int k = i;
			// Settling first makes each progress call run after the one before it.
			InputTest.settle(Display.getDisplay(CGame.instance));
			CGame.display.callSerially(() -> {
				Engine.showProgress(k * 25);
				steps[k] = GameView.scrollAccum;
			});
		}
		InputTest.settle(Display.getDisplay(CGame.instance));
		// Alternating values show one step per call through the two frames.
		assertNotEquals(steps[0], steps[1]);
		assertEquals(steps[0], steps[2]);
		assertEquals(steps[1], steps[3]);
	}

	@Test(timeout = 20000)
	public void restoringTheMinimisedGameShowsItOnceAndResumesTheMusic() throws Exception {
		waitTicks(5);
		GameState.playBg("m.wav", 0, true); // looping music, which this machine has no device to play,
		GameState.bgPlaying = true; // so it is marked as playing
		int events = field(43);
		MIDletBridge.getMIDletAccess(CGame.instance).pauseApp();
		MIDletBridge.getMIDletAccess(CGame.instance).startApp();
		InputTest.settle(CGame.display);
		waitTicks(5);
		// A pause and a start give one hide and one show: the count rises by 2 and the last
		// callback is 2.
		assertEquals(events + 2, field(43));
		assertEquals(2, field(42));
		assertTrue(CGame.active);
		assertTrue(GameState.bgPlaying);
	}

	@Test(timeout = 20000)
	public void aSlotSwitchRunsTheGameInstalledInThatSlotOnAClearedScreen() throws Exception {
		ScriptAssembler installed = game();
		installed.memoryBase = 20; // tells the two games apart
		// pixelScale=2 from its own settings makes the logical width 176 / 2 = 88.
		EngineTest.install(6, 1, new String[] { "allscripts1.bin", "_set.bin" }, installed.build(), "pixelScale=2".getBytes());
		waitTicks(2);
		assertEquals(0xff0000, EmulatorSupport.screen().getRGB(170, 210) & 0xffffff);
		// '6' is 54, and 54 & 7 = 6.
		CGame.gameCanvas.keyPressed('6');
		// memoryBase 20 shows that the slot's script is running.
		while (ScriptManager.memoryBase != 20)
			Thread.sleep(10);
		waitTicks(5);
		assertTrue(ScriptManager.frameCount > 0);
		assertEquals(6, Engine.currentSlot);
		assertEquals(88, Engine.logicalWidth); // its game's own settings
		assertEquals(0xff0000, EmulatorSupport.screen().getRGB(80, 100) & 0xffffff);
		// This point was red before the switch and now reads white.
		assertEquals(0xffffff, EmulatorSupport.screen().getRGB(170, 210) & 0xffffff);
		// '0' is 48, and 48 & 7 = 0.
		CGame.gameCanvas.keyPressed('0'); // and back
		while (ScriptManager.memoryBase == 20)
			Thread.sleep(10);
		waitTicks(5);
		assertFalse(Engine.errorText, Engine.fatal);
	}
}
