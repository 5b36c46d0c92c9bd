package uap.mw.ds;

import java.sql.SQLException;

import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;

class InUseHandler extends ConnStatusHandler {

	InUseHandler(DBConnection conn, ConnectionStatus curStatus) {
		super(conn, curStatus);
	}

	@Override
	void changeStatus(ConnectionStatus status) {
		switch (status) {
		case INUSE_SUSPEND:

			break;
		case NEED_DESTROY:
			break;
		case FREE:
			try {
				// Autocommit is restored before the connection is reused; a failure stops the move
				// to FREE, and the pool then closes the connection instead of requeuing it.
				getConnection().setAutoCommit(true);
			} catch (SQLException e) {
				DBLogger.error("fail to set commit");
				throw new IllegalStateException("fail to set commit", e);
			}
			getConnection().getCurConnectionExeInfo().endConn();
			break;
		default:
			throw new IllegalStateException("error sgate change:from '"
					+ getConnectionStatus() + "' to '" + status + "'" + "::" + this.getClass().getName());
		}
		super.changeStatus(status);
	}
}
