package nc.bs.logging;

import nc.bs.mw.security.ServiceThread;

/**
 * Static log of the middleware, and the state of the current service thread.
 */
public class Logger {
	private static final Log log = Log.getInstance(Logger.class);

	public static void debug(Object msg) {
		log.debug(msg);
	}

	public static void info(Object msg) {
		log.info(msg);
	}

	public static void error(Object msg) {
		log.error(msg);
	}

	public static void error(String msg, Throwable t) {
		log.error(msg, t);
	}

	public static void setThreadState(String state) {
		Thread t = Thread.currentThread();
		// Only a ServiceThread carries a state; on any other thread the call does nothing.
		if (t instanceof ServiceThread) {
			((ServiceThread) t).setState(state);
		}
	}
}
