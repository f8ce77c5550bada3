/**
 * Starts one effect on a thread of its own (GameState flag 0x4), so the caller does not wait for
 * the player. It stands in a free slot of Engine.tasks until it is done.
 */
class SoundStartThread extends Thread {
	public boolean done = false;

	private final int index;

	private final GameState owner;

	SoundStartThread(int index, GameState owner) {
		this.index = index;
		this.owner = owner;
		// With Engine.tasks null or full, the thread is not recorded anywhere; the constructor
		// does not start it.
		for (int i = 0; Engine.tasks != null && i < Engine.tasks.length; i++)
			if (Engine.tasks[i] == null) {
				Engine.tasks[i] = this;
				break;
			}
	}

	public void run() {
		owner.startPlayer(index);
		// Set only after startPlayer returns; if it throws, done stays false.
		done = true;
	}
}
