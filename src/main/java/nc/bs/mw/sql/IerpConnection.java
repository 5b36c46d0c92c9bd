/*
 * Wraps a physical JDBC connection for a connection pool, forwarding most Connection calls to
 * m_connection while keeping pool bookkeeping on the side: the closed and in-use flags, the thread
 * that last borrowed it (with a captured stack trace and timestamp), its creation time, and an
 * activity timestamp that statement-creating calls refresh. close takes one of two paths: in XA
 * mode it delists the XA resource from the transaction manager's current transaction, and
 * otherwise it commits pending work and marks the wrapper free. validate forces READ COMMITTED
 * isolation and then asks ValidateTool whether the connection is usable, and throwOffMe removes
 * the wrapper from its data source and closes every layer. setTransactionManager must run before
 * an XA close, and setDataSource must run before throwOffMe.
 */
package nc.bs.mw.sql;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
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
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import nc.bs.logging.Logger;
import nc.bs.mw.ejb.xares.ConnectionProxy;
import nc.bs.mw.ejb.xares.IerpXAConnection;
import nc.bs.mw.ejbsql.IerpXADataSource;
import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.tran.IerpTransaction;
import nc.bs.mw.tran.IerpTransactionManager;

public class IerpConnection implements java.sql.Connection {
    /**
     * Shared logger; closeSafely reports close failures through it, and validate reports unusable
     * connections through it.
     */
    private static nc.bs.logging.Log log = nc.bs.logging.Log
	    .getInstance(IerpConnection.class);
    
    /**
     * The delegate for nearly every JDBC method here, so it must be set by a constructor or
     * setConnction before any of them is called; throwOffMe closes it.
     */
    private Connection m_connection;
    private javax.sql.XAConnection m_xaconnection;

    /**
     * Starts true; the non-XA branch of close sets it false, and isActivity only reports idle
     * timeouts for wrappers still marked in use.
     */
    private boolean m_bConInuse = true;

    /**
     * Selects the branch taken by close, commit and validate.
     */
    private boolean m_bUseXa = false;

    /**
     * Delisted from the current transaction on XA close, but only when it is non-null.
     */
    private javax.transaction.xa.XAResource m_xaResource;

    /**
     * Holds a fresh Exception while a borrowing thread is recorded and null once it is cleared, so
     * its stack shows where the connection was handed out.
     */
    public java.lang.Exception trace;

    private IerpTransactionManager m_ierpTransactionManager;

    /**
     * -1 means the database product has not been detected yet; getDbType fills this in once and
     * reuses it afterwards.
     */
    private int dbType = -1;
    /**
     * Only this flag backs isClosed; close sets it before doing anything else, so a later
     * closeSafely returns at once even if close threw part way.
     */
    private boolean beClosed = false;

    public Thread m_LastUseMeThread;

    /**
     * Written only by validate; a false value means the last check failed.
     */
    private boolean m_useAble = true;

    private IerpXADataSource m_DataSource;

    /**
     * When this is set, closeSafely closes it instead of calling close on this wrapper.
     */
    private Connection m_UFConnection;

    /**
     * Captured from the transaction manager's current transaction in setTransactionManager and
     * cleared by resetTransactionManager.
     */
    private IerpTransaction m_BelongsToTransactoin;

    /**
     * -1 means activity is not being tracked, and isActivity treats that as active. Delegating
     * calls set it to the current time, and close, closeSafely and commit set it back to -1.
     */
    private long activeTime = -1;

    /**
     * Leaves m_connection null, so setConnction has to be called before any delegating method.
     * Unlike the other constructors, this one also starts the activity clock.
     */
    public IerpConnection() {
        lBirthTime = System.currentTimeMillis();
        
        activeTime = System.currentTimeMillis();//创建时，初始化一次活动时间
    }

    public void clearWarnings() throws java.sql.SQLException {
        MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.clearWarnings");
        updateActivetime();
	m_connection.clearWarnings();
    }

    /**
     * The wrapper is marked closed first, so even if the delist or commit below throws, isClosed
     * already reports true and activeTime keeps its old value.
     */
    public void close() throws java.sql.SQLException {
        setClosed(true);
        if (m_bUseXa) {

                // In XA mode nothing is committed here, and the in-use flag and borrowing thread
                // are left as they are. The manager must be non-null whenever a resource is set,
                // because its current transaction is dereferenced directly.
                if (m_xaResource != null)
                    try{
						m_ierpTransactionManager.getTransaction().delistResource(m_xaResource,
								javax.transaction.xa.XAResource.TMSUCCESS);
					}catch (javax.transaction.SystemException e) {
						// The transaction manager's SystemException is rethrown as an SQLException
						// so that close keeps the JDBC signature.
						throw new SQLException(e);
					}

        } else {
            // The connection is taken out of auto-commit by the four-argument constructor, so any
            // open work is committed here before the wrapper is released.
            if (!m_connection.getAutoCommit())
                m_connection.commit();
            m_bConInuse = false;

                // Passing null also clears the trace, the stored stack string and the borrow
                // timestamp.
                setLastUseMeThread(null);
        }
        activeTime = -1;
    }

    /**
     * Does nothing if the wrapper is already marked closed. Otherwise it closes the outer
     * connection if one is set, or this wrapper if not, and logs any Throwable instead of
     * propagating it. activeTime is reset to -1 whether or not the close succeeded.
     */
    public void closeSafely() {
        if(isClosed())
            return;
        try {

                if(m_UFConnection!=null)
                    m_UFConnection.close();
                else
                    close();

        } catch (Throwable sqle) {
        	log.error("connection close excpeiton",sqle);
        }
        activeTime = -1;
    }

    public void commit() throws java.sql.SQLException {

            Logger.error("commit connection");
        // In XA mode the physical connection is not committed by this call; activeTime is still
        // reset to -1 either way.
        if(!isUseXa())
            m_connection.commit();
        activeTime = -1;
    }



    /**
     * Every statement factory refreshes activeTime, and that timestamp is what isActivity measures
     * idle time from.
     */
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        updateActivetime();
        return m_connection.createStatement();

    }

    /**
     * Both thread-state markers are set before the driver is called, so the final marker is
     * already in place even if createStatement throws.
     */
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
	    throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.createStatement");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.createStatement Over");
        updateActivetime();

	return m_connection.createStatement(resultSetType, resultSetConcurrency);
    }

    public boolean getAutoCommit() throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getAutoCommit");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getAutoCommit Over");
	return m_connection.getAutoCommit();
    }

    /**
     * Holds whatever transaction the manager reported when setTransactionManager was last called,
     * or null after resetTransactionManager.
     */
    public IerpTransaction getBelongsToTransactoin() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getBelongsToTransactoin");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getBelongsToTransactoin Over");
	return m_BelongsToTransactoin;
    }

    public java.lang.String getCatalog() throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getCatalog");

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getCatalog Over");

	return m_connection.getCatalog();
    }

    public IerpXADataSource getDataSource() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getDataSource");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getDataSource Over");

	return m_DataSource;
    }

    public Thread getLastUseMeThread() {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getLastUseMeThread");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getLastUseMeThread Over");

	return m_LastUseMeThread;
    }

    /**
     * Refreshes activeTime; getDbType calls this on its first detection, so detecting the product
     * also counts as activity.
     */
    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        updateActivetime();
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getMetaData");
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getMetaData Over");

	return m_connection.getMetaData();
    }

    public javax.transaction.xa.XAResource getResource() {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getResource");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getResource Over");

	return m_xaResource;
    }

    public int getTransactionIsolation() throws java.sql.SQLException {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getTransactionIsolation");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getTransactionIsolation Over");

	return m_connection.getTransactionIsolation();
    }

    public IerpTransactionManager getTransactionManager() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getTransactionManager");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getTransactionManager Over");

	return m_ierpTransactionManager;
    }

    public java.util.Map<String, Class<?>> getTypeMap()
	    throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getTypeMap");

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getTypeMap Over");

	return m_connection.getTypeMap();
    }

    /**
     * Returns the outer connection stored by setUFConnection, not the physical one;
     * getPhysicalConnection returns m_connection.
     */
    public java.sql.Connection getConnection() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getUFConnection");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getUFConnection Over");

	return m_UFConnection;
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getWarnings");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getWarnings Over");

	return m_connection.getWarnings();
    }

    public javax.sql.XAConnection getXaConnetion() {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getXaConnetion");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getXaConnetion Over");

	return m_xaconnection;
    }

    /**
     * Reports only the wrapper's flag and never asks the physical connection whether it is closed.
     */
    public boolean isClosed() {
    	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.isClosed");

    	MwTookit
    		.setThreadState("nc.bs.mw.sql.IerpConnection.isClosed Over");

    	return this.beClosed;
    }

    /**
     * Goes false only through the non-XA close or setConnInuse, and isActivity depends on it.
     */
    public boolean isConInuse() {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.isConInuse");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.isConInuse Over");

	return m_bConInuse;
    }

    public boolean isReadOnly() throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.isReadOnly");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.isReadOnly Over");

	return m_connection.isReadOnly();
    }

    public boolean isUseAble() {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.isUseAble");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.isUseAble Over");

	return m_useAble;
    }

    public boolean isUseXa() {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.isUseXa");

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.isUseXa Over");

	return m_bUseXa;
    }

    public java.lang.String nativeSQL(java.lang.String sql)
	    throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.nativeSQL");

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.nativeSQL Over");

	return m_connection.nativeSQL(sql);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String sql)
	    throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.prepareCall");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.prepareCall Over");
        updateActivetime();

	return m_connection.prepareCall(sql);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String sql,
	    int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.prepareCall");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.prepareCall Over");
        updateActivetime();

	return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String sql)
	    throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.prepareStatement");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.prepareStatement Over");
        updateActivetime();

	return m_connection.prepareStatement(sql);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String sql,
	    int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.prepareStatement");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.prepareStatement Over");
        updateActivetime();

	return m_connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Unlike the statement factories, rolling back does not touch activeTime.
     */
    public void rollback() throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.rollback");

	m_connection.rollback();

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.rollback Over");
    }

    /**
     * The value set here decides whether a later non-XA close commits the connection.
     */
    public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setAutoCommit");

	m_connection.setAutoCommit(autoCommit);
    }

    /**
     * Only setTransactionManager calls this, so the stored transaction always matches the last
     * manager that was set.
     */
    private void setBelongsToTransactoin(IerpTransaction newBelongsToTransactoin) {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setBelongsToTransactoin");

	m_BelongsToTransactoin = newBelongsToTransactoin;

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setBelongsToTransactoin Over");
    }

    public void setCatalog(java.lang.String catalog) throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setCatalog");

	m_connection.setCatalog(catalog);

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setCatalog Over");
    }

    public void setClosed(boolean newbeClosed) {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setClosed");

	beClosed = newbeClosed;

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setClosed Over");
    }

    public void setConInuse(boolean newConInuse) {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setConInuse");

	m_bConInuse = newConInuse;

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setConInuse Over");
    }

    /**
     * The back-reference is registered on a ConnectionProxy before the field is replaced, so the
     * proxy can reach this wrapper from then on.
     */
    public void setConnction(
	    java.sql.Connection con) {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setConnction");

	if (con instanceof ConnectionProxy)
	      ((ConnectionProxy)con).setIerpConnection(this);

	m_connection = con;

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setConnction Over");
    }

    public void setDataSource(IerpXADataSource newDataSource) {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setDataSource");

	m_DataSource = newDataSource;

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setDataSource Over");
    }

    /**
     * Records or clears the borrowing thread. For a non-null thread it captures the current call
     * stack as text, stamped with the acquisition time, and notes the time in milliseconds;
     * getConnectionLastUseInfo and getLastUsedTime read both values back.
     */
    public void setLastUseMeThread(java.lang.Thread newLastUseMeThread) {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setLastUseMeThread");

        if(newLastUseMeThread==null)
            trace = null;
        else
            trace = new Exception();
        m_LastUseMeThread = newLastUseMeThread;
        // The stored stack is reset before the branch, so a null thread leaves no stale trace
        // behind.
        strStackTrace = null;

	if(m_LastUseMeThread!=null)
        {
            // The exception is never thrown. Printing its stack into an in-memory writer is simply
            // a way to capture, as text, the path that handed out this connection.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        Exception ex = new java.lang.Exception("从数据库连接池获取连接时间： " + UFSqlObject.getCurrentTimeStampString());
        ex.printStackTrace(pw);
        // PrintWriter buffers its output, so without this flush the byte array could come back
        // empty or cut short.
        pw.flush();
        strStackTrace =  new String(baos.toByteArray());

            lUsedByThreadTime = System.currentTimeMillis();
        }else
        {
            // Zero is the value getLastUsedTime treats as never borrowed, so it returns null in
            // that case.
            lUsedByThreadTime = 0;
        }
            

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setLastUseMeThread Over");
    }

    public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setReadOnly");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setReadOnly Over");
    }

    public void setResource(javax.transaction.xa.XAResource newResource) {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setResource");

	m_xaResource = newResource;

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setResource Over");
    }

    public void setTransactionIsolation(int level) throws java.sql.SQLException {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setTransactionIsolation");

	m_connection.setTransactionIsolation(level);

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setTransactionIsolation Over");
    }

    /**
     * The manager is stored first, and then its current transaction is read and cast to
     * IerpTransaction. A null manager throws NullPointerException, a transaction of another type
     * throws ClassCastException, and getTransaction may throw SystemException.
     */
    public void setTransactionManager(
	    IerpTransactionManager newTransactionManager)
	    throws javax.transaction.SystemException {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setTransactionManager");

	m_ierpTransactionManager = newTransactionManager;

	setBelongsToTransactoin((IerpTransaction) newTransactionManager
		.getTransaction());

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setTransactionManager Over");
    }

      public void setUFConnection(Connection newUFConnection) {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setUFConnection");

	m_UFConnection = newUFConnection;

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setUFConnection Over");
    }

    public void setUseXa(boolean newUseXa) {
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setUseXa");

	m_bUseXa = newUseXa;

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.setUseXa Over");
    }

    /**
     * Used by validate in XA mode and closed by throwOffMe.
     */
    public void setXaConnection(javax.sql.XAConnection xacon) {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setXaConnection");

	m_xaconnection = xacon;

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.setXaConnection Over");
    }

    /**
     * 强制从连接池中移除此连接对象
     */
    public void throwOffMe() {
	// The order matters. The wrapper is first removed from the data source so the pool cannot hand
	// it out again, then closed logically, then the physical connection is closed, and then the XA
	// connection is torn down. Every failure after the removal is swallowed so that each later
	// step still runs, but a null data source fails before any of them.
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.throwOffMe");

	/*
	 * remove from connection pool
	 */
	getDataSource().removeConnection(this);

	try {
	    /*
	     * make sure the connection is closed
	     */
	    close();
	} catch (Exception e) {
	}

	// close above only delists or commits and never closes the driver connection, so the physical
	// close happens here.
	if (m_connection != null) {
	    /*
	     * close the underlying connection
	     */
	    try {
		m_connection.close();
		// The dummy close on a proxy runs only after the real close has succeeded, because an
		// exception skips it.
		if (m_connection instanceof ConnectionProxy)
                    ((ConnectionProxy)m_connection).closeDummy();
	    } catch (Exception ee) {
	    }
	}

	// Both casts assume the XA connection is an IerpXAConnection that hands out ConnectionProxy
	// handles; if either cast fails, the exception is swallowed like the others.
	if (getXaConnetion() != null) {
	    try {
		((ConnectionProxy) getXaConnetion().getConnection()).closeDummy();//安全关闭前，请释放资源：ierpxaconnection
		((IerpXAConnection) getXaConnetion()).throwOffMe();
	    } catch (Exception e) {
	    }
	}

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.throwOffMe Over");
    }

    /**
     * 验证底层连接是否有效
     */
    public void validate() {
        MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.validate");

        try {
            // In XA mode isolation is set on a handle from the XA connection; in plain mode a null
            // physical connection marks the wrapper unusable without calling ValidateTool.
            if (m_bUseXa)
                setTransactionIsolation_ReadComitted(m_xaconnection
                        .getConnection());
            else
                if (m_connection == null) {
                    m_useAble = false;
                    return;
                } else {
	                // 事务隔离级别设置
	                setTransactionIsolation_ReadComitted(m_connection);
            }
            // The validator's answer alone decides usability once isolation has been set.
            // getDbType may query metadata here, and any failure it raises is caught below.
            if(nc.bs.mw.sql.validator.ValidateTool.validate(this,getDbType()))
            	m_useAble = true;
            else
            	m_useAble = false;
        } catch (Exception e) {
                    // Any exception, whether from the isolation setup, from type detection or from
                    // the validator, leaves the wrapper marked unusable.
                    log.warn("This connection:\"" + m_connection + "\" is not usable, it will be removed!", e);
                    m_useAble = false;
        }

    }
    
    /**
     * Synchronized on the wrapper. The product type comes from this wrapper's own metadata even
     * when c is the XA handle. Oracle gets an ALTER SESSION statement that is closed in finally
     * even if it fails, while every other product uses the standard JDBC isolation setter.
     */
    public synchronized void setTransactionIsolation_ReadComitted(Connection c) throws Exception{
        // 事务隔离级别设置
        if (getDbType() == IDatabaseInfo.ORACLE) {
            Statement stmt = c.createStatement();
            try {

        	stmt.execute("ALTER SESSION SET ISOLATION_LEVEL = READ COMMITTED");
            } finally {
                stmt.close();
            }
        	
        } else {
        	c.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
        }
    }

    /**
     * 数据库类型：0 DB2，1 Oracle，2 SQL Server，100 其他
     */
    public int getDbType() throws Exception{
        // Once a product has been detected, no further metadata calls are made.
        if(dbType > -1){
            return dbType;
        }
        DatabaseMetaData meta = getMetaData();
        // Matching runs in a fixed order on the lower-cased product name. For example, "Microsoft
        // SQL Server" contains "sql server" and maps to SQLSERVER, "Oracle" maps to ORACLE,
        // "DB2/LINUXX8664" maps to DB2, and "PostgreSQL" matches none of them and gets 100.
        String dbName = meta.getDatabaseProductName();
        dbName = dbName.toLowerCase();
        if (-1 != dbName.indexOf("sql server")) {
            dbType = IDatabaseInfo.SQLSERVER;
        } else if (-1 != dbName.indexOf("oracle")) {
            dbType = IDatabaseInfo.ORACLE;
        } else if(dbName.indexOf("db2") != -1){
        	dbType = IDatabaseInfo.DB2;
        } else{
        	dbType = 100;
        }
        return dbType;
       }
    
    /**
     * Set by the two connection-taking constructors and reported by supportBatchOperate.
     */
    private boolean bDataBatchOperateSupported = true;

    /**
     * Set to the current time by every constructor; getBirthTime formats it and returns null only
     * while it is 0.
     */
    private long lBirthTime = 0;

    /**
     * Borrow time in milliseconds, maintained by setLastUseMeThread; 0 means no thread is
     * recorded.
     */
    private long lUsedByThreadTime = 0;

    private String strHoldingByStateful = null;

    private String strStackTrace = null;

    /**
     * Does not change auto-commit or XA mode, and leaves activeTime at -1, so isActivity treats
     * this wrapper as active until its first delegating call.
     */
    public IerpConnection(Connection con,
	    boolean batchSupport, boolean odbcBug) {
        if (con instanceof ConnectionProxy)
            ((ConnectionProxy) con).setIerpConnection(this);

	m_connection = con;
        
	bDataBatchOperateSupported = batchSupport;

        lBirthTime = System.currentTimeMillis();

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection Over");
    }

    /**
     * Turns auto-commit off on the physical connection before storing the other flags; if the
     * driver throws here, construction fails. Non-XA close relies on this to commit work when the
     * connection is released.
     */
    public IerpConnection(java.sql.Connection con, boolean usexa,
	    boolean batchSupport, boolean odbcBug) throws SQLException {
        if (con instanceof ConnectionProxy)
            ((ConnectionProxy) con).setIerpConnection(this);
        
	this.m_connection = con;
        // Requires con to be non-null, since it is dereferenced immediately.
        this.m_connection.setAutoCommit(false);
        
	this.m_bUseXa = usexa;

	bDataBatchOperateSupported = batchSupport;

        lBirthTime = System.currentTimeMillis();
        
	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection Over");
    }

    /**
     * get BirthTime
     */
    public String getBirthTime() {

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getBirthTime");

        if(lBirthTime == 0){
            return null;
        }

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getBirthTime Over");

        return UFSqlObject.getTimeStampString(lBirthTime);
    }

    public long getBirthTimeAsLong() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getBirthTimeAsLong");

	return lBirthTime;
    }

    /**
     * get LastUseInfo
     */
    public String getConnectionLastUseInfo() {

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getConnectionLastUseInfo");

	// Missing values appear as the literal text "null", because string concatenation renders them
	// that way. For example, after a non-XA close clears the thread, both the thread and the call
	// stack print as null.
	Thread thread = getLastUseMeThread();
        String strThread = null;
	if (thread != null){
            strThread = thread.toString();
        }
        StringBuffer str = new StringBuffer("\r\nThe last thread which use this connection: "
                +strThread +"\r\n"+
                "The call stack of the get connection method: \r\n"+strStackTrace);
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getConnectionLastUseInfo Over");

        return str.toString();
    }

    /**
     * get LastUsedTime
     */
    public String getLastUsedTime() {

	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getLastUsedTime");

        // Returns null while no borrowing thread is recorded, that is, before the first
        // setLastUseMeThread with a thread or after it has been cleared.
        if (lUsedByThreadTime == 0) {
            return null;
        }


	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getLastUsedTime Over");

        return UFSqlObject.getTimeStampString(lUsedByThreadTime);
    }

    public long getLastUsedTimeAsLong() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getLastUsedTimeAsLong");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getLastUsedTimeAsLong Over");

	return lUsedByThreadTime;
    }

    /**
     * Returns the connection every JDBC delegate uses, which is not the same as getConnection.
     */
    public Connection getPhysicalConnection() {
	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getPhysicalConnection");

	MwTookit
		.setThreadState("nc.bs.mw.sql.IerpConnection.getPhysicalConnection Over");

	return m_connection;
    }

    public String getStatefulEJBKey() {
    	MwTookit.setThreadState("nc.bs.mw.sql.IerpConnection.getStatefulEJBKey");

    	MwTookit
    		.setThreadState("nc.bs.mw.sql.IerpConnection.getStatefulEJBKey Over");

    	return strHoldingByStateful;
    }

    public boolean supportBatchOperate() {
        return bDataBatchOperateSupported;
    }

    public IerpXADataSource getIerpXADataSource() {
        return m_DataSource;
    }


    public String toString()
    {
        // The identity hash tells wrappers apart even when their physical connections print the
        // same way.
        return "IerpConnection" + System.identityHashCode(this) + "{" +
              "isClosed=" + beClosed +
              ", isUsed=" + m_bConInuse +
              ", isUseXa=" + m_bUseXa +
              ", connection=" + m_connection +
              ", xaconnection=" + m_xaconnection + '}';      
    }

	@Override
	public int getHoldability() throws SQLException {
		return m_connection.getHoldability();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		m_connection.setHoldability(holdability);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return m_connection.setSavepoint();
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		m_connection.releaseSavepoint(savepoint);
		// The rollback and release variants refresh activeTime only after the driver call
		// succeeds; most other factories refresh it before delegating.
		updateActivetime();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		m_connection.rollback(savepoint);
		updateActivetime();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		updateActivetime();
		return m_connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		updateActivetime();
		return m_connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql,int autoGeneratedKeys) throws SQLException {
		updateActivetime();
		return m_connection.prepareStatement(sql, 
	              autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(
			String sql,
			int resultSetType,
			int resultSetConcurrency,
			int resultSetHoldability
			)
			throws SQLException {
		updateActivetime();
		return m_connection.prepareStatement(
				sql,
				resultSetType,
				resultSetConcurrency,
				resultSetHoldability
				);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		updateActivetime();
		return m_connection.prepareStatement(sql, columnIndexes);
		
	}
	
	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		updateActivetime();
		return m_connection.setSavepoint(name);
	}
	
	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		updateActivetime();
		return m_connection.prepareStatement(sql, columnNames);
	}
	

	/**
	 * -1 means not tracked; any other value is the last activity time in milliseconds.
	 */
	public long getActiveTime() {
		return activeTime;
	}

	/**
	 * Lets the pool set or clear the activity timestamp directly, for instance setting -1 to
	 * exclude a wrapper from idle checks.
	 */
	public void setActiveTime(long activeTime) {
		this.activeTime = activeTime;
	}
	
	/**
	 * The single place where activity is stamped with the current clock.
	 */
	private void updateActivetime(){
		this.activeTime = System.currentTimeMillis();
	}
	
	/**
	 * 判断当前连接是否在活动时间内
	 * @return 是否在活动时间内
	 */
	public boolean isActivity(){
        //如果活动时间为-1，则当作正常的连接而不处理
		if( getActiveTime() == -1 ) return true;
		//正在使用且超过最大空闲时间的连接视为不在活动时间内
        if(isConInuse() && ( System.currentTimeMillis() - getActiveTime())>IerpXADataSource.maxIdleTime){
			// Idle time is measured from the last recorded activity. For example, with activeTime
			// 10000, the clock at 70001 and maxIdleTime 60000, the difference of 60001 is larger,
			// so a wrapper still in use reports false.
			return false;
		}
		// Wrappers that are not marked in use always count as active, whatever their idle time.
		return true;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		// The LOB, array, struct and XML factories all refresh activeTime before delegating.
		updateActivetime();
		return m_connection.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		updateActivetime();
		return m_connection.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		updateActivetime();
		return m_connection.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		updateActivetime();
		return m_connection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		updateActivetime();
		return m_connection.createSQLXML();
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		updateActivetime();
		return m_connection.createStruct(typeName, attributes);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		// The client-info, type-map, validity and unwrap calls forward to the driver without
		// touching activeTime.
		return m_connection.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return m_connection.getClientInfo(name);
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		return m_connection.isValid(timeout);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		m_connection.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		m_connection.setClientInfo(name, value);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		m_connection.setTypeMap(map);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return m_connection.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return m_connection.unwrap(iface);
	}
	
	/**
	 * 重置事务管理器和事务
	 */
	public void resetTransactionManager(){
		// Only the two references are cleared, and nothing on the XA resource or the transaction
		// itself is touched; a later XA close with a resource set needs a manager again.
		this.m_BelongsToTransactoin = null;
		this.m_ierpTransactionManager = null;
	}

	/**
	 * Does not forward to the physical connection; the schema argument is ignored.
	 */
	@Override
	public void setSchema(String schema) throws SQLException {
		
	}

	@Override
	public String getSchema() throws SQLException {
		// Returns null without consulting the physical connection.
		return null;
	}

	/**
	 * Returns without doing anything and does not forward to the physical connection.
	 */
	@Override
	public void abort(Executor executor) throws SQLException {
		
	}

	/**
	 * Returns without doing anything and does not forward to the physical connection.
	 */
	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		// Returns a constant 0 rather than the driver's setting.
		return 0;
	}

	}
