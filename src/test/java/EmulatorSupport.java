import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Sets up MicroEmulator's context as its headless launcher does (default device, RMS in memory),
 * with the MIDlet classes on the system class loader so tests see the program's statics. Game
 * files go into the folder that the build puts on the test class path (the resource path).
 */
public class EmulatorSupport {
	public static final File GAME_DIR = new File(System.getProperty("gameDir", "target/game"));

	private static Common emulator;

	/** The device, display and RMS, without starting a MIDlet. */
	public static synchronized void init() throws Exception {
		// One emulator serves every test in the JVM; later calls return at once and reuse it.
		if (emulator != null)
			return;
		GAME_DIR.mkdirs();
		Headless headless = new Headless();
		// Headless keeps its Common in a private field named "emulator", read here so the tests
		// drive the instance the launcher builds.
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		emulator = (Common) field.get(headless);
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--usesystemclassloader");
		DeviceEntry entry = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
		emulator.initParams(params, entry, J2SEDevice.class);
	}

	/** Starts CGame as the launcher does and waits until its game thread has run initGame. */
	public static CGame startGame() throws Exception {
		init();
		// This second initParams names CGame as the MIDlet to start, keeping the system class
		// loader so the test sees the same statics.
		emulator.initParams(listOf("--usesystemclassloader", "CGame"), null, J2SEDevice.class);
		emulator.initMIDlet(true);
		// Waits at most 100 x 50 ms = 5 s for the instance, then at most 250 x 20 ms = 5 s for
		// initDone; at either limit it goes on without failing.
		for (int i = 0; i < 100 && CGame.instance == null; i++)
			Thread.sleep(50);
		Field initDone = GameView.class.getDeclaredField("initDone");
		initDone.setAccessible(true);
		for (int i = 0; i < 250 && !initDone.getBoolean(CGame.gameCanvas); i++)
			Thread.sleep(20);
		return CGame.instance;
	}

	private static List listOf(String a, String b) {
		List l = new ArrayList();
		l.add(a);
		l.add(b);
		return l;
	}

	/** Starts CGame with the files of dir as its game. */
	public static CGame startGame(File dir) throws Exception {
		useGameFolder(dir);
		return startGame();
	}

	/** Makes the files of dir the game on the resource path. */
	public static void useGameFolder(File dir) throws IOException {
		// Cleared first so no file from the game before stays on the resource path.
		clearGame();
		File[] files = dir.listFiles();
		// A missing dir gives null and leaves the game empty.
		for (int i = 0; files != null && i < files.length; i++)
			gameFile(files[i].getName(), java.nio.file.Files.readAllBytes(files[i].toPath()));
	}

	/** Empties the game folder. */
	public static void clearGame() {
		File[] files = GAME_DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	/** What the host's screen shows: the headless display's image. */
	public static BufferedImage screen() throws Exception {
		// Common's context is private and is read by reflection.
		Field field = Common.class.getDeclaredField("emulatorContext");
		field.setAccessible(true);
		EmulatorContext context = (EmulatorContext) field.get(emulator);
		return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
	}

	/** Writes one game file into the resource path. */
	public static void gameFile(String name, byte[] data) throws IOException {
		// Made here too, so a file can be written before init has run.
		GAME_DIR.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(GAME_DIR, name));
		out.write(data);
		out.close();
	}
}
