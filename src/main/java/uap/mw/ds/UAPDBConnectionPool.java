/*
 * Pools DBConnection wrappers around physical connections from a UAPDataSource and uses a
 * semaphore of maxNum permits to bound how many are lent at once. getConnection takes a permit,
 * then reuses a validated idle connection from the queue or opens a new one. closeConnection
 * requeues the connection as FREE, or closes it if it is marked NEED_DESTROY, and it gives the
 * permit back on every path. allConn tracks every open wrapper, idle or lent, under a read-write
 * lock. connGC trims long-idle connections down toward minNum.
 */
package uap.mw.ds;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nc.bs.logging.Logger;

import uap.mw.ds.exception.DBRunTimeException;
import uap.mw.ds.monitor.ConnectionExeInfo;
import uap.mw.ds.util.DSUtil;
import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;

class UAPDBConnectionPool implements IDBConnectionPool {

	/**
	 * 最小连接池数
	 */
	private int minNum;

	/**
	 * 最大连接池数
	 */
	private int maxNum;

	/**
	 * 连接许可信号量
	 */
	private ResizableSemaphore phore;
	private UAPDataSource dataSource;

	/**
	 * Holds idle connections only; its capacity is the maxNum given at construction, and reSize
	 * does not change it.
	 */
	private BlockingQueue<DBConnection> connectionQueue;

	/**
	 * Holds every open wrapper, idle or lent, and is guarded by connLock; connectionQueue needs no
	 * lock of its own.
	 */
	private Set<DBConnection> allConn = null;

	private ReadWriteLock connLock = new ReentrantReadWriteLock();
	/**
	 * Idle-time limit that connGC compares with DBConnection.getFreeTime; it is static, so all
	 * pools share it.
	 */
	private static long connTimeOut = 30000;

	UAPDBConnectionPool(int maxCon, int minCon, UAPDataSource dataSource)
			throws SQLException, IllegalArgumentException {
		// Rejects a maxCon of zero or less and a minCon above maxCon; a negative minCon passes and
		// simply opens no connections at start.
		if (maxCon <= 0 || minCon > maxCon)
			throw new IllegalArgumentException("DB Param setting error");
		minNum = minCon;
		maxNum = maxCon;
		this.dataSource = dataSource;
		phore = new ResizableSemaphore(maxNum);
		allConn = new HashSet<DBConnection>(maxNum, 0.75f);
		connectionQueue = new ArrayBlockingQueue<DBConnection>(maxNum);
		// 初始化连接池
		initPool();
	}

	/**
	 * 初始化指定个数的连接
	 */
	private void initPool() throws SQLException {
		// Opens minNum connections up front; a null from the data source aborts construction with
		// SQLException.
		for (int i = 0; i < minNum; i++) {
			DBConnection conn = creatNewPhysicalConnection();
			if (conn == null)
				throw new SQLException("DBConenction error ,can not init DBPool");
			connectionQueue.add(conn);
		}
	}

	/**
	 * 
	 * 创建连接或从连接池中获得一个连接,如果有
	 */
	public DBConnection getConnection() throws SQLException {
		DBConnection conn = null;
		boolean acquireScuccess = false;
		try {
			// Waits up to 50 seconds for a permit; on timeout acquireScuccess stays false, and the
			// method returns null instead of throwing.
			acquireScuccess = phore.tryAcquire(50000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Only an interrupt while waiting reaches this point; it is reported as
			// DBRunTimeException.
			String errMsg = "waiting for connPool,  out time; please try again later";
			DBLogger.error(errMsg, e);
			throw new DBRunTimeException(errMsg);
		}

		if (acquireScuccess) {
			try {
				conn = getConnectionFromPool();
			} finally {
				// Gives the permit back when no connection was obtained, whether
				// getConnectionFromPool returned null or threw, so free permits keep matching the
				// connections not lent.
				if (conn == null) {
					// get conn failed
					phore.release();
				}
			}
		}

		return conn;

	}

	/**
	 * 从连接池获得连接，池中没有可用连接时产生一个新的连接
	 * 
	 * @return
	 * @throws SQLException
	 */
	private DBConnection getConnectionFromPool() throws SQLException {

		DBConnection conn = null;
		boolean needNewConn = false;

		// 优先从连接池中获得连接
		conn = connectionQueue.poll();
		if (conn == null) {
			needNewConn = true;
		} else {
			// A stale or invalid idle connection is closed and the lookup recurses, one call per
			// bad connection, until a good one is found or the queue runs empty.
			if (validateConnForUse(conn) == false) {
				destroyConnectionUnBlockQueue(conn);
				return getConnectionFromPool();
			}
		}

		// 其次产生新的连接
		if (needNewConn) {
			// May be null if the data source gives no physical connection; getConnection then
			// returns null after releasing the permit.
			conn = creatNewPhysicalConnection();
		}

		return conn;
	}

	/**
	 * 检查连接是否可用
	 * 
	 * @param conn
	 * @return
	 */
	private boolean validateConnForUse(DBConnection conn) {
		// NEED_DESTROY connections are dropped without calling validate.
		if (conn.getStatus() == ConnectionStatus.NEED_DESTROY) {
			return false;
		}

		return conn.validate();
	}

	/**
	 * 产生一个新的连接
	 * 
	 * @return
	 * @throws SQLException
	 */
	private DBConnection creatNewPhysicalConnection() throws SQLException {
		// A wrapper is recorded in allConn only if a physical connection was obtained; it is
		// handed to the caller rather than put in the idle queue.
		Connection realConnection = dataSource.creatNewPhysicalConnection();
		if (realConnection == null) {
			return null;
		}
		DBConnection conn = new DBConnection(realConnection, this.dataSource);
		Lock lock = null;
		try {
			lock = connLock.writeLock();
			lock.lock();
			allConn.add(conn);
		} finally {
			if (lock != null)
				lock.unlock();
		}
		return conn;
	}

	/**
	 * Removes the wrapper from allConn under the write lock, then closes the physical connection
	 * even if removal threw. Close errors are logged rather than rethrown, so the result is always
	 * true. Neither the idle queue nor the semaphore is touched.
	 */
	boolean destroyConnectionUnBlockQueue(DBConnection conn) {
		try {
			Lock lock = null;
			try {
				lock = connLock.writeLock();
				lock.lock();
				allConn.remove(conn);
			} finally {
				if (lock != null)
					lock.unlock();
			}
		} finally {
			try {
				conn.getPhysicalConnection().close();
			} catch (SQLException e) {
				DBLogger.error("close connection error", e);
			}
		}
		return true;
	}

	/**
	 * 关闭一个连接：需要废弃的连接被物理关闭，否则放回连接池
	 * 
	 * @param conn
	 * @throws SQLException
	 */
	public boolean closeConnection(DBConnection conn) throws SQLException {
		try {
			// A connection marked NEED_DESTROY while it was lent, for instance by
			// setConnectionDestroy, is closed instead of being requeued.
			if (conn.getStatus() == ConnectionStatus.NEED_DESTROY) {
				destroyConnectionUnBlockQueue(conn);
			} else {
				// The move to FREE goes through the handler for the current status; if that move
				// is refused or fails, or the queue rejects the add, the catch below closes the
				// connection instead.
				conn.changeStates(ConnectionStatus.FREE);
				connectionQueue.add(conn);
			}
		} catch (Throwable t) {
			Logger.error(t);
			destroyConnectionUnBlockQueue(conn);
			return true;
		} finally {
			conn = null;
			// The permit is released on every path, including destroy, so each lent connection
			// should be closed exactly once to keep permits and lent connections matched.
			phore.release();
		}

		return true;
	}

	/**
	 * 遍历所有连接的状态，返回 null
	 * 
	 * @return
	 */

	public List<DBConnection> getAllFreeConnectionState() {
		Lock lock = connLock.readLock();
		lock.lock();
		try {
			for (DBConnection conn : allConn) {
				conn.getStatus();
			}
		} finally {
			lock.unlock();
		}
		return null;
	}

	/**
	 * 设置 DataSource 中的连接状态为废弃状态。 废弃的 Connnection
	 * 再连接返回给连接池之后，将会被从连接池中删除并进行物理关闭 以后的调用将不会重用已经废弃的 Connnection
	 */
	void setConnectionDestroy() {
		Lock lock = null;
		try {
			lock = connLock.writeLock();
			lock.lock();
			// Marks every open connection, idle or lent, under the write lock. Idle ones are
			// dropped by validateConnForUse when next polled, and lent ones by closeConnection
			// when they are returned.
			for (DBConnection conn : allConn) {
				// 设置需要被废弃的标志
				conn.changeStates(ConnectionStatus.NEED_DESTROY);
			}
		} finally {
			if (lock != null)
				lock.unlock();
		}
	}

	void reSize(int newSize) {
		// Shifts the permits by the difference: going from 20 to 30 releases 10 permits, and going
		// from 30 to 20 reduces 10. A reduction can push available permits below zero while
		// connections are lent, and new borrowers then wait until enough are returned.
		int resize = newSize - maxNum;
		maxNum = newSize;
		if (resize == 0)
			return;
		if (resize > 0) {
			phore.release(resize);
		} else {
			resize *= -1;// 变成正数
			phore.reducePermits(resize);
		}

	}

	/**
	 * Overrides reducePermits so that the enclosing pool can call it, since Semaphore keeps it
	 * protected.
	 */
	private static final class ResizableSemaphore extends Semaphore {
		public ResizableSemaphore(int size) {
			super(size);
		}

		@Override
		protected void reducePermits(int reduction) {
			super.reducePermits(reduction);
		}
	}

	int getMinNum() {
		return this.minNum;
	}

	int getMaxNum() {
		return this.maxNum;
	}

	/**
	 * Counts idle and lent connections alike and reads the set without taking the lock.
	 */
	int getCurConnectionSize() {
		return this.allConn.size();
	}

	int getInUseSize() {
		// Derives the lent count from permits: with maxNum 20 and 15 permits available it reports
		// 5. After a shrink from 20 to 10 with 18 connections lent, the available permits are -8,
		// so this reports 18.
		return (this.maxNum - this.phore.availablePermits());
	}

	int getavailablePermits() {
		return this.phore.availablePermits();
	}

	public String getConnectionState() {

		Lock lock = connLock.readLock();
		lock.lock();
		// Builds one block per connection, holding its status and, when present, its current and
		// last execution traces, separated by DSUtil.getBrTag.
		StringBuffer result = new StringBuffer("");
		try {
			for (DBConnection conn : allConn) {
				if (conn != null) {
					result.append("Status:::" + conn.getStatus()
							+ DSUtil.getBrTag());

					ConnectionExeInfo cce = conn.getCurConnectionExeInfo();
					if (cce != null)
						result.append(" curTrace::::  " + cce.getInfo()
								+ DSUtil.getBrTag());

					ConnectionExeInfo lce = conn.getLastConnectionExeInfo();
					if (lce != null)
						result.append(" lastTrace::::  " + lce.getInfo()
								+ DSUtil.getBrTag());

					result.append("___________________________________________________________________________"
							+ DSUtil.getBrTag() + DSUtil
								.getBrTag());
				}

			}
		} finally {
			lock.unlock();
		}
		return result.toString();
	}

	/**
	 * 释放一个信号量许可
	 */
	void releasePhore() {
		// Releases a permit outside closeConnection; it must balance an earlier acquire, or the
		// pool will lend more than maxNum.
		phore.release();

	}

	/**
	 * 连接池 的垃圾回收
	 *释放空闲时间太长的连接
	 */
	void connGC() {
		List<DBConnection> expired = new ArrayList<DBConnection>();
		Lock lock = connLock.readLock();
		try {
			lock.lock();
			// Candidates are gathered only while the pool holds more than minNum connections, and
			// only under the read lock.
			if (allConn.size() > this.minNum)
				for (DBConnection conn : this.allConn) {
					if (conn.getFreeTime() > connTimeOut) {
						expired.add(conn);
					}
				}
		} finally {
			lock.unlock();
		}
		// 销毁需要写锁，读锁释放后再销毁
		for (DBConnection conn : expired) {
			// The size is rechecked for each candidate. With minNum 5, 8 connections and 6 expired
			// idle ones, only 3 are closed, and the pool stops at 5.
			if (allConn.size() > this.minNum) {
				destroyConnectionFromFree(conn);
			}
		}
	}

	private boolean destroyConnectionFromFree(DBConnection conn) {
		// Only a connection still in the idle queue is destroyed, and removing it first keeps a
		// borrower from polling it at the same moment. A connection lent in the meantime is left
		// alone and false is returned. No permit is touched, because idle connections hold none.
		boolean removed = connectionQueue.remove(conn);
		if (removed) {
			try {
				// 设置状态
				conn.setStatus(ConnectionStatus.NEED_DESTROY);
			} finally {
				destroyConnectionUnBlockQueue(conn);
			}
			return true;
		} else {
			return false;
		}
	}

}
