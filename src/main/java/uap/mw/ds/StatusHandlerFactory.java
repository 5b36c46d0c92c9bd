/*
 * Picks the handler for a connection's current status; any status other than INUSE, FREE or
 * INUSE_SUSPEND throws UnsupportedOperationException.
 */
package uap.mw.ds;

import uap.mw.trans.util.ConnectionStatus;

class StatusHandlerFactory {

	static ConnStatusHandler getStatusHandler(ConnectionStatus status,
			DBConnection conn) {
		switch (status) {

		case INUSE:
			return new InUseHandler(conn, status);
		case FREE:
			return new FreeHandler(conn, status);
		case INUSE_SUSPEND:
			return new SuspendHandler(conn, status);
		}
		throw new UnsupportedOperationException();		

	}

}
