import javax.microedition.lcdui.Image;

/**
 * What runs when there is no valid script: a message that no game was found. The other fields are
 * the state GameView reads for its key wait and its kept frame regions; they stay idle here.
 */
class FallbackGame {
	public static boolean keyWait = false;
	public static boolean keyQueued = false;
	public static boolean drawPending = false;
	public static Image[] pendingImages;
	public static int eventCount, lastX, lastY, frameTime, imageTileCountY;

	/**
	 * Script execution is turned off and errorText shown instead; none of the fields above are
	 * touched.
	 */
	public static void loadFallback() {
		Engine.scriptRunning = false;
		Engine.showError = true;
		Engine.errorText = "No game found.|Put allscripts1.bin and the|game's files on the resource path.";
	}
}
