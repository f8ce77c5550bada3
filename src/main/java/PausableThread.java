/**
 * Calls step repeatedly on its own thread until requestStop is called, with onBegin before the
 * loop and onEnd then onFinish after it. A thread built paused waits for resumeThread before
 * onBegin runs. pause takes effect only between steps. requestStop also resumes the thread so a
 * paused thread can exit, and pause is ignored after a stop.
 */
public class PausableThread extends Thread {

	private boolean stopRequested = false;
	private boolean done = false;
	private boolean paused = false;

	public void step() {};
	protected void onFinish() {}
	public final synchronized void requestStop() { stopRequested = true; resumeThread(); }
 
	public final synchronized void resumeThread() { if (!paused) return; paused = false; notify(); }
	public final synchronized void pause() { if (stopRequested) return; paused = true; }
	public final boolean isStopped() { return stopRequested; }

	public PausableThread() { this(false); }

	public PausableThread(boolean paused) {
		this.paused = paused; 
	}

	public void onBegin() {};
	public void onEnd() {};

	public final void run() {	

		synchronized (this) {
			while (paused) try { wait(); } catch (InterruptedException e) {}
		}

		onBegin();
		while (!stopRequested) { step(); synchronized (this) { while (paused) try { wait(); } catch (InterruptedException e) {} } }		
		onEnd();

		done = true;
		onFinish();
	}
}
