/*
 * Handles moves out of FREE: only INUSE and NEED_DESTROY are accepted, and any other target throws
 * IllegalStateException before the status is stored.
 */
package uap.mw.ds;

import uap.mw.ds.monitor.ConnectionExeInfo;
import uap.mw.trans.util.ConnectionStatus;

class FreeHandler extends ConnStatusHandler {

	
	FreeHandler(DBConnection conn, ConnectionStatus curStatus) {
		super(conn, curStatus);
	}

	@Override
	void changeStatus(ConnectionStatus status) {
		switch (status) {
		// Records the borrowing thread and rotates the execution records: the current record
		// becomes the last one, and a fresh record is started.
		case INUSE:
			getConnection().setLastUseMeThread(Thread.currentThread());
			//把上一个当前使用信息拷贝到最后使用信息里
			getConnection().setLastRunTimeInfo(getConnection().getCurConnectionExeInfo());
			getConnection().setCurRunTimeInfo(new ConnectionExeInfo());
			//重新设置当前信息
			getConnection().getCurConnectionExeInfo().startConn();
						
			break;
		case NEED_DESTROY:
			break;
		default:
			throw new IllegalStateException("error sgate change:from '"
					+ getConnectionStatus() + "' to '" + status + "'");
		}
		super.changeStatus(status);
	}
}
