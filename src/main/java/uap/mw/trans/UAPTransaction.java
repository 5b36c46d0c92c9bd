package uap.mw.trans;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import uap.mw.ds.DBConnection;
import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;

/**
 * Local transaction over one connection per data source. Commit and rollback act on every
 * connection in the map, then hand the connections back to their pools.
 */
public class UAPTransaction implements Transaction {
	/**
	 * One counter for all threads keeps every key unique within the JVM.
	 */
	private static final AtomicLong SEQ = new AtomicLong();

	private final String key;
	private volatile int status = Status.STATUS_ACTIVE;
	private volatile boolean rollbackOnly = false;

	/**
	 * Data source name to the connection this transaction holds for it.
	 */
	private final Map<String, DBConnection> connectionMap = new ConcurrentHashMap<String, DBConnection>();
	private final Map<Object, Object> resourceMap = new HashMap<Object, Object>();
	/**
	 * Iteration works on a snapshot, so a synchronization registered during a callback causes no
	 * error and is not called in that pass.
	 */
	private final List<Synchronization> syncList = new CopyOnWriteArrayList<Synchronization>();

	UAPTransaction(Thread thread) {
		// For example "UAPTrans-7-main": the seventh transaction, begun for thread "main".
		key = "UAPTrans-" + SEQ.incrementAndGet() + "-" + thread.getName();
	}

	public String getKey() {
		return key;
	}

	/**
	 * A javax.transaction.Status value.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * True until commit or rollback starts: active, or marked rollback only.
	 */
	public boolean isOpen() {
		// While marked rollback only the transaction is still open, so getConnection keeps adding
		// connections to it.
		return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK;
	}

	public Map<String, DBConnection> getConnectionMap() {
		return connectionMap;
	}

	/**
	 * Resources put through the synchronization registry; they live as long as this transaction.
	 */
	public Map<Object, Object> getResourceMap() {
		return resourceMap;
	}

	public boolean getRollbackOnly() {
		return rollbackOnly;
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException {
		if (!isOpen()) {
			throw new IllegalStateException("transaction " + key + " is completing, status "
					+ status);
		}
		rollbackOnly = true;
		status = Status.STATUS_MARKED_ROLLBACK;
	}

	public void registerSynchronization(Synchronization sync) throws RollbackException,
			IllegalStateException, SystemException {
		// Checked first, so a marked transaction gives RollbackException rather than
		// IllegalStateException.
		if (rollbackOnly) {
			throw new RollbackException("transaction " + key + " is marked rollback only");
		}
		if (status != Status.STATUS_ACTIVE) {
			throw new IllegalStateException("transaction " + key + " is not active");
		}
		syncList.add(sync);
	}

	/**
	 * Calls beforeCompletion, then commits every connection. A rollback-only mark, a failing
	 * beforeCompletion or a failure of the first commit rolls all back and throws
	 * RollbackException; a failure after some connections committed throws
	 * HeuristicMixedException.
	 */
	public void commit() throws RollbackException, HeuristicMixedException, SecurityException,
			IllegalStateException, SystemException {
		if (!isOpen()) {
			throw new IllegalStateException("transaction " + key + " is not active");
		}
		// A rollback-only transaction skips beforeCompletion.
		if (!rollbackOnly) {
			try {
				for (Synchronization sync : syncList) {
					sync.beforeCompletion();
				}
			} catch (RuntimeException e) {
				DBLogger.error("beforeCompletion error, trans " + key, e);
				// The first failing beforeCompletion stops the rest and turns the commit into a
				// rollback.
				rollbackOnly = true;
			}
		}
		if (rollbackOnly) {
			// rollback() has already run afterCompletion with STATUS_ROLLEDBACK when the exception
			// is thrown.
			rollback();
			throw new RollbackException("transaction " + key + " rolled back");
		}
		// Set before taking the connections, so isOpen is false and getConnection no longer adds
		// to the map.
		status = Status.STATUS_COMMITTING;
		List<DBConnection> conns = takeConnections();
		int committed = 0;
		SQLException failure = null;
		// ConcurrentHashMap order is not the order the connections were taken, so which one
		// commits first is not fixed.
		for (DBConnection conn : conns) {
			// After the first failure the failing connection and all later ones are rolled back.
			// With 3 connections and the second failing: committed is 1, giving
			// HeuristicMixedException "committed 1 of 3"; if the first fails, committed is 0 and
			// RollbackException follows.
			if (failure == null) {
				try {
					conn.commit();
					committed++;
					continue;
				} catch (SQLException e) {
					DBLogger.error("commit error, trans " + key + " conn " + conn, e);
					failure = e;
				}
			}
			rollbackQuietly(conn);
		}
		// Set before the callbacks so afterCompletion sees the final status.
		status = failure == null ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK;
		// Connections go back whether or not the commit failed.
		releaseConnections(conns);
		afterCompletion();
		if (failure != null) {
			if (committed > 0) {
				HeuristicMixedException hme = new HeuristicMixedException("transaction " + key
						+ " committed " + committed + " of " + conns.size() + " connections");
				hme.initCause(failure);
				throw hme;
			}
			RollbackException re = new RollbackException("transaction " + key
					+ " commit failed, rolled back");
			re.initCause(failure);
			throw re;
		}
	}

	/**
	 * Rolls back every connection and hands them back to their pools; failures are only logged.
	 */
	public void rollback() throws IllegalStateException, SystemException {
		if (!isOpen()) {
			throw new IllegalStateException("transaction " + key + " is not active");
		}
		status = Status.STATUS_ROLLING_BACK;
		List<DBConnection> conns = takeConnections();
		for (DBConnection conn : conns) {
			rollbackQuietly(conn);
		}
		status = Status.STATUS_ROLLEDBACK;
		releaseConnections(conns);
		afterCompletion();
	}

	/**
	 * XA resources are not used: connections join through UAPDataSource.
	 */
	public boolean enlistResource(XAResource xaRes) throws RollbackException,
			IllegalStateException, SystemException {
		return false;
	}

	public boolean delistResource(XAResource xaRes, int flag) throws IllegalStateException,
			SystemException {
		return false;
	}

	/**
	 * Empties the map first, so the connections' close() hands them back instead of keeping them.
	 */
	private List<DBConnection> takeConnections() {
		// Copied before clearing, so the list still holds every connection.
		List<DBConnection> conns = new ArrayList<DBConnection>(connectionMap.values());
		connectionMap.clear();
		return conns;
	}

	private void rollbackQuietly(DBConnection conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
			DBLogger.error("rollback error, trans " + key + " conn " + conn, e);
		}
	}

	private void releaseConnections(List<DBConnection> conns) {
		for (DBConnection conn : conns) {
			try {
				// A connection still INUSE_SUSPEND from a suspended level is set to INUSE before
				// close.
				if (conn.getStatus() == ConnectionStatus.INUSE_SUSPEND) {
					conn.changeStates(ConnectionStatus.INUSE);
				}
				conn.close();
			} catch (Exception e) {
				DBLogger.error("release connection error, trans " + key + " conn " + conn, e);
			}
		}
	}

	private void afterCompletion() {
		for (Synchronization sync : syncList) {
			try {
				// Each callback gets the final status; a failing one is logged and the rest still
				// run.
				sync.afterCompletion(status);
			} catch (RuntimeException e) {
				DBLogger.error("afterCompletion error, trans " + key, e);
			}
		}
	}

	@Override
	public String toString() {
		return key;
	}
}
