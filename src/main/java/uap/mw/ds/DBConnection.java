package uap.mw.ds;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.Transaction;

import uap.mw.ds.monitor.ConnectionExeInfo;
import uap.mw.trans.UAPTransaction;
import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;
import uap.mw.trans.util.TransUtil;

/**
 * Pooled connection of a UAPDataSource wrapping one physical connection. Statements it creates are
 * monitored through the current ConnectionExeInfo; close() hands it back to the pool unless a UAP
 * transaction holds it.
 */
public class DBConnection implements Connection {
	/**
	 * Shared by all data sources, so the numbers in connIDs are unique in the JVM but not
	 * consecutive within one data source.
	 */
	private static final AtomicLong SEQ = new AtomicLong();

	private final Connection physicalConnection;
	private final UAPDataSource dataSource;
	private final String connID;
	/**
	 * Gives the free time of a connection that has never been used.
	 */
	private final long createTime = System.currentTimeMillis();

	/**
	 * A new connection is FREE; moves go through changeStates.
	 */
	private volatile ConnectionStatus status = ConnectionStatus.FREE;

	/**
	 * Volatile, so a thread reading these without a lock sees the latest value set.
	 */
	private volatile ConnectionExeInfo curRunTimeInfo = null;
	private volatile ConnectionExeInfo lastRunTimeInfo = null;
	private volatile Thread lastUseMeThread = null;

	/**
	 * Statements handed out during the current use, keyed by their number; closed on close().
	 */
	private final Map<Integer, Statement> statementIndex = new ConcurrentHashMap<Integer, Statement>();
	/**
	 * Numbers only grow; past Integer.MAX_VALUE they wrap to negative values, which still serve as
	 * keys.
	 */
	private final AtomicInteger statementNum = new AtomicInteger();

	/**
	 * Pooled prepared statements by SQL text; they stay open across uses of this connection.
	 */
	private final Map<String, UAPPreparedStatement> psCache = new ConcurrentHashMap<String, UAPPreparedStatement>();

	public DBConnection(Connection physicalConnection, UAPDataSource dataSource) {
		this.physicalConnection = physicalConnection;
		this.dataSource = dataSource;
		// Example: the seventh connection made in the JVM, from data source "ds1", is "ds1#7".
		this.connID = dataSource.getDataSourceName() + "#" + SEQ.incrementAndGet();
	}

	public ConnectionStatus getStatus() {
		return status;
	}

	/**
	 * Sets the status without any check; changeStates is the checked move.
	 */
	public void setStatus(ConnectionStatus status) {
		this.status = status;
	}

	/**
	 * Moves to the given status through the handler of the current one, which throws on an illegal
	 * move. Marking an already condemned connection again does nothing.
	 */
	public void changeStates(ConnectionStatus newStatus) {
		if (status == ConnectionStatus.NEED_DESTROY
				&& newStatus == ConnectionStatus.NEED_DESTROY) {
			return;
		}
		// The handler is picked by the current status, so which moves are allowed depends on where
		// the connection is now.
		StatusHandlerFactory.getStatusHandler(status, this).changeStatus(newStatus);
	}

	/**
	 * True while the physical connection is open.
	 */
	public boolean validate() {
		try {
			// isClosed does not query the database; it only reports a close or a fault the driver
			// has noticed.
			return !physicalConnection.isClosed();
		} catch (SQLException e) {
			// A driver error counts as invalid.
			DBLogger.error("validate connection error", e);
			return false;
		}
	}

	public Connection getPhysicalConnection() {
		return physicalConnection;
	}

	public ConnectionExeInfo getCurConnectionExeInfo() {
		return curRunTimeInfo;
	}

	public ConnectionExeInfo getLastConnectionExeInfo() {
		return lastRunTimeInfo;
	}

	/**
	 * Text of the current use (thread, transaction, SQL history), or an empty string before the
	 * first use.
	 */
	public String getCurConnectionExeInfoInfo() {
		// Read once into a local, so a concurrent set cannot make it null between the check and
		// the use.
		ConnectionExeInfo info = curRunTimeInfo;
		return info == null ? "" : info.getInfo();
	}

	public void setCurRunTimeInfo(ConnectionExeInfo info) {
		// Every info given to this connection is stamped with its ID; null clears the current use.
		if (info != null) {
			info.setConnID(connID);
		}
		this.curRunTimeInfo = info;
	}

	public void setLastRunTimeInfo(ConnectionExeInfo info) {
		this.lastRunTimeInfo = info;
	}

	public void setLastUseMeThread(Thread thread) {
		this.lastUseMeThread = thread;
	}

	/**
	 * Milliseconds this connection has waited in the pool; 0 unless it is FREE. A connection
	 * never used counts from its creation.
	 */
	public long getFreeTime() {
		if (status != ConnectionStatus.FREE) {
			// A connection in any status other than FREE reports 0.
			return 0;
		}
		ConnectionExeInfo info = curRunTimeInfo;
		if (info == null) {
			return System.currentTimeMillis() - createTime;
		}
		// After the first use, the info of the current use gives the time.
		return info.getFreeTime();
	}

	/**
	 * Called by a closing UAPPreparedStatement with the number it was handed out under.
	 */
	public void removeStatementFromIndex(Integer num) {
		// null is ignored, because ConcurrentHashMap refuses null keys.
		if (num != null) {
			statementIndex.remove(num);
		}
	}

	private Integer addStatementToIndex(Statement stmt) {
		Integer num = Integer.valueOf(statementNum.incrementAndGet());
		statementIndex.put(num, stmt);
		return num;
	}

	/**
	 * Closes the statements the user left open; pooled prepared statements stay open in the cache.
	 */
	private void closeStatements() {
		// The values are copied before closing, because each close may call
		// removeStatementFromIndex on this map.
		List<Statement> open = new ArrayList<Statement>(statementIndex.values());
		// Cleared first, so the next use starts with no numbers left from this one.
		statementIndex.clear();
		for (Statement stmt : open) {
			try {
				stmt.close();
			} catch (SQLException e) {
				// A failing close is logged, and the remaining statements are still closed.
				DBLogger.error("close statement error", e);
			}
		}
	}

	/**
	 * True while the current UAP transaction keeps this connection for its data source.
	 */
	private boolean heldByCurTransaction() {
		Transaction trans = TransUtil.getCurTransactionInfo();
		if (trans instanceof UAPTransaction) {
			// Compared by identity: only this very object counts as held under its data source
			// name.
			return ((UAPTransaction) trans).getConnectionMap().get(
					dataSource.getDataSourceName()) == this;
		}
		// No transaction, or one of another kind, holds nothing.
		return false;
	}

	/**
	 * Outside a transaction closes the open statements and hands the connection back to the pool.
	 * A connection held by the current transaction, or suspended with an outer one, stays as it
	 * is; a connection already back in the pool is left alone.
	 */
	public void close() throws SQLException {
		// Checked first, so inside its transaction close also leaves the statements open.
		if (heldByCurTransaction()) {
			return;
		}
		// A second close, or the close of a suspended connection, returns here before any
		// statement is touched.
		if (status == ConnectionStatus.FREE || status == ConnectionStatus.INUSE_SUSPEND) {
			return;
		}
		// Statements are closed before the connection goes back, so the next user finds none of
		// them open.
		closeStatements();
		dataSource.closeConnection(this);
	}

	/**
	 * True once handed back to the pool or when the physical connection is closed.
	 */
	public boolean isClosed() throws SQLException {
		// A FREE connection reports closed even though its physical connection is open.
		return status == ConnectionStatus.FREE || physicalConnection.isClosed();
	}

	private Statement track(Statement real) {
		// The statement records into the info of the current use, taken when the statement is
		// created.
		UAPStatement stmt = new UAPStatement(real, getCurConnectionExeInfo());
		addStatementToIndex(stmt);
		return stmt;
	}

	public Statement createStatement() throws SQLException {
		return track(physicalConnection.createStatement());
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return track(physicalConnection.createStatement(resultSetType, resultSetConcurrency));
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return track(physicalConnection.createStatement(resultSetType, resultSetConcurrency,
				resultSetHoldability));
	}

	/**
	 * Hands out the cached statement for this SQL when it is idle; otherwise prepares a new one,
	 * which is cached while the cache is below the data source's prepared statement cache size.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		ConnectionExeInfo info = getCurConnectionExeInfo();
		// Needs a current use: curRunTimeInfo must be set before any statement is prepared.
		info.preSQL(sql);
		UAPPreparedStatement ps = psCache.get(sql);
		// A cached statement whose driver statement is closed is dropped and prepared again.
		if (ps != null && ps.getRealStatement().isClosed()) {
			psCache.remove(sql);
			ps = null;
		}
		// An idle cached statement is reused, with the current info and a new number.
		if (ps != null && !ps.isInUse()) {
			ps.runTimeInfo = info;
			ps.num = addStatementToIndex(ps);
		} else {
			// A new statement for SQL whose cached one is in use is never pooled, so the cache
			// keeps one statement per SQL text. Example: with a cache size of 2 and two texts
			// cached, a third text is prepared unpooled.
			boolean pooled = ps == null
					&& psCache.size() < dataSource.getPreparedStatementCacheSize();
			ps = new UAPPreparedStatement(this, physicalConnection.prepareStatement(sql),
					info, pooled, 0);
			ps.num = addStatementToIndex(ps);
			if (pooled) {
				psCache.put(sql, ps);
			}
		}
		// Marked in use on every path, so a second prepare of the same SQL before close gets its
		// own statement.
		ps.setInUse(true);
		return ps;
	}

	private PreparedStatement wrap(PreparedStatement real) {
		// Statements with extra options are never pooled; each prepare makes a new driver
		// statement.
		UAPPreparedStatement ps = new UAPPreparedStatement(this, real,
				getCurConnectionExeInfo(), false, 0);
		ps.num = addStatementToIndex(ps);
		ps.setInUse(true);
		return ps;
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		getCurConnectionExeInfo().preSQL(sql);
		return wrap(physicalConnection.prepareStatement(sql, resultSetType,
				resultSetConcurrency));
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		getCurConnectionExeInfo().preSQL(sql);
		return wrap(physicalConnection.prepareStatement(sql, resultSetType,
				resultSetConcurrency, resultSetHoldability));
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		getCurConnectionExeInfo().preSQL(sql);
		return wrap(physicalConnection.prepareStatement(sql, autoGeneratedKeys));
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		getCurConnectionExeInfo().preSQL(sql);
		return wrap(physicalConnection.prepareStatement(sql, columnIndexes));
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		getCurConnectionExeInfo().preSQL(sql);
		return wrap(physicalConnection.prepareStatement(sql, columnNames));
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		// Callable statements are the driver's own: not wrapped, not tracked and not closed by
		// close().
		return physicalConnection.prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		return physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return physicalConnection.prepareCall(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
	}

	public String nativeSQL(String sql) throws SQLException {
		return physicalConnection.nativeSQL(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		physicalConnection.setAutoCommit(autoCommit);
	}

	public boolean getAutoCommit() throws SQLException {
		return physicalConnection.getAutoCommit();
	}

	public void commit() throws SQLException {
		// Passes straight to the physical connection, also while a UAP transaction holds it.
		physicalConnection.commit();
	}

	public void rollback() throws SQLException {
		physicalConnection.rollback();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return physicalConnection.getMetaData();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		physicalConnection.setReadOnly(readOnly);
	}

	public boolean isReadOnly() throws SQLException {
		return physicalConnection.isReadOnly();
	}

	public void setCatalog(String catalog) throws SQLException {
		physicalConnection.setCatalog(catalog);
	}

	public String getCatalog() throws SQLException {
		return physicalConnection.getCatalog();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		physicalConnection.setTransactionIsolation(level);
	}

	public int getTransactionIsolation() throws SQLException {
		return physicalConnection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		return physicalConnection.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		physicalConnection.clearWarnings();
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return physicalConnection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		physicalConnection.setTypeMap(map);
	}

	public void setHoldability(int holdability) throws SQLException {
		physicalConnection.setHoldability(holdability);
	}

	public int getHoldability() throws SQLException {
		return physicalConnection.getHoldability();
	}

	public Savepoint setSavepoint() throws SQLException {
		return physicalConnection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return physicalConnection.setSavepoint(name);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		physicalConnection.rollback(savepoint);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		physicalConnection.releaseSavepoint(savepoint);
	}

	public Clob createClob() throws SQLException {
		return physicalConnection.createClob();
	}

	public Blob createBlob() throws SQLException {
		return physicalConnection.createBlob();
	}

	public NClob createNClob() throws SQLException {
		return physicalConnection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return physicalConnection.createSQLXML();
	}

	public boolean isValid(int timeout) throws SQLException {
		return physicalConnection.isValid(timeout);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		physicalConnection.setClientInfo(name, value);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		physicalConnection.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return physicalConnection.getClientInfo(name);
	}

	public Properties getClientInfo() throws SQLException {
		return physicalConnection.getClientInfo();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return physicalConnection.createArrayOf(typeName, elements);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return physicalConnection.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException {
		physicalConnection.setSchema(schema);
	}

	public String getSchema() throws SQLException {
		return physicalConnection.getSchema();
	}

	public void abort(Executor executor) throws SQLException {
		physicalConnection.abort(executor);
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		physicalConnection.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException {
		return physicalConnection.getNetworkTimeout();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// For its own interfaces, such as Connection, this wrapper is returned rather than the
		// physical connection; other types come from the driver.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		return physicalConnection.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || physicalConnection.isWrapperFor(iface);
	}

	@Override
	public String toString() {
		return "DBConnection[" + connID + "," + status + "]";
	}
}
