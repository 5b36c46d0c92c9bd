/*
 * Builds Runnables that call a HeartBeat every interval milliseconds until the engine is turned
 * off or beat returns false; the caller must run the Runnable on a thread.
 */
package nc.bs.mw.sql.validator.monitor;

public class HeartBeatEngine {
	public Runnable getThreadProc(final long interval, final HeartBeat r) {
		return new Runnable() {

			public void run() {
				while (HeartBeatEngine.this.isOn()) {
					try {
						// Interrupts are swallowed, so only turnoff or a false beat ends the loop,
						// and a turnoff is noticed only after the current sleep ends.
						Thread.sleep(interval);
					} catch (InterruptedException e) {
					}
					synchronized (HeartBeatEngine.this) {
						if (!HeartBeatEngine.this.isOn()) {
							break;
						}
					}
					if (!r.beat()) {
						break;
					}
				}
			}

		};
	}

	private boolean down = false;

	private HeartBeatEngine(boolean d) {
		this.down = d;
	}

	final public synchronized void turnon() {
		this.down = false;
	}

	final public synchronized void turnoff() {
		this.down = true;
	}

	final private boolean isOn() {
		return !this.down;
	}

	static public HeartBeatEngine instance() {
		return new HeartBeatEngine(false);
	}

}
