package uap.mw.ds;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.transaction.Transaction;

import nc.bs.mw.pm.EJBDataSource;
import nc.bs.mw.pm.JdbcProperty;
import nc.middleware.tran.NCDataSource;

import uap.mw.trans.UAPTransaction;
import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;
import uap.mw.trans.util.TransUtil;

/**
 * Pooled data source of the UAP middleware. Inside a UAP transaction every getConnection gives
 * the transaction's one connection for this data source; outside, a connection from the pool.
 */
public class UAPDataSource implements DataSource, NCDataSource {
	private EJBDataSource dsDef;
	private UAPDBConnectionPool connPool;
	private Properties connProps;

	/**
	 * How many times getConnection asks the pool before giving up.
	 */
	private volatile int maxTryNum = 3;

	/**
	 * Prepared statements each connection keeps open for reuse.
	 */
	private volatile int preparedStatementCacheSize = 20;

	private PrintWriter logWriter;
	private int loginTimeout;

	/**
	 * Loads the driver and builds the pool, which opens the minimum number of connections.
	 */
	public void init(EJBDataSource eds) throws Exception {
		this.dsDef = eds;
		String driver = eds.getDriverClassName();
		if (driver != null && driver.length() > 0) {
			// Loading the class lets the driver register itself with DriverManager; a blank or
			// missing name skips this.
			Class.forName(driver);
		}
		Properties props = new Properties();
		JdbcProperty[] jdbcProps = eds.getJdbcProperties();
		if (jdbcProps != null) {
			for (JdbcProperty prop : jdbcProps) {
				// A property named twice keeps the value given last.
				props.setProperty(prop.getPropertyName(), prop.getPropertyValue());
			}
		}
		// User and password are set after the JDBC properties, so they replace any "user" or
		// "password" given there.
		if (eds.getUser() != null) {
			props.setProperty("user", eds.getUser());
		}
		if (eds.getPassword() != null) {
			props.setProperty("password", eds.getPassword());
		}
		// Must be set before the pool is built, since the pool gets this data source and opens its
		// minimum connections through creatNewPhysicalConnection.
		this.connProps = props;
		this.connPool = new UAPDBConnectionPool(eds.getMaxCon(), eds.getMinCon(), this);
	}

	/**
	 * Opens a new physical connection to the configured database.
	 */
	Connection creatNewPhysicalConnection() throws SQLException {
		// Every call opens a separate physical connection; reuse happens only in the pool.
		return DriverManager.getConnection(dsDef.getDatabaseUrl(), connProps);
	}

	/**
	 * Inside a UAP transaction returns the connection the transaction holds for this data source,
	 * taking one from the pool with auto-commit off on first use; outside, a pooled connection.
	 */
	public Connection getConnection() throws SQLException {
		Transaction trans = TransUtil.getCurTransactionInfo();
		// A transaction already completing (afterCompletion callbacks) takes no more connections.
		if (trans instanceof UAPTransaction && ((UAPTransaction) trans).isOpen()) {
			Map<String, DBConnection> connMap = ((UAPTransaction) trans).getConnectionMap();
			// Keyed by data source name, so a transaction holds at most one connection per name.
			DBConnection conn = connMap.get(getDataSourceName());
			if (conn == null) {
				conn = getPooledConnection();
				try {
					// With auto-commit off, the statements stay uncommitted until UAPTransaction
					// commits or rolls back the connection.
					conn.setAutoCommit(false);
				} catch (SQLException e) {
					// The connection is not in the map yet, so it goes back to the pool here or
					// nothing would return it.
					closeConnection(conn);
					throw e;
				}
				// Put only after auto-commit is off, so the map never holds a connection that
				// commits each statement itself.
				connMap.put(getDataSourceName(), conn);
			}
			return conn;
		}
		// Outside a transaction, or once it is completing, each call takes a separate pooled
		// connection.
		return getPooledConnection();
	}

	/**
	 * User and password are those of the configuration; the arguments are not used.
	 */
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	/**
	 * Asks the pool up to maxTryNum times and marks the connection in use.
	 */
	private DBConnection getPooledConnection() throws SQLException {
		DBConnection conn = null;
		// A maxTryNum of 0 or less still gives one try; with 3, the pool is asked at most 3 times.
		int tryNum = Math.max(1, maxTryNum);
		// A null from the pool counts as a failed try; the loop stops at the first connection.
		for (int i = 0; i < tryNum && conn == null; i++) {
			conn = connPool.getConnection();
		}
		if (conn == null) {
			throw new SQLException("no connection available in data source "
					+ getDataSourceName() + " after " + tryNum + " tries");
		}
		// Marked INUSE only once a connection was actually obtained.
		conn.changeStates(ConnectionStatus.INUSE);
		return conn;
	}

	/**
	 * Hands a connection back to the pool, which closes it if it is marked for destruction.
	 */
	void closeConnection(DBConnection conn) throws SQLException {
		connPool.closeConnection(conn);
	}

	/**
	 * Runs the check SQL on a pooled connection. When it fails, every connection (desAll) or the
	 * checked one is marked for destruction, so the pool closes it and opens a new one.
	 */
	public void checkConn(boolean desAll, String preSql) {
		// Blank check SQL: nothing is checked and no connection is taken.
		if (preSql == null || preSql.trim().length() == 0) {
			return;
		}
		DBConnection conn = null;
		try {
			// Taken straight from the pool, never from the current transaction's map, so the check
			// does not run inside a transaction.
			conn = getPooledConnection();
		} catch (SQLException e) {
			DBLogger.error("check ds: no connection for " + getDataSourceName(), e);
			return;
		}
		Statement stmt = null;
		try {
			stmt = conn.getPhysicalConnection().createStatement();
			stmt.execute(preSql);
		} catch (SQLException e) {
			DBLogger.error("check ds error::" + getDataSourceName() + " sql:" + preSql, e);
			if (desAll) {
				connPool.setConnectionDestroy();
			} else {
				conn.changeStates(ConnectionStatus.NEED_DESTROY);
			}
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					DBLogger.error("close check statement error", e);
				}
			}
			try {
				// In finally so the checked connection always goes back, and one marked
				// NEED_DESTROY is closed there.
				closeConnection(conn);
			} catch (SQLException e) {
				DBLogger.error("return checked connection error", e);
			}
		}
	}

	/**
	 * Closes connections idle longer than the pool's limit, keeping the minimum.
	 */
	public void connGC() {
		connPool.connGC();
	}

	public void updatePoolSize(int newSize) {
		connPool.reSize(newSize);
	}

	public int getFreeConnection() {
		// The two sizes are read separately and can disagree for a moment; the result is clamped
		// to 0.
		return Math.max(0, connPool.getCurConnectionSize() - connPool.getInUseSize());
	}

	public int getMaxConnection() {
		return connPool.getMaxNum();
	}

	public int getMinConnection() {
		return connPool.getMinNum();
	}

	public int getInUsedConnection() {
		return connPool.getInUseSize();
	}

	/**
	 * Changes how many connections can be borrowed at once.
	 */
	public void setMaxConnection(int num) {
		connPool.reSize(num);
	}

	public String printConnectionState() {
		return connPool.getConnectionState();
	}

	public int getPoolConnPermit() {
		return connPool.getavailablePermits();
	}

	public int getPreparedStatementCacheSize() {
		return preparedStatementCacheSize;
	}

	public void setPreparedStatementCacheSize(int size) {
		this.preparedStatementCacheSize = size;
	}

	public String getDataSourceName() {
		return dsDef.getDataSourceName();
	}

	public String getDataSourceType() {
		return dsDef.getDatabaseType();
	}

	public String getDataSourceURL() {
		return dsDef.getDatabaseUrl();
	}

	public int getMaxTryNum() {
		return maxTryNum;
	}

	public void setMaxTryNum(int maxTryNum) {
		this.maxTryNum = maxTryNum;
	}

	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("not a wrapper for " + iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
