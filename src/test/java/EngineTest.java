import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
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

	/** Installs a one-file game in slot (bundle: count, name, offset, size, then the data). */
	private static void install(int slot, String name, byte[] file) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(1);
		out.writeByte(name.length());
		out.writeBytes(name);
		out.writeInt(0);
		out.writeInt(file.length);
		out.write(file);
		byte[] data = bytes.toByteArray();
		assertTrue(RmsStore.addApp(slot, "Game" + slot, 1, file.length, data, 0, data.length));
	}

	private static String read(InputStream in) throws Exception {
		assertNotNull(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("ISO-8859-1");
	}

	@Test(timeout = 10000)
	public void settingsComeFromGameFileThenRmsAndUnreadableValuesFallBack() throws Exception {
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
		assertEquals(5000, Engine.heapOffset);
		assertFalse(Engine.debugEnabled);
		assertEquals(256, Engine.maxObjects);
		assertEquals(255, Engine.labelBlue);

		GameState.sfxVolume = 40;
		GameView.saveRequested = true;
		Engine.saveAll();
		assertFalse(GameView.saveRequested);
		assertTrue(new String(RmsStore.readStoreData("settings0")).contains("sfxVolume=40"));

		GameState.sfxVolume = 100;
		EmulatorSupport.gameFile("_set.bin", "pixelScale=3\n".getBytes());
		Engine.loadSettings("_set.bin");
		Engine.applySettings();
		assertEquals(2, Engine.pixelScale);
		assertEquals(40, GameState.sfxVolume);
		assertEquals("Wait %d", Engine.labelFormat);
		GameView.orientationMode = null;
	}

	@Test(timeout = 10000)
	public void openStreamReadsTheSlotBeforeResources() throws Exception {
		EmulatorSupport.gameFile("a.txt", "resource a".getBytes());
		EmulatorSupport.gameFile("b.txt", "resource b".getBytes());
		install(5, "a.txt", "installed a".getBytes());
		Engine.currentSlot = 5;
		assertEquals("installed a", read(Engine.openStream("/a.txt")));
		assertEquals("resource b", read(Engine.openStream("b.txt")));
		assertEquals("resource a", read(Engine.openResource("a.txt")));
		Engine.currentSlot = 0;
		assertEquals("resource a", read(Engine.openStream("a.txt")));
	}

	/** A script whose one object fills (0, 0, 10, 10) with the colour every frame. */
	private static ScriptAssembler script(int r, int g, int b) {
		ScriptAssembler a = new ScriptAssembler(false);
		int game = a.addClass(0, 8);
		ScriptAssembler.Code main = a.method(0).label("loop").push(r).push(g).push(b).nat("COLOR").op("POP")
				.push(0).push(0).push(10).push(10).nat("FILLRECT").op("POP").op("YIELD").jump("JMP", "loop");
		a.vtable(game, main.index, a.method(0).op("RET").index);
		a.callTarget(1, 1);
		a.callTarget(2, 1);
		a.startup().push(game).op("NEW").op("DUP").push(10).push(64).op("SPAWN").op("POP").op("YIELD");
		return a;
	}

	@Test(timeout = 20000)
	public void gameInstalledInSlotRunsItsScriptFromRms() throws Exception {
		script(255, 0, 0).install();
		install(6, "allscripts1.bin", script(0, 0, 255).build());
		Engine.loadSlot(6);
		CGame.gameCanvas.initGame();
		assertTrue(Engine.scriptOk);
		for (int i = 0; i < 4; i++)
			ScriptManager.runFrame();
		assertFalse(Engine.errorText, Engine.fatal);
		int[] rgb = new int[1];
		Engine.buffers[Engine.frontBuffer].getRGB(rgb, 0, 1, 5, 5, 1, 1);
		assertEquals(0x0000ff, rgb[0] & 0xffffff);
	}

	@Test(timeout = 10000)
	public void fatalErrorStopsScriptAndStaysOnScreenWhileReportedErrorsClear() throws Exception {
		Engine.scriptRunning = true;
		Engine.fatalError("Broken game");
		assertFalse(Engine.scriptRunning);
		int w = CGame.gameCanvas.getWidth(), h = CGame.gameCanvas.getHeight();
		Image image = Image.createImage(w, h);
		CGame.gameCanvas.renderFrame(new Sequencer(image));
		int[] px = new int[w * h];
		image.getRGB(px, 0, w, 0, 0, w, h);
		// black all over but for the white text in the rows round the centre
		int white = 0;
		for (int i = 0; i < px.length; i++)
			if (Math.abs(i / w - h / 2) < 20)
				white += (px[i] & 0xffffff) == 0xffffff ? 1 : 0;
			else
				assertEquals(0, px[i] & 0xffffff);
		assertTrue(white > 10);

		Engine.fatal = Engine.showError = false;
		Engine.reportError(50, "Slow network");
		assertTrue(Engine.showError);
		assertEquals("Slow network", Engine.errorText);
		while (Engine.showError)
			Thread.sleep(10);

		Engine.reportError(50, "Passing");
		Engine.fatalError("Stays");
		Thread.sleep(300);
		assertTrue(Engine.showError);
		assertEquals("Stays", Engine.errorText);
	}
}
