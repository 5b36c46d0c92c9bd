/*
 * Provides one shared scheduled executor with a single worker thread named newDB-check-thread. Its
 * thread factory hands back the same thread while that thread is alive. A new named thread is made
 * only after the old one has died.
 */
package uap.mw.ds.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class DBScheduler {
    private static Thread dbCheckThread = new Thread("newDB-check-thread");
    private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1,
	    new ThreadFactory() {
		@Override
		public Thread newThread(final Runnable r) {
		    // The initial placeholder thread is never started, so the first request always builds
		    // a real thread around r.
		    if (!dbCheckThread.isAlive()) {
			dbCheckThread = new Thread(r, "newDB-check-thread");
		    }
		    return dbCheckThread;
		}
	    });

    public static ScheduledExecutorService getScheduler() {
	return ses;
    }
}
