/*
 * Base for per-status handlers that move a DBConnection away from the status captured at
 * construction; subclasses vet the target and do side work, then call changeStatus here to log and
 * store it.
 */
package uap.mw.ds;

import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;

abstract class ConnStatusHandler {
	private DBConnection conn = null;

	private ConnectionStatus curStatus = null;

	ConnStatusHandler(DBConnection conn, ConnectionStatus curStatus) {
		this.conn = conn;
		this.curStatus = curStatus;
	}	

	void changeStatus(ConnectionStatus status) {
		DBLogger.debug("conn satus changed: from " + conn.getStatus() + " to "
				+ status + ".conn:" + conn);
		conn.setStatus(status);
	}

	protected DBConnection getConnection() {
		return this.conn;
	}

	protected ConnectionStatus getConnectionStatus() {
		return curStatus;
	}
}
