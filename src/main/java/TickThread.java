/**
 * Background thread that calls owner.checkTimeout about once a second until requestStop is set,
 * ignoring interrupts.
 */
class TickThread extends Thread {
	private volatile boolean stopRequested;

	private final Handler owner;

	TickThread(Handler argOwner) {
		owner = argOwner;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public void run() {
		do
			try {
				Thread.sleep(1000L);
				owner.checkTimeout();
			} catch (InterruptedException e) {
			}
		while (!stopRequested);
	}
}
