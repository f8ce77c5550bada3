/*
 * Serves as the MIDlet entry point and holds app-wide static state. Construction stores the
 * singleton in instance and builds the game view, startApp shows that view and starts its thread,
 * and pauseApp forwards to the view's hide handler. Resource lookups add resourcePrefix and then
 * fall back to locale and English variants. The two text screens write their result into Engine
 * through commandAction, which then puts the game view back.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements CommandListener {
	public static GameView gameCanvas;

	public static CGame instance;

	public static Display display;

	public static boolean started = false;

	public static boolean enabled = true;

	public static boolean initialized = false; // set once the game view exists

	public static boolean active = true;

	public static GameState gameState;

	public static boolean ready = true;

	public static String resourcePrefix = "";

	public static int stateCode = 0;

	public static int lastCode = 0;

	public static String lastStatus = "not defined";

	public static String pendingText = null;

	private static byte pendingType = -1;

	static TextBox phoneNumberBox;

	public static String applyLabel = "Apply";

	public static String cancelLabel = "Cancel";

	public static String inputText = "";

	public static boolean inputActive = false;

	static TextField textField;

	static TextBox inputBox;

	static int inputTarget;

	private static int maxInputLength = 100;

	public static int score = 0;

	public static int level = 0;

	public static int lives = 0;

	/**
	 * Returns null without any lookup while resourcePrefix is empty; otherwise one leading slash
	 * is dropped, so with prefix "hd/" both "/a.png" and "a.png" become "/hd/a.png".
	 */
	public InputStream openResource(String name) {
		if (resourcePrefix.length() == 0)
			return null;
		if (name.indexOf("/") == 0)
			name = name.substring(1);
		return openLocalizedResource("/" + resourcePrefix + name);
	}

	// Tries the plain path first (except for "/default" paths), then the
	// locale-specific and English variants, then the "/default" path itself.
	public InputStream openLocalizedResource(String path) {
		InputStream stream = null;
		boolean isDefault = path.startsWith("/default");
		if (!isDefault)
			stream = instance.getClass().getResourceAsStream(path);
		try {
			if (stream == null) {
				int dot = path.lastIndexOf('.');
				String extension = "";
				String base = path;
				if (dot > 0) {
					extension = path.substring(dot + 1);
					base = path.substring(0, dot);
				}
				// The language is the first two characters of microedition.locale, so for
				// "/lvl.bin" under "de-DE" the tries are "/lvl_de.bin" and then "/lvl_en.bin". A
				// missing or too-short locale throws, which the catch absorbs, leaving stream
				// null.
				String language = System.getProperty("microedition.locale").substring(0, 2);
				String localized = base + "_" + language + "." + extension;
				stream = instance.getClass().getResourceAsStream(localized);
				if (stream == null) {
					String english = base + "_en." + extension;
					stream = instance.getClass().getResourceAsStream(english);
				}
			}
		} catch (Exception e) {
		}
		if (stream == null && isDefault)
			stream = instance.getClass().getResourceAsStream(path);
		return stream;
	}

	public CGame() {
		initialize();
	}

	public void initialize() {
		// instance must be set first, because resource loading, the input screens and shutdownGame
		// all reach the MIDlet through it.
		instance = this;
		gameCanvas = new GameView();
		initialized = true;
	}

	/**
	 * Creates the shared GameState only on the first call; later calls keep the existing one.
	 */
	public static void ensureGameState() {
		if (gameState == null)
			gameState = new GameState();
	}

	public static void shutdownGame() {
		// The current allocation is released only when bit 0 of the state flags is set, and sound
		// is stopped and closed before notifyDestroyed ends the MIDlet.
		if (gameState != null && (gameState.getFlags() & 1) != 0)
			gameState.deallocateCurrent();
		GameState.stopBg(0);
		if (gameState != null)
			gameState.closeSounds();
		instance.notifyDestroyed();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		// A restore finds the game view current: setting it again made the host send a late hide.
		if (display.getCurrent() == gameCanvas)
			GameView.onShowEvent();
		else
			display.setCurrent(gameCanvas);
		gameCanvas.startThread();
	}

	public void pauseApp() {
		GameView.onHideEvent();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void showPhoneNumberInput() {
		// Constraint 3 is TextField.PHONENUMBER, with at most 30 characters; command types 4 and 3
		// are OK and CANCEL, which commandAction tells apart.
		phoneNumberBox = new TextBox("Phone number", "", 30, 3);

		phoneNumberBox.addCommand(new Command("Send", 4, 1));
		phoneNumberBox.addCommand(new Command("Cancel", 3, 2));
		phoneNumberBox.setCommandListener(instance);
		Display.getDisplay(instance).setCurrent(phoneNumberBox);
	}

	public static void showTextInput(int target, int maxLength, int mode) {
		inputTarget = target;
		int constraints = 0;
		String text = Engine.toText(Engine.getValue(target));
		// TextBox rejects initial text longer than its maximum size, so the stored value is cut to
		// maxLength first.
		if (text.length() > maxLength)
			text = text.substring(0, maxLength);
		// mode 6 asks for lowercase input
		if (mode == 6)
			text = text.toLowerCase();
		inputBox = null;
		try {
			inputBox = new TextBox("", text, maxLength, constraints);
		} catch (Exception e) {
			inputBox = null;
		}
		if (inputBox == null) {
			try {
				inputBox = new TextBox("", text, maxLength, 0);
			} catch (Exception e) {
				inputBox = null;
			}
		}
		try {
			if (inputBox != null && mode == 6)
				inputBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		} catch (Exception e) {
		}
		// Types 5 and 4 both act as apply, since commandAction stores the text for every type
		// except CANCEL (3).
		inputBox.addCommand(new Command(applyLabel, 5, 0));
		inputBox.addCommand(new Command(applyLabel, 4, 1));
		inputBox.addCommand(new Command(cancelLabel, 3, 2));
		inputBox.setCommandListener(instance);
		Engine.textInputOpen = true;
		Engine.inputTimeout = System.currentTimeMillis() + 3000L;
		Display.getDisplay(instance).setCurrent(inputBox);
	}

	public void commandAction(Command c, Displayable d) {
		if (phoneNumberBox != null && d == phoneNumberBox) {
			// Only OK submits the number; any other non-cancel command on this box falls through
			// to the text-input branch below.
			if (c.getCommandType() == 4) {
				Engine.submitPhoneNumber(phoneNumberBox.getString());
				Display.getDisplay(this).setCurrent(gameCanvas);
				return;
			}
			if (c.getCommandType() == 3) {
				Display.getDisplay(this).setCurrent(gameCanvas);
				return;
			}
		}
		if (inputBox != null || textField != null) {
			// Any command except CANCEL writes the edited text to inputTarget; in every case the
			// input flags are reset and the game view returns.
			if (c.getCommandType() != 3) {
				String value;
				if (inputBox != null)
					value = inputBox.getString();
				else
					value = textField.getString();
				Engine.setValue(inputTarget, value);
			}
			Engine.inputTimeout = System.currentTimeMillis() + 3000L;
			Engine.textInputOpen = false;
			Display.getDisplay(this).setCurrent(gameCanvas);
			GameView.muted = true;
			Engine.inputRequested = false;
		}
	}
}
