/*
 * Handles moves out of INUSE_SUSPEND: INUSE and NEED_DESTROY are stored with no side work, and any
 * other target throws IllegalStateException.
 */
package uap.mw.ds;

import uap.mw.trans.util.ConnectionStatus;

class SuspendHandler extends ConnStatusHandler {

	SuspendHandler(DBConnection conn, ConnectionStatus curStatus) {
		super(conn, curStatus);

	}

	@Override
	void changeStatus(ConnectionStatus status) {

		switch (status) {
		case INUSE:
		case NEED_DESTROY:
			super.changeStatus(status);
			break;
		default:
			throw new IllegalStateException("error sgate change:from '"
					+ getConnectionStatus() + "' to '" + status + "'");

		}
	}

}
