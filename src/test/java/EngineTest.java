/*
 * Drives Engine's settings loading, file lookup, slot installs and error display directly, without
 * starting the MIDlet. The class setup initialises the emulator once and constructs a CGame, whose
 * gameCanvas the tests then call by hand (initGame, updateLogic, renderFrame). Before each test,
 * clean empties the game folder, deletes the settings0 store and resets the slot and error flags,
 * so no test sees another's state. install bundles files through StorageTest.bundle and stores
 * them with RmsStore.addApp, and read drains a stream into a string for comparison.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Engine's settings, file lookup, slot loading and error screen, on MicroEmulator's memory RMS. */
public class EngineTest {
	@BeforeClass
	public static void setUp() throws Exception {
		EmulatorSupport.init();
		new CGame();
	}

	@Before
	public void clean() {
		EmulatorSupport.clearGame();
		RmsStore.deleteStore("settings0", true);
		Engine.currentSlot = 0;
		Engine.fatal = Engine.showError = false;
	}

	/** Installs a game of the files in slot. */
	static void install(int slot, int version, String[] names, byte[]... files) throws Exception {
		byte[] data = StorageTest.bundle(names, files);
		assertTrue(RmsStore.addApp(slot, "Game" + slot, version, data.length, data, 3, data.length - 3));
	}

	private static String read(InputStream in) throws Exception {
		assertNotNull(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until -1; ISO-8859-1 maps each byte to one char, so the result
		// compares exactly with ASCII text.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("ISO-8859-1");
	}

	@Test(timeout = 10000)
	public void settingsComeFromTheGameFileAtEachStartWithTheScriptsVolumeKept() throws Exception {
		// Mixes valid and unreadable values: fillColor=ff8000 splits into red 0xff and green 0x80,
		// while "lots" and "nothex" must leave their defaults of 256 and 255 in place.
		EmulatorSupport.gameFile("_set.bin", ("pixelScale=2\ndragMode=3\norientation=landscape\nlabel=Wait %d\n"
				+ "fillColor=ff8000\nheapWords=5000\nmaxObjects=lots\nlabelColor=nothex\ndebug=0\n").getBytes());
		Engine.loadSettings("_set.bin");
		Engine.applySettings();
		assertEquals(2, Engine.pixelScale);
		assertEquals(3, GameView.dragMode);
		assertEquals("landscape", GameView.orientationMode);
		assertEquals("Wait %d", Engine.labelFormat);
		assertEquals(0xff, Engine.fillRed);
		assertEquals(0x80, Engine.fillGreen);
		assertEquals(5000, Engine.heapWords);
		assertFalse(Engine.debugEnabled);
		assertEquals(256, Engine.maxObjects);
		assertEquals(255, Engine.labelBlue);

		// a start whose script turns the effects down; the tick keeps the volume
		script(0, 0, 255, 40).install();
		EmulatorSupport.gameFile("_set.bin", "pixelScale=2\nsfxVolume=70\n".getBytes());
		CGame.gameCanvas.initGame();
		assertEquals(70, GameState.sfxVolume);
		for (int i = 0; i < 2; i++) { // two ticks: the script's first frame comes after the first
			CGame.gameCanvas.updateLogic();
			ScriptManager.runFrame();
		}
		// the next start reads the file as it is then, with the kept volume over it
		EmulatorSupport.gameFile("_set.bin", "pixelScale=3\nsfxVolume=70\n".getBytes());
		CGame.gameCanvas.initGame();
		assertEquals(3, Engine.pixelScale);
		assertEquals(40, GameState.sfxVolume);
		// Keys absent from the new file fall back to their defaults rather than keeping the
		// previous start's values.
		assertEquals("Loading %d%%", Engine.labelFormat);
		assertNull(GameView.orientationMode);
	}

	@Test(timeout = 10000)
	public void gameFilesComeFromTheSlotBeforeResources() throws Exception {
		EmulatorSupport.gameFile("a.txt", "resource a".getBytes());
		EmulatorSupport.gameFile("b.txt", "resource b".getBytes());
		// Only a.txt is installed, so b.txt must still come from the resource folder.
		install(5, 1, new String[] { "a.txt" }, "installed a".getBytes());
		Engine.currentSlot = 5;
		// openStream accepts a leading slash and finds the slot's copy first.
		assertEquals("installed a", read(Engine.openStream("/a.txt")));
		assertEquals("installed a", read(Engine.openResource("a.txt")));
		assertEquals("resource b", read(Engine.openResource("b.txt")));
		Engine.currentSlot = 0;
		// Slot 0 has no installed game here, so lookup falls through to the resource.
		assertEquals("resource a", read(Engine.openStream("a.txt")));
	}

	/** A script whose one object sets the effects' volume, then fills (0, 0, 10, 10) with the colour every frame. */
	private static ScriptAssembler script(int r, int g, int b, int sfxVolume) {
		ScriptAssembler a = new ScriptAssembler(false);
		int game = a.addClass(0, 8);
		// SFXVOLUME runs once before the loop; each pass then fills the rectangle and yields, so
		// the colour is redrawn every frame.
		ScriptAssembler.Code main = a.method(0).push(sfxVolume).nat("SFXVOLUME").op("POP").label("loop").push(r).push(g).push(b).nat("COLOR").op("POP")
				.push(0).push(0).push(10).push(10).nat("FILLRECT").op("POP").op("YIELD").jump("JMP", "loop");
		a.vtable(game, main.index, a.method(0).op("RET").index);
		a.callTarget(1, 1);
		a.callTarget(2, 1);
		a.startup().push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		return a;
	}

	@Test(timeout = 20000)
	public void gameInstalledInSlotZeroRunsWithItsOwnScriptKeyMapAndObjset() throws Exception {
		byte[] map = new byte[82];
		map[16] = 53; // record 0: key 53 in slot 5
		install(0, 5042, new String[] { "allscripts1.bin", "k.map", "obj.bin" }, script(0, 0, 255, 100).build(), map,
				new byte[] { 0, 5, 0, 0, 0, 0, 0, 0, 0 });
		// Set to -1 so initGame reads the installed k.map again instead of reusing a cached one.
		GameView.cachedMapId = -1;
		CGame.gameCanvas.initGame();
		assertTrue(Engine.scriptOk);
		for (int i = 0; i < 4; i++)
			ScriptManager.runFrame();
		assertFalse(Engine.errorText, Engine.fatal);
		int[] rgb = new int[1];
		// (5, 5) lies inside the filled 10x10 square; masking drops alpha, leaving pure blue
		// 0x0000ff.
		Engine.buffers[Engine.frontBuffer].getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0x0000ff, rgb[0] & 0xffffff);
		CGame.gameCanvas.keyPressed(53);
		assertEquals(1, GameView.pressedFlags[5]);
		assertTrue(new SpriteSet("obj", false).loaded);
		// Removes the slot 0 game so later tests fall back to resource files.
		RmsStore.removeApp(0);
	}

	@Test(timeout = 10000)
	public void aScriptFaultStopsTheScriptAndShowsItsTextWrappedWhileReportedErrorsClear() throws Exception {
		ScriptAssembler a = new ScriptAssembler(false);
		// Writes raw byte 99 into the startup code, which the interpreter rejects as a bad opcode.
		a.startup().bytes.write(99);
		a.install();
		CGame.gameCanvas.initGame();
		assertFalse(Engine.scriptRunning);
		assertTrue(Engine.errorText, Engine.errorText.endsWith("java.lang.IllegalStateException: bad opcode 99"));
		int w = CGame.gameCanvas.getWidth(), h = CGame.gameCanvas.getHeight();
		Image image = Image.createImage(w, h);
		CGame.gameCanvas.renderFrame(new Sequencer(image));
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, 0, 0, w, h);
		// text on black, on three lines or more, none of it at the screen's edges
		int top = h, bottom = 0;
		// No lit pixel may touch the first or last column, and a lit span taller than two font
		// heights means at least three lines of text.
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xffffff) != 0) {
				assertTrue(i % w > 0 && i % w < w - 1);
				top = Math.min(top, i / w);
				bottom = Math.max(bottom, i / w);
			}
		assertTrue(bottom - top > 2 * javax.microedition.lcdui.Font.getDefaultFont().getHeight());

		Engine.fatal = Engine.showError = false;
		Engine.reportError(50, "Slow network");
		assertTrue(Engine.showError);
		assertEquals("Slow network", Engine.errorText);
		// A reported error clears itself after its time; the test timeout bounds this wait.
		while (Engine.showError)
			Thread.sleep(10);

		Engine.reportError(50, "Passing");
		// A fatal error replaces the pending report, and 300 ms later it is still shown, unlike
		// the timed report.
		Engine.fatalError("Stays");
		Thread.sleep(300);
		assertTrue(Engine.showError);
		assertEquals("Stays", Engine.errorText);
	}
}
