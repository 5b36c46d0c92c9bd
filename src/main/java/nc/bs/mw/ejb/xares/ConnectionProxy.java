/*
 * Wraps one java.sql.Connection, held in dummy, and forwards most JDBC calls to it, calling
 * MwTookit.setThreadState with a marker string before and after many of them. The beManByXA flag
 * splits transaction control: while it is set, the public commit and rollback throw SQLException,
 * and the protected commitDummy and rollbackDummy become the way to end work on the wrapped
 * connection. Those two then clear the last-use thread of the attached IerpConnection. close only
 * marks the proxy closed, and closes the owning IerpXAConnection only when that holder reports
 * isClosedbyConnection; the wrapped connection itself is closed only by closeDummy. Each proxy
 * takes a sequence number from a static AtomicInteger, which toString shows.
 */
package nc.bs.mw.ejb.xares;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.sql.IerpConnection;

/**
 * 这个类用来代理一个Connection。
 * 由XA管理事务时，不允许直接提交或回滚。
 */
public class ConnectionProxy implements java.sql.Connection {
	/**
	 * 数据库连接。这种连接是最初的连接
	 */
	protected java.sql.Connection dummy = null;

	/**
	 * 连接状态。初始是打开的, close 后为关闭
	 */
	private boolean closed = false;

	/**
	 * 是否由XA来管理事务
	 */
	public boolean beManByXA;

	/**
	 * 连接代理的XA连接持有者
	 */
	private IerpXAConnection m_IerpXAConnection;

	/**
	 * IerpConnection whose last-use thread is cleared after commitDummy or rollbackDummy; it may
	 * stay null, in which case that reset is skipped.
	 */
	private IerpConnection connection;

	/**
	 * ConnectionProxy 构造子。
	 */
	public ConnectionProxy(final java.sql.Connection conn) throws SQLException {
		super();
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy");
		// Stored without a null check; forwarding methods dereference dummy directly, and only
		// commit, rollback, their Dummy variants and closeDummy test it for null first.
		dummy = conn;
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy Over");
	}

	@Override
	public void clearWarnings() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.clearWarnings");
		this.dummy.clearWarnings();
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.clearWarnings Over");
	}

	@Override
	public void close() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.close");
		// The flag is set before the holder is consulted, so isClosed reports true even if closing
		// the holder throws.
		this.closed = true;
		// Closing goes to the XA holder only when it says closes come through the connection;
		// otherwise dummy stays open. setIerpXAConnection must have been called first, or this
		// line throws NullPointerException.
		if (this.getIerpXAConnection().isClosedbyConnection()) {
			this.getIerpXAConnection().close();
		}
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.close Over");
	}

	public void closeDummy() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.closeDummy");
		if (this.dummy != null) {
			this.dummy.close();
			// Nulling dummy makes a second closeDummy do nothing. Afterwards commit and rollback
			// take their throwing branch even when beManByXA is false.
			this.dummy = null;
		}
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.closeDummy Over");
	}

	@Override
	public void commit() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.commit");
		// A direct commit is allowed only for an unmanaged proxy that still holds a connection.
		// With beManByXA true or dummy null it throws, and the closing marker is never set.
		if (!this.beManByXA && (this.dummy != null)) {
			this.dummy.commit();
			MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.commit Over");
			return;
		} else {
			throw new SQLException("can't commit the managed Connection");
		}
	}

	public IerpConnection getIerpConnection() {
		return this.connection;
	}

	public void setIerpConnection(final IerpConnection con) {
		this.connection = con;
	}

	/**
	 * Commits the wrapped connection whatever beManByXA says, so protected code in this package or
	 * a subclass can end the XA-managed work; a null dummy commits nothing.
	 */
	protected void commitDummy() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.commitDummy");
		try {
			if (this.dummy != null) {
				this.dummy.commit();
			}
		} catch (final SQLException se) {
			throw se;
		} finally {
			// The finally block clears the IerpConnection's last-use thread whether the commit
			// succeeded or threw. The closing marker below runs only on success.
			this.resetIerpConnection(this.getIerpConnection());
		}
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.commitDummy Over");
	}

	@Override
	public Statement createStatement() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.createStatement");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.createStatement Over");
		return this.dummy.createStatement();
	}

	@Override
	public Statement createStatement(final int resultSetType, final int resultSetConcurrency) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.createStatement");

		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.createStatement Over");
		return this.dummy.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getAutoCommit");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getAutoCommit Over");
		return this.dummy.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getCatalog");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getCatalog Over");
		return this.dummy.getCatalog();
	}

	/**
	 * 取得 ierpXAConnection 特性值。
	 * 
	 * @return IerpXAConnection
	 * @see #setIerpXAConnection
	 */
	public IerpXAConnection getIerpXAConnection() {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getIerpXAConnection");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getIerpXAConnection Over");
		return this.m_IerpXAConnection;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getMetaData");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getMetaData Over");
		return this.dummy.getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getTransactionIsolation");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getTransactionIsolation Over");
		return this.dummy.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getTypeMap");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getTypeMap Over");
		return null;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getWarnings");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.getWarnings Over");
		return this.dummy.getWarnings();
	}

	/**
	 * 取得 beManByXA 特性值。
	 * 
	 * @return boolean
	 * @see #setBeManByXA
	 */
	public boolean isBeManByXA() {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.isBeManByXA");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.isBeManByXA Over");
		return this.beManByXA;
	}

	@Override
	public boolean isClosed() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.isClosed");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.isClosed Over");
		// Reports only the flag set by close; the wrapped connection is not asked and may still be
		// open.
		return this.closed;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.isReadOnly");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.isReadOnly Over");
		return this.dummy.isReadOnly();
	}

	@Override
	public String nativeSQL(final String sql) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.nativeSQL");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.nativeSQL Over");
		return this.dummy.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(final String sql) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareCall");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareCall Over");
		return this.dummy.prepareCall(sql);
	}

	/**
	 * 不支持此形式，总是返回null。
	 */
	@Override
	public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency)
			throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareCall");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareCall Over");
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(final String sql) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareStatement");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareStatement Over");
		return this.dummy.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency)
			throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareStatement");
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.prepareStatement Over");
		return this.dummy.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public void rollback() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.rollback");
		// Same guard as commit: the call reaches the wrapped connection only when beManByXA is
		// false and dummy is set; otherwise it throws.
		if (!this.beManByXA && (this.dummy != null)) {
			this.dummy.rollback();
			MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.rollback Over");
			return;
		} else {
			throw new SQLException("can't rollback the managed Connection");
		}
	}

	/**
	 * Follows commitDummy: it rolls back regardless of beManByXA, lets any SQLException propagate,
	 * and always resets the IerpConnection in finally.
	 */
	protected void rollbackDummy() throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.rollbackDummy");

		try {
			if (this.dummy != null) {
				this.dummy.rollback();
			}
		} finally {
			this.resetIerpConnection(this.getIerpConnection());
		}

		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.rollbackDummy Over");
	}

	@Override
	public void setAutoCommit(final boolean autoCommit) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setAutoCommit");
		// Not guarded by beManByXA, so auto-commit can be switched on the wrapped connection even
		// while it is XA-managed.
		this.dummy.setAutoCommit(autoCommit);
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setAutoCommit Over");
		return;
	}

	/**
	 * 设置 beManByXA 特性值。
	 * 
	 * @param newBeManByXA
	 *            boolean
	 * @see #isBeManByXA
	 */
	public void setBeManByXA(final boolean newBeManByXA) {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setBeManByXA");
		this.beManByXA = newBeManByXA;
	}

	@Override
	public void setCatalog(final String catalog) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setCatalog");
		this.dummy.setCatalog(catalog);
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setCatalog Over");
		return;
	}

	/**
	 * 设置 ierpXAConnection 特性值。
	 * 
	 * @param newIerpXAConnection
	 *            IerpXAConnection
	 * @see #getIerpXAConnection
	 */
	public void setIerpXAConnection(final IerpXAConnection newIerpXAConnection) {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setIerpXAConnection");
		this.m_IerpXAConnection = newIerpXAConnection;
	}

	@Override
	public void setReadOnly(final boolean readOnly) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setReadOnly");
		this.dummy.setReadOnly(readOnly);
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setReadOnly Over");
		return;
	}

	@Override
	public void setTransactionIsolation(final int level) throws SQLException {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setTransactionIsolation");
		this.dummy.setTransactionIsolation(level);
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.setTransactionIsolation Over");
		return;
	}

	@Override
	public String toString() {
		// For example, a proxy whose counter value is 5 prints ConnectionProxy_5 once closeDummy
		// has run, and ConnectionProxy_5 followed by the wrapped connection's own toString in
		// parentheses while dummy is set.
		final String str = "ConnectionProxy_" + this.nConnectionProxy;
		return (this.dummy == null) ? str : str + "(" + this.dummy + ")";
	}

	/**
	 * ConnectionProxy对象的流水号。
	 */
	public int nConnectionProxy = ConnectionProxy.nConnectionProxyCounter.getAndIncrement();

	/**
	 * ConnectionProxy对象的计数器。
	 */
	private static final AtomicInteger nConnectionProxyCounter = new AtomicInteger();

	/**
	 * 返回被代理的数据库连接。
	 * 
	 * @return
	 */
	public java.sql.Connection getPhConnection() {
		// Hands out the raw connection, on which commit and rollback skip the beManByXA guard;
		// returns null after closeDummy.
		return this.dummy;
	}

	/**
	 * 清除连接上记录的最后使用线程。
	 */
	private void resetIerpConnection(final IerpConnection ic) {
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.resetIerpConnection");
		// A null IerpConnection is tolerated because setIerpConnection may never have been called.
		if (ic != null) {
			ic.setLastUseMeThread(null);
		}
		MwTookit.setThreadState("nc.bs.mw.ejb.xares.ConnectionProxy.resetIerpConnection Over");
	}

	@Override
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		// unwrap and isWrapperFor are answered by the wrapped connection, so they describe the
		// driver's connection rather than ConnectionProxy itself.
		return this.dummy.unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		return this.dummy.isWrapperFor(iface);
	}

	@Override
	public void setTypeMap(final Map<String, Class<?>> map) throws SQLException {
		this.dummy.setTypeMap(map);
	}

	@Override
	public void setHoldability(final int holdability) throws SQLException {
		this.dummy.setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return this.dummy.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// The savepoint calls, including rollback(Savepoint) below, are forwarded without the
		// beManByXA check that guards the plain rollback.
		return this.dummy.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(final String name) throws SQLException {
		return this.dummy.setSavepoint(name);
	}

	@Override
	public void rollback(final Savepoint savepoint) throws SQLException {
		this.dummy.rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(final Savepoint savepoint) throws SQLException {
		this.dummy.releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
			throws SQLException {
		return this.dummy.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency,
			final int resultSetHoldability) throws SQLException {
		return this.dummy.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability)
			throws SQLException {
		return this.dummy.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException {
		return this.dummy.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException {
		return this.dummy.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException {
		return this.dummy.prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return this.dummy.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return this.dummy.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return this.dummy.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return this.dummy.createSQLXML();
	}

	@Override
	public boolean isValid(final int timeout) throws SQLException {
		return this.dummy.isValid(timeout);
	}

	@Override
	public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
		this.dummy.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(final Properties properties) throws SQLClientInfoException {
		this.dummy.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(final String name) throws SQLException {
		return this.dummy.getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return this.dummy.getClientInfo();
	}

	@Override
	public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException {
		return this.dummy.createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException {
		return this.dummy.createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(final String schema) throws SQLException {

	}

	@Override
	public String getSchema() throws SQLException {
		return null;
	}

	@Override
	public void abort(final Executor executor) throws SQLException {

	}

	@Override
	public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {

	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return 0;
	}

}
