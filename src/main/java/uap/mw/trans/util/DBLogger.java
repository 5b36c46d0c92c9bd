/*
 * Static wrappers that pass data source and transaction messages, with any throwable, unchanged to
 * one shared Log.
 */
package uap.mw.trans.util;

import nc.bs.logging.Log;

/**
 * Log of the UAP data sources and transactions.
 */
public class DBLogger {
	private static final Log log = Log.getInstance(DBLogger.class);

	public static void debug(String msg) {
		log.debug(msg);
	}

	public static void warn(String msg, Throwable t) {
		log.warn(msg, t);
	}

	public static void error(String msg) {
		log.error(msg);
	}

	public static void error(String msg, Throwable t) {
		log.error(msg, t);
	}

	public static void error(Throwable t) {
		log.error(t);
	}
}
