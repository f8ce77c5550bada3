import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;

/**
 * The engine state every part of the program reads: game files, errors, settings, screen layout,
 * the loading screen, the script's frame and memory setup, network, text input and sprites.
 *
 * Settings are plain text, one "key=value" a line; yes/no values are 0 or 1. loadSettings reads
 * the game's file (such as _set.bin, the slot's or else the resources') at each start, then the
 * volumes kept in the slot's RMS store "settings" + currentSlot over it, and applySettings takes
 * each value with its default. Keys:
 * screenMode (0 upright, 1 and 2 the two rotations), rotated, mirrored, pixelScale, orientation
 * ("landscape" or "portrait"), heapWords, heapHandles, maxObjects, dragMode, debug (script HTTP
 * callbacks, on by default), smsPort, loopCount, sfxVolume, bgVolume, sheetMask, the loading
 * screen's drawBackground, drawMenu, drawProgress, drawShadow, showLabel, label (its "%d" and the
 * one character after it, as in "%d%%", show the percentage), barX, barHeight, barBorder,
 * barBottomMargin, barRightMargin, menuObjset, menuX, menuY, scrollStart, scrollFrames,
 * scrollStep, scrollLoop, and the colours bgColor, borderColor, fillColor (the bar),
 * emptyColor (its done part), shadowColor, labelColor and clearColor as hex RGB. saveAll keeps
 * the two volumes in the RMS store once the script has changed them.
 */
public class Engine {
	/**
	 * Replaced on every loadSettings, so keys from an earlier game do not carry over. Values are
	 * kept as strings.
	 */
	public static Hashtable settings = new Hashtable();

	// files and slots
	public static int currentSlot = 0;
	public static boolean reloadPending = false;
	public static String versionName = "";

	// errors
	public static boolean showError = false, fatal = false;
	public static String errorText = "";

	// screen and layout
	public static int screenMode, pixelScale = 1, screenWidth, screenHeight, logicalWidth, logicalHeight;
	public static boolean rotated, mirrored, needsLayout;
	public static int drawWidth, drawHeight, offsetX, offsetY, topBand, leftBand, rightBand, bottomBand;
	public static int clearRed, clearGreen, clearBlue, currentScreen;

	// loading screen
	public static boolean menuActive, drawBackground, drawMenu, drawProgress, drawShadow, showLabel, scrollLoop;
	public static SpriteSet menuSprites;
	public static int menuX, menuY, scrollStart, scrollFrames, scrollStep, progress = -1;
	public static int barX, barHeight, barBorder, barBottomMargin, barRightMargin;
	public static int bgRed, bgGreen, bgBlue, borderRed, borderGreen, borderBlue, fillRed, fillGreen, fillBlue;
	public static int emptyRed, emptyGreen, emptyBlue, shadowRed, shadowGreen, shadowBlue, labelRed, labelGreen, labelBlue;
	public static String labelFormat = "";

	// frames and script state
	public static boolean scriptOk, scriptRunning, interrupted, queueBlocked, engineStopped, engineBusy;
	public static boolean frameUpdated, frameComplete;
	public static int frameStep, keyFlags;
	public static long ignoreEventsUntil, lastFrameTime;
	public static int[] pointerX = new int[5];
	public static int[] pointerY = new int[5];

	/**
	 * Written into the script's base block before every frame: 1 the logical screen size, 2 the
	 * primary pointer, 3 the drawn area, 4 the physical screen; stateValue is the time since the
	 * last frame in ms.
	 */
	public static int stateX1, stateY1, stateX2, stateY2, stateX3, stateY3, stateX4, stateY4, stateValue;

	// script memory
	public static int heapWords, heapHandles, maxObjects;
	public static Image[] buffers;
	public static Painter[] bufferTable;
	public static int[] bufferHandles;
	/**
	 * Indexes into buffers and bufferTable. renderScene shows frontBuffer, and the drawing natives
	 * paint into backBuffer.
	 */
	public static int frontBuffer, backBuffer = 1, spareBuffer = 2;
	public static SoundStartThread[] tasks;

	// network and messages
	public static Handler[] handlers;
	public static int activeHandler;
	public static boolean networkIdle, noNetwork, debugEnabled = true;
	public static MessageConnection receiveConnection;
	public static Vector receivedMessages = new Vector();

	// text input
	public static boolean textInputOpen, inputRequested;
	public static long inputTimeout;
	public static String phoneNumber = "";

	// sprites
	public static Slot2[] spriteInstances;
	public static boolean keepInstances, loadingProgress, progressPainted, progressUpdated;
	public static short objsetVersion;
	/**
	 * -1 sets every bit. applySettings resets it from sheetMask, and native 5 overwrites it.
	 */
	public static int sheetGroupMask = -1;
	public static int clipLeft, clipTop, clipRight, clipBottom;
	public static int maskLeft, maskTop, maskRight, maskBottom, maskDisabled;
	public static int viewX, viewY, layerX, layerY, scrollX, scrollY;

	// sound
	public static int defaultLoopCount = 1;

	private static Timer errorTimer;

	/** The GameView tick (its updateTicks) whose script frame has run. */
	private static int frameTick;

	// ---- files ----

	/** A game file: the current slot's installed file first, then the MIDlet's resources. */
	public static InputStream openStream(String name) {
		return openResource(name);
	}

	public static InputStream openResource(String name) {
		// The slot's installed file wins; only when it is missing are the resources tried.
		byte[] data = RmsStore.readAppFile(currentSlot, name);
		if (data != null)
			return new ByteArrayInputStream(data);
		// Resource paths are made absolute with a leading slash.
		return CGame.instance.openLocalizedResource(name.startsWith("/") ? name : "/" + name);
	}

	public static byte[] loadBytes(String name, boolean reportMissing) {
		InputStream in = openStream(name);
		if (in == null) {
			if (reportMissing)
				reportError(name + " not found");
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// A read that returns 0 also ends the copy.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			// A read error is only logged, unlike a missing file with reportMissing, which shows
			// on screen.
			logError("loadBytes " + name + ": " + e.toString());
			return null;
		}
	}

	public static Image loadImage(String name, Image fallback) {
		byte[] data = loadBytes(name, false);
		if (data == null)
			return fallback;
		try {
			// Image data that cannot be decoded also gives the fallback.
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return fallback;
		}
	}

	public static int readInt(InputStream in) throws IOException {
		// Unlike DataUtil, this throws at the end of the stream instead of returning 0xFF bytes.
		return readUnsignedShort(in) << 16 | readUnsignedShort(in);
	}

	public static int readShort(InputStream in) throws IOException {
		return (short) readUnsignedShort(in);
	}

	public static int readUnsignedShort(InputStream in) throws IOException {
		int a = in.read();
		int b = in.read();
		// Either read returning -1 makes the OR negative.
		if ((a | b) < 0)
			throw new IOException("end of stream");
		return a << 8 | b;
	}

	public static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			// read may return fewer bytes than asked, so the loop continues until len is met.
			int n = in.read(buf, off, len);
			if (n < 0)
				throw new IOException("end of stream");
			off += n;
			len -= n;
		}
	}

	// ---- errors ----

	/** Stops the script and keeps the text on screen. */
	public static void fatalError(String text) {
		System.err.println("fatal: " + text);
		// fatal keeps the text up, since the timer task in reportError only hides a non-fatal
		// error.
		scriptRunning = false;
		fatal = showError = true;
		errorText = text;
	}

	/** Shows the text for ms milliseconds. */
	public static void reportError(int ms, final String text) {
		System.err.println("error: " + text);
		showError = true;
		errorText = text;
		// One Timer thread is shared by all reports.
		if (errorTimer == null)
			errorTimer = new Timer();
		errorTimer.schedule(new TimerTask() {
			public void run() {
				// Compared by identity: a later report replaces errorText, so this task leaves the
				// newer text shown.
				if (errorText == text && !fatal)
					showError = false;
			}
		}, ms);
	}

	public static void reportError(String text) {
		reportError(3000, text);
	}

	public static void logError(String text) {
		System.err.println(text);
	}

	// ---- settings ----

	public static void loadSettings(String name) {
		settings = new Hashtable();
		readSettings(loadBytes(name, false));
		// Read second, so the saved volumes override the game file's values.
		readSettings(RmsStore.readStoreData("settings" + currentSlot));
	}

	private static void readSettings(byte[] data) {
		if (data == null)
			return;
		// Decoded with the platform's default encoding.
		String text = new String(data);
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			// The last line may lack a newline.
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end).trim();
			int eq = line.indexOf('=');
			// Lines without '=' or with an empty key are skipped; trim also drops a trailing '\r'.
			if (eq > 0)
				settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			start = end + 1;
		}
	}

	static String setting(String key, String def) {
		String v = (String) settings.get(key);
		return v == null ? def : v;
	}

	static int setting(String key, int def) {
		try {
			// The default goes through the same parse, so a missing key gives def, and a malformed
			// value gives def too.
			return Integer.parseInt(setting(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean setting(String key, boolean def) {
		// Any non-zero number is true; text such as "yes" does not parse, so it gives def.
		return setting(key, def ? 1 : 0) != 0;
	}

	static int color(String key, int def) {
		try {
			// Plain hex without a prefix: "ff8000" gives red 255, green 128, blue 0. "0xff8000" or
			// "#ff8000" fails and gives def.
			return Integer.parseInt(setting(key, Integer.toHexString(def)), 16);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static void applySettings() {
		screenMode = setting("screenMode", 0);
		rotated = setting("rotated", false);
		mirrored = setting("mirrored", false);
		pixelScale = setting("pixelScale", 1);
		// Null when the key is absent.
		GameView.orientationMode = (String) settings.get("orientation");
		GameView.dragMode = setting("dragMode", 0);
		// 1 << 18 is 262144 words.
		heapWords = setting("heapWords", 1 << 18);
		heapHandles = setting("heapHandles", 8192);
		maxObjects = setting("maxObjects", 256);
		debugEnabled = setting("debug", true);
		defaultLoopCount = setting("loopCount", 1);
		GameState.sfxVolume = setting("sfxVolume", 100);
		GameState.bgVolume = setting("bgVolume", 100);
		sheetGroupMask = setting("sheetMask", -1);
		drawBackground = setting("drawBackground", true);
		drawMenu = setting("drawMenu", false);
		drawProgress = setting("drawProgress", true);
		drawShadow = setting("drawShadow", false);
		showLabel = setting("showLabel", true);
		labelFormat = setting("label", "Loading %d%%");
		barX = setting("barX", 20);
		barHeight = setting("barHeight", 10);
		barBorder = setting("barBorder", 1);
		barBottomMargin = setting("barBottomMargin", 20);
		barRightMargin = setting("barRightMargin", 20);
		menuX = setting("menuX", 0);
		menuY = setting("menuY", 0);
		scrollStart = setting("scrollStart", 0);
		scrollFrames = setting("scrollFrames", 1);
		scrollStep = setting("scrollStep", 1);
		scrollLoop = setting("scrollLoop", true);
		String menu = (String) settings.get("menuObjset");
		// Built again on every applySettings; without menuObjset there is no menu set.
		menuSprites = menu == null ? null : new SpriteSet(menu, true);
		int c = color("bgColor", 0);
		bgRed = c >> 16 & 255; bgGreen = c >> 8 & 255; bgBlue = c & 255;
		c = color("borderColor", 0xffffff);
		borderRed = c >> 16 & 255; borderGreen = c >> 8 & 255; borderBlue = c & 255;
		c = color("fillColor", 0x404040);
		fillRed = c >> 16 & 255; fillGreen = c >> 8 & 255; fillBlue = c & 255;
		c = color("emptyColor", 0x00a000);
		emptyRed = c >> 16 & 255; emptyGreen = c >> 8 & 255; emptyBlue = c & 255;
		c = color("shadowColor", 0x202020);
		shadowRed = c >> 16 & 255; shadowGreen = c >> 8 & 255; shadowBlue = c & 255;
		c = color("labelColor", 0xffffff);
		labelRed = c >> 16 & 255; labelGreen = c >> 8 & 255; labelBlue = c & 255;
		c = color("clearColor", 0);
		clearRed = c >> 16 & 255; clearGreen = c >> 8 & 255; clearBlue = c & 255;
	}

	/** Keeps the volumes in the slot's RMS store once they differ from those of the start. */
	public static void saveAll() {
		byte[] data = ("sfxVolume=" + GameState.sfxVolume + "\nbgVolume=" + GameState.bgVolume + "\n").getBytes();
		// Compares against the table as loaded, RMS values included.
		if (GameState.sfxVolume != setting("sfxVolume", 100) || GameState.bgVolume != setting("bgVolume", 100)) {
			RmsStore.writeStore("settings" + currentSlot, data, 0, data.length, true);
			// Puts the saved values into the table, so the next saveAll compares against what was
			// just stored.
			readSettings(data);
		}
		// Cleared even when nothing needed writing.
		GameView.saveRequested = false;
	}

	// ---- screen ----

	/** Screen 1 is the game view; it replaces another screen (such as a text box) that is shown. */
	public static void setScreen(int screen) {
		currentScreen = screen;
		if (screen == 1 && CGame.display != null && CGame.display.getCurrent() != null
				&& CGame.display.getCurrent() != CGame.gameCanvas)
			CGame.display.setCurrent(CGame.gameCanvas);
	}

	/**
	 * Centres the drawn area in the logical screen with bands around it, and sizes the script's
	 * buffers (and the rotated view's snapshot) to the logical screen.
	 */
	public static void updateLayout() {
		// A size of 0, a negative size, or one larger than the logical screen means the full
		// logical size.
		if (drawWidth <= 0 || drawWidth > logicalWidth)
			drawWidth = logicalWidth;
		if (drawHeight <= 0 || drawHeight > logicalHeight)
			drawHeight = logicalHeight;
		// An odd remainder goes to the right or bottom band: 241 wide with 176 drawn gives left 32
		// and right 33.
		leftBand = (logicalWidth - drawWidth) / 2;
		rightBand = logicalWidth - drawWidth - leftBand;
		topBand = (logicalHeight - drawHeight) / 2;
		bottomBand = logicalHeight - drawHeight - topBand;
		needsLayout = true;
		// The bands are set even without a size, but buffers wait for a positive logical size.
		if (logicalWidth <= 0 || logicalHeight <= 0)
			return;
		// Buffers are rebuilt only on a size change, and their contents are lost then.
		if (buffers == null || buffers[0].getWidth() != logicalWidth || buffers[0].getHeight() != logicalHeight) {
			buffers = new Image[3];
			bufferTable = new Painter[3];
			for (int i = 0; i < 3; i++) {
				buffers[i] = Image.createImage(logicalWidth, logicalHeight);
				bufferTable[i] = new Sequencer(buffers[i]);
			}
		}
		if ((rotated && screenMode != 0) || GameView.backBufferActive)
			GameView.snapshotImage = Image.createImage(logicalWidth, logicalHeight);
	}

	/** Shows the loading screen at the given percentage while something loads. */
	public static void showProgress(int percent) {
		progress = percent;
		progressUpdated = true;
		if (CGame.gameCanvas == null)
			return;
		// Saved so that the forced repaint below does not count as an animation step of its own.
		int accum = GameView.scrollAccum, start = GameView.lastScrollTick;
		menuActive = true;
		CGame.gameCanvas.repaintNow();
		menuActive = false;
		// The host may add paints of its own, and each moves the menu animation: it moves one step
		// a call.
		GameView.scrollAccum = accum;
		GameView.lastScrollTick = start;
		CGame.gameCanvas.updateScrollOffset();
		progressPainted = true;
	}

	// ---- frames ----

	/**
	 * Runs one script frame a GameView tick, then draws the buffer it finished onto the layer; the
	 * paints that the host adds within a tick only draw that buffer.
	 */
	public static void renderScene(Painter layer) {
		// At most one script frame per tick, however many paints the host makes.
		if (CGame.gameCanvas.updateTicks != frameTick) {
			frameTick = CGame.gameCanvas.updateTicks;
			nextFrame();
		}
		if (buffers != null)
			layer.drawImage(buffers[frontBuffer], offsetX, offsetY, 0, false);
	}

	private static void nextFrame() {
		long now = System.currentTimeMillis();
		stateX1 = logicalWidth;
		stateY1 = logicalHeight;
		stateX2 = pointerX[0];
		stateY2 = pointerY[0];
		stateX3 = drawWidth;
		stateY3 = drawHeight;
		stateX4 = screenWidth;
		stateY4 = screenHeight;
		// The first frame after a load sees 0.
		stateValue = lastFrameTime == 0 ? 0 : (int) (now - lastFrameTime);
		lastFrameTime = now;
		ScriptManager.runFrame();
		frameUpdated = true;
	}

	/** End of a frame: the one-frame input flags from..to are cleared. */
	public static void refresh(int from, int to) {
		// Inclusive bounds; pressedFlags are not cleared here.
		for (int i = from; i <= to; i++)
			GameView.activeFlags[i] = GameView.releasedFlags[i] = 0;
	}

	/** Sets up what the loaded script needs. */
	public static void onScriptLoaded() {
		frameTick = CGame.gameCanvas.updateTicks;
		// Each load starts with an empty pool of 256 string slots.
		ScriptManager.stringPool = new char[256][];
		ScriptManager.stringSlots = new short[256];
		// memoryBytes (65536 bytes) and the handlers survive later loads.
		if (CommandInterpreter.memoryBytes == null)
			CommandInterpreter.memoryBytes = new byte[65536];
		if (buffers == null)
			updateLayout();
		if (handlers == null)
			handlers = new Handler[] { new Handler(), new Handler() };
		tasks = new SoundStartThread[4];
		CGame.ensureGameState();
		// Opened once. After a failure it stays null, so the next load tries again.
		if (receiveConnection == null) {
			try {
				// The default port is 5000.
				receiveConnection = (MessageConnection) Connector.open("sms://:" + setting("smsPort", 5000));
				receiveConnection.setMessageListener(new MessageReceiver(new Engine()));
			} catch (Exception e) {
				logError("sms: " + e.toString());
			}
		}
	}

	/** Ends the game once the script has finished it. */
	public static void finishGame() {
		scriptRunning = false;
		engineStopped = true;
		ScriptManager.release();
		CGame.shutdownGame();
	}

	public static void setRunning(boolean running) {
		GameView.running = running;
	}

	/** Drops the current game; GameView then starts the game of the slot on a cleared screen. */
	public static void loadSlot(int slot) {
		ScriptManager.release();
		scriptRunning = false;
		fatal = showError = false;
		if (CGame.gameState != null)
			CGame.gameState.closeSounds();
		// ensureGameState in onScriptLoaded makes a new one for the next game.
		CGame.gameState = null;
		RmsStore.clearStreamCache();
		GameView.clearScreenPending = true;
		currentSlot = slot;
	}

	// ---- text input ----

	public static String getValue(int slot) {
		return ScriptManager.getPooledString(slot);
	}

	public static void setValue(int slot, String text) {
		ScriptManager.setPooledString(slot, text);
	}

	public static String toText(Object value) {
		return value == null ? "" : value.toString();
	}

	/** Keeps the number for the script and tells it through callback 10. */
	public static void submitPhoneNumber(String number) {
		phoneNumber = number;
		// Callback 10, queued with 0.
		ScriptManager.queueCallback(10, 0);
	}

	// ---- sprites ----

	/** With keepInstances, the instances of the last objset move into the 32 slots it keeps. */
	public static void prepareInstances() {
		// Only grows, and only when there are fewer than 32 instances; existing entries keep their
		// indexes.
		if (keepInstances && spriteInstances != null && spriteInstances.length < 32) {
			Slot2[] kept = new Slot2[32];
			System.arraycopy(spriteInstances, 0, kept, 0, spriteInstances.length);
			spriteInstances = kept;
		}
	}
}
