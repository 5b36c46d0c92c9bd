/*
 * Wraps a java.util.logging Logger named after a class. Each level method maps to a JUL level
 * (debug to FINE, warn to WARNING, error to SEVERE) and goes through the private log method, which
 * checks the level first and turns the message into text.
 */
package nc.bs.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of one class, handed on to java.util.logging under the class name.
 */
public class Log {
	private final Logger logger;

	private Log(String name) {
		logger = Logger.getLogger(name);
	}

	public static Log getInstance(Class<?> c) {
		return new Log(c.getName());
	}

	public void debug(Object msg) {
		log(Level.FINE, msg, null);
	}

	public void info(Object msg) {
		log(Level.INFO, msg, null);
	}

	public void warn(Object msg) {
		log(Level.WARNING, msg, null);
	}

	public void warn(Object msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	public void error(Object msg) {
		// A Throwable passed as the only message is also logged as the thrown cause, so its stack
		// trace is printed.
		log(Level.SEVERE, msg, msg instanceof Throwable ? (Throwable) msg : null);
	}

	public void error(Object msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	private void log(Level level, Object msg, Throwable t) {
		if (logger.isLoggable(level)) {
			// String.valueOf turns a null message into the text "null" instead of failing.
			logger.log(level, String.valueOf(msg), t);
		}
	}
}
