/*
 * Pools JDBC connections for one database in two lists: XA connections used inside container- or
 * user-managed transactions, and plain connections for threads with no transaction.
 * init(EJBDataSource) copies the configuration, then the private init instantiates the configured
 * DataSource and XADataSource classes by name, configures the implementations it recognizes, and
 * pre-opens conMin connections of each kind. getConnection looks up the calling thread's
 * transaction manager and polls getConnectionNeed, which routes to the non-XA, bean-managed or
 * container-managed path. Each pool list is guarded by its own lock object, and XA connections
 * handed to a new transaction are enlisted through an IerpXAResource. The timing fields are
 * static, so every instance shares them, and the monitor accessors convert them between
 * milliseconds and seconds.
 */
package nc.bs.mw.ejbsql;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

import nc.bs.logging.Log;
import nc.bs.mw.ejb.xares.IerpDataSource;
import nc.bs.mw.ejbsql.manage.DataSourceMonitorMBean;
import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.pm.EJBDataSource;
import nc.bs.mw.pm.JdbcProperty;
import nc.bs.mw.sql.IDatabaseInfo;
import nc.bs.mw.sql.IerpConnection;
import nc.bs.mw.tran.IerpTransactionManager;
import nc.bs.mw.tran.IerpTransactionManagerProxy;
import nc.bs.mw.tranxa.IerpXAResource;
import nc.middleware.tran.NCDataSource;

import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.xa.client.OracleXADataSource;

public class IerpXADataSource implements DataSource, NCDataSource,
		DataSourceMonitorMBean, Serializable {

	private static final Log log = Log.getInstance(IerpXADataSource.class);
	/**
	 * Format arguments are pool label, max, min and current size, giving for example "xa(bmt)
	 * connection pool is full? max=50,init=5,now=50".
	 */
	private static final String NOT_ENOUGH = "%s connection pool is full? max=%s,init=%s,now=%s";

	/**
	 * Milliseconds, shared by every instance; getConnection stops retrying once its 500 ms sleeps
	 * add up to this, so the default allows 40 attempts.
	 */
	public static int loginTimeout = 20000;
	/**
	 * Both values are in milliseconds and are only read and written here through the monitor
	 * accessors, which work in seconds.
	 */
	public static int checkInterval = 1800000;
	public static int maxIdleTime = 600000;
	/**
	 * Only stored and returned through setConnectionCheck and getConnectionCheck in this class.
	 */
	public static boolean isNeedValidated = false;

	private String url;
	private String user;
	private String password;
	private String driver;
	/**
	 * Built by init(EJBDataSource) from the configured property list and handed to
	 * IerpDataSource-based sources during init.
	 */
	public Properties jdbcProperties;

	/**
	 * Supplies the physical connections for noXaPool; xaDataSource supplies the XAConnections for
	 * xaPool. Both stay null until init runs.
	 */
	private DataSource dataSource;
	private XADataSource xaDataSource;

	/**
	 * conMax caps noXaPool and xaConMax caps xaPool; setConMax sets both, while the monitor
	 * setters change only one.
	 */
	private int conMax;
	private int xaConMax;
	private int conMin = 5;
	private int xaConMin = 5;

	/**
	 * Both lists hold IerpConnection objects, which is why every read casts. A lent connection
	 * stays in its list and is marked by its in-use flag.
	 */
	private Vector<Connection> xaPool = new Vector<Connection>();
	private Vector<Connection> noXaPool = new Vector<Connection>();

	private String m_strDataBaseName;
	/**
	 * -2 means no type has been set yet by init or setDatabaseName.
	 */
	private int m_nDatabaseType = -2;
	/**
	 * Set only from the driver class name in checkCompatibility.
	 */
	private int m_nTDbType = -2;
	private String dataSourceClassName = null;
	private String dataSourceName;
	private String xaDataSourceClassName;

	/**
	 * xaLock guards scans and claims over xaPool and noXaLock those over noXaPool; the code never
	 * holds one while taking the other.
	 */
	private final Object noXaLock = new Object();
	private final Object xaLock = new Object();

	// 打印日志
	private java.io.PrintWriter m_printWriter;
	/**
	 * Refreshed by each successful getConnection.
	 */
	public long lLastActiveTime = 0;

	/**
	 * 初始化数据源, 并预先创建 conMin 个非XA连接和XA连接
	 */
	private synchronized void init() throws Exception {

		// The class names must already be set through init(EJBDataSource), and each class needs a
		// public no-argument constructor.
		dataSource = (DataSource) Class.forName(dataSourceClassName)
				.newInstance();

		xaDataSource = (XADataSource) Class.forName(getXaDataSourceClassName())
				.newInstance();

		// The exact-class comparison means a subclass of OracleDataSource is not configured by
		// this branch.
		if (dataSource.getClass() == OracleDataSource.class) {
			OracleDataSource ods = (OracleDataSource) dataSource;
			ods.setURL(getDbUrl());
			ods.setUser(this.getUser());
			ods.setPassword(this.getPassword());
			setDatabaseType(IDatabaseInfo.ORACLE);
		}

		if (xaDataSource.getClass() == OracleXADataSource.class) {
            OracleXADataSource ixds = (OracleXADataSource) xaDataSource;
            ixds.setDriverType(this.getDbDriver());
            ixds.setURL(this.getDbUrl());
            ixds.setUser(this.getUser());
            ixds.setPassword(this.getPassword());
            // The driver class is loaded and registered with DriverManager as well as being passed
            // to the XA source as its driver type.
            Driver driver = (Driver) Class.forName(this.getDbDriver()).newInstance();
            DriverManager.registerDriver(driver); 
            setDatabaseType(IDatabaseInfo.ORACLE);
        }

		// The fully qualified name selects the xares implementation, not this class that shares
		// its simple name.
		if (xaDataSource.getClass() == nc.bs.mw.ejb.xares.IerpXADataSource.class) {
            nc.bs.mw.ejb.xares.IerpXADataSource ixds = (nc.bs.mw.ejb.xares.IerpXADataSource) xaDataSource;
            ixds.setDriver(this.getDbDriver());
            ixds.setURL(this.getDbUrl());
            ixds.setUser(this.getUser());
            ixds.setPassword(this.getPassword());
            ixds.setJdbcProperties(this.getJdbcProperties());
            ixds.init();
            setDatabaseType(IDatabaseInfo.SQLSERVER);
        }

		if (dataSource.getClass() == IerpDataSource.class) {
		    IerpDataSource ixds = (IerpDataSource) dataSource;
            ixds.setDriver(this.getDbDriver());
            ixds.setURL(this.getDbUrl());
            ixds.setUser(this.getUser());
            ixds.setPassword(this.getPassword());
            ixds.setJdbcProperties(this.getJdbcProperties());
            ixds.init();
            setDatabaseType(IDatabaseInfo.SQLSERVER);

        }

		// Reads the driver name, so a null driver makes init fail here before any connection is
		// opened.
		checkCompatibility();

		// Pre-opens conMin pairs. A failure stops the loop and is only logged, so after an error
		// at i = 2 the pools keep the pairs already made and init still returns normally.
		int i = 0;
		try {
			for (; i < conMin; i++) {
				createNoXaConnection();
				createXAConnection();
			}
		} catch (Exception e) {
			log.error("initializing the connection pool failed,"
					+ "can't open database connection", e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
	    MwTookit.setThreadState("nc.bs.mw.ejbsql.IerpXADataSource.getConnection");
		IerpConnection con = null;
		long time = 0;
		try {
			Thread thread = Thread.currentThread();
			// A null transaction manager, or one with no transaction, later selects the non-XA
			// path.
			IerpTransactionManagerProxy tranProxy = new IerpTransactionManagerProxy();
			IerpTransactionManager tranManager = (IerpTransactionManager) tranProxy
					.getTransaction(thread);

			// Retries only when getConnectionNeed returns null or throws XAException; any other
			// exception, such as the pool-full SQLException, leaves the loop at once. time counts
			// only the sleeps, not the time spent inside getConnectionNeed.
			while (con == null && time < loginTimeout) {
				try {
					con = getConnectionNeed(tranManager);
				} catch (XAException e) {
					log.error(e.getMessage(), e);
				}
				if (con == null) {
					time = time + 500L;
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						// Restores the interrupt flag before giving up so callers can still see
						// it.
						Thread.currentThread().interrupt();
						throw new SQLException("Interrupted while waiting for a database connection");
					}
				} else {
					// Stamps both the pool and the connection so idle-time checks see this use.
					updateLastActiveTime();
					con.setActiveTime(System.currentTimeMillis());
				}
			}

			if ((con == null) && (time >= loginTimeout)) {
				throw new SQLException(
						"Try to get database connection timeout! ");

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every failure, the timeout included, is logged and rethrown as a new SQLException
			// whose message is the original's toString.
			throw new SQLException("" + e);
		}
		MwTookit.setThreadState("nc.bs.mw.ejbsql.IerpXADataSource.getConnection Over");
		return con;
	}

	@Override
	public Connection getConnection(String user, String password)
			throws SQLException {
		// Credentials come only from the configuration, so this variant always fails.
		throw new SQLException("not support this mode to access db");
	}

	/**
	 * Without a transaction the connection is non-XA; a user transaction takes the bean-managed
	 * path; otherwise the thread first reuses the connection it already holds for this
	 * transaction, and only then claims or creates a new one.
	 */
	private IerpConnection getConnectionNeed(IerpTransactionManager tranManager)
			throws SQLException, RollbackException, SystemException, XAException {
		IerpConnection icon;
		boolean useXa = true;
		if ((tranManager == null) || (tranManager.getTransaction() == null)) {
			useXa = false;
		}

		if (!useXa) {
			return getNoXAConnection();
		}

		if (tranManager.isUserTransaction()) {
			return getBMTConnection(tranManager);
		}

		icon = getOldCMTConnection(tranManager);
		if (icon != null) {
			return icon;
		}
		icon = getNewCMTConnection(tranManager);
		return icon;

	}

	/**
	 * The idle connection is claimed by setting its in-use flag while xaLock is held, so no other
	 * thread can take it; validation and enlistment run after the lock is released.
	 */
	private IerpConnection getNewCMTConnection(IerpTransactionManager tranManager)
			throws SQLException, SystemException, XAException,
			RollbackException {
		IerpConnection icon = null;
		boolean needEnlistResource = false;
		
		int count = 0;
		synchronized (xaLock) {
			count = xaPool.size();
			for (int i = 0; i < count; i++) {
				icon = (IerpConnection) xaPool.get(i);
				if (!icon.isConInuse() && icon.isUseXa()) {
					icon.setConInuse(true);
					icon.setClosed(false);
					icon.setLastUseMeThread(tranManager.getThread());

					XAConnection xacon = icon.getXaConnetion();
					// Each claim opens a fresh logical connection from the pooled XAConnection.
					Connection con = xacon.getConnection();
					icon.setConnction(con);
					icon.setTransactionManager(tranManager);
					icon.setDataSource(this);

					needEnlistResource = true;
					break;
				}
				icon = null;
			}
		}

		if (icon != null) {
			icon.validate();
			if (!icon.isUseAble()) {
				// The broken connection leaves the pool, and the request falls through to creating
				// a new one if the pool had room when it was scanned.
				removeConnection(icon);
				icon.throwOffMe();
				icon = null;
			} else if (needEnlistResource) {
				// Wraps the connection's XAResource, links it back to the connection, and enlists
				// it so the current transaction includes this connection's work.
				IerpXAResource ixaresource = new IerpXAResource(icon
						.getXaConnetion().getXAResource());
				icon.setResource(ixaresource);
				ixaresource.setIerpConnection(icon);
				ixaresource.setDatabaseType(this.getDatabaseType());
				tranManager.getTransaction().enlistResource(ixaresource);
			}
		}
		// count is the pool size seen during the scan; with xaConMax 50 and count 49 one more
		// connection is created. It is added to the list without holding xaLock.
		if ((icon == null) && (count < xaConMax)) {
			icon = createXAConnection();
			icon.setConInuse(true);
			icon.setClosed(false);
			icon.setLastUseMeThread(tranManager.getThread());

			icon.setTransactionManager(tranManager);

			needEnlistResource = true;

			icon.validate();
			if (!icon.isUseAble()) {
				removeConnection(icon);
				icon.throwOffMe();
				icon = null;
				// A brand-new connection that fails validation ends the request rather than being
				// retried.
				throw new SQLException("connection is not usable");
			} else if (needEnlistResource) {
				IerpXAResource ixaresource = new IerpXAResource(icon
						.getXaConnetion().getXAResource());
				icon.setResource(ixaresource);
				ixaresource.setIerpConnection(icon);
				ixaresource.setDatabaseType(this.getDatabaseType());
				tranManager.getTransaction().enlistResource(ixaresource);
			}
		}

		// Reached when the pool was full and no idle connection was found.
		if (icon == null) {
			throw new SQLException(String.format(NOT_ENOUGH, "xa(bmt)", xaConMax,
					xaConMin, xaPool.size()));
		}

		return icon;
	}

	/**
	 * Matches by object identity on both thread and transaction, so repeated getConnection calls
	 * in one container-managed transaction share one connection. Returns null when the thread
	 * holds none for it.
	 */
	private IerpConnection getOldCMTConnection(IerpTransactionManager tranManager) throws SystemException {
		IerpConnection icon = null;
		synchronized (xaLock) {
			int count = xaPool.size();
			for (int i = 0; i < count; i++) {
				icon = (IerpConnection) xaPool.get(i);
				if ((icon.isConInuse())
						&& (tranManager.getThread() == icon.getLastUseMeThread())
						&& (tranManager.getTransaction() == icon
								.getBelongsToTransactoin())) {
					icon.setClosed(false);
					return icon;
				}
			}
			return null;
		}
	}

	/**
	 * Runs entirely under xaLock, including validation, enlistment and creation, so bean-managed
	 * requests are served one at a time.
	 */
	private IerpConnection getBMTConnection(IerpTransactionManager tranManager)
			throws SQLException, SystemException, XAException,
			IllegalStateException, RollbackException {
		synchronized (xaLock) {
			
			IerpConnection icon = null;
			int count = xaPool.size();
			for (int i = 0; i < count; i++) {
				icon = (IerpConnection) xaPool.get(i);
				// A connection already bound to this transaction manager is returned without
				// validation or another enlistment.
				if (icon.getTransactionManager() == tranManager) {
					if (tranManager.getThread() != null) {
						// A connection with no recorded use time is bound to the current thread;
						// one already used by another thread is refused.
						if (icon.getLastUsedTime() == null) {
							icon.setLastUseMeThread(tranManager.getThread());
						} else if (icon.getLastUseMeThread() != tranManager
								.getThread()) {
							throw new SQLException(
									"HGY: UT,bmp  Connection is used by other thread, conn="
											+ icon + ", usethread="
											+ icon.getLastUseMeThread());
						}

						icon.setConInuse(true);
						icon.setClosed(false);
						icon.setUseXa(true);

						// Opens a new logical connection only when none is attached.
						if (icon.getConnection() == null) {
							icon
									.setConnction(icon.getXaConnetion()
											.getConnection());
						}
						return icon;
					} else {
						throw new SQLException(
								"Get bmp connection error because the transaction's thread is null");
					}
				}
			}
			
			boolean needEnlistResource = false;
			// Re-read so the capacity check below uses the current size.
			count = xaPool.size();
			List<IerpConnection> needRemoveConnection = new ArrayList<IerpConnection>();
			
			for (int i = 0; i < count; i++) {
				icon = (IerpConnection) xaPool.get(i);
				if ((!icon.isConInuse()) && (icon.isUseXa())) {
					icon.setConInuse(true);
					icon.setClosed(false);
					icon.setLastUseMeThread(tranManager.getThread());

					icon.setConnction(icon.getXaConnetion().getConnection());
					icon.setTransactionManager(tranManager);
					icon.setDataSource(this);
					needEnlistResource = true;
					break;
				}
				icon = null;
			}
			
			if (icon != null) {
				icon.validate();
				if (!icon.isUseAble()) {
					// Collected rather than discarded at once, and the request moves on to
					// creating a new connection.
					needRemoveConnection.add(icon);
					icon = null;
				} else if (needEnlistResource) {
					IerpXAResource ixaresource = new IerpXAResource(icon
							.getXaConnetion().getXAResource());
					icon.setResource(ixaresource);
					ixaresource.setIerpConnection(icon);
					ixaresource.setDatabaseType(this.getDatabaseType());
					tranManager.getTransaction().enlistResource(ixaresource);
				}
			}
			
			// Unusable connections are discarded after the scan; throwOffMe removes them from xaPool.
			Iterator<IerpConnection> iter = needRemoveConnection.iterator();
			while(iter.hasNext()) {
				IerpConnection element = iter.next();
				element.throwOffMe();
			}
			
			// A newly created connection in this branch is validated and enlisted in the user
			// transaction, as on the CMT path.
			if ((icon == null) && (count < xaConMax)) {
				icon = createXAConnection();
				icon.setConInuse(true);
				icon.setClosed(false);
				icon.setLastUseMeThread(tranManager.getThread());

				icon.setTransactionManager(tranManager);

				needEnlistResource = true;

				icon.validate();
				if (!icon.isUseAble()) {
					icon.throwOffMe();
					throw new SQLException(
							"When create new connection the status is not correct");
				} else if (needEnlistResource) {
					IerpXAResource ixaresource = new IerpXAResource(icon
							.getXaConnetion().getXAResource());
					icon.setResource(ixaresource);
					ixaresource.setIerpConnection(icon);
					ixaresource.setDatabaseType(this.getDatabaseType());
					tranManager.getTransaction().enlistResource(ixaresource);
				}
			}
			// Reached when the pool was full and no idle connection was found.
			if (icon == null) {
				throw new SQLException(String.format(NOT_ENOUGH, "xa(bmt)", xaConMax,
						xaConMin, xaPool.size()));
			}
			
			return icon;
		}
	}

	/**
	 * An idle, non-XA connection is claimed under noXaLock; otherwise a new one is created under
	 * the same lock after the cap check. The chosen connection is validated outside the lock.
	 */
	private IerpConnection getNoXAConnection() throws SystemException, SQLException {
		IerpConnection icon = null;
		// Overwritten inside the lock; only the locked read is used.
		int count = noXaPool.size();
		synchronized (noXaLock) {
			count = noXaPool.size();
			for (int i = 0; i < count; i++) {
				icon = (IerpConnection) noXaPool.get(i);
				boolean inused = icon.isConInuse() || icon.isUseXa(); // 非XA, 且没有在用.
                if (!inused) {
                    // A connection whose transaction manager still holds a transaction is skipped
                    // even when idle.
                    if ((icon.getTransactionManager() == null) || ((icon.getTransactionManager().getTransaction() == null))) {
                        icon.setLastUseMeThread(Thread.currentThread());
                        icon.setConInuse(true);
                        icon.setClosed(false);
                        icon.setDataSource(this);
                        break;
                    }
                }
				
				icon = null;
			}
		}

		if (icon == null) {
			synchronized (noXaLock) {
				// The cap check and the creation share one locked block, so two threads cannot
				// both pass it at the last free slot. The message also appends the state of every
				// pooled connection.
				if (noXaPool.size() >= this.conMax) {
					throw new SQLException(String.format(NOT_ENOUGH, "nontx connection",
							conMax, conMin, noXaPool.size()) + " \n " + this.getNoXAConnectionState());
				}
				icon = createNoXaConnection();
				icon.setConInuse(true);
				icon.setClosed(false);
				icon.setDataSource(this);
				icon.setLastUseMeThread(Thread.currentThread());
			}
		}

		if (icon != null) {
			// Validation runs after the lock is released, so it does not block other callers.
			icon.validate();
			// An unusable connection is replaced once by a fresh one. An unusable replacement is
			// discarded too and the request fails.
			if (!icon.isUseAble()) {
				icon.throwOffMe();
				icon = createNoXaConnection();
				icon.setConInuse(true);
				icon.setClosed(false);
				icon.setDataSource(this);
				icon.setLastUseMeThread(Thread.currentThread());

				icon.validate();
				if (!icon.isUseAble()) {
					icon.throwOffMe();
					throw new SQLException("connection is not usable");
				}
			}
		}
		return icon;
	}

	/**
	 * Description: 创建非XA的链接.
	 * 
	 * @throws SQLException
	 * 
	 */
	private IerpConnection createNoXaConnection() throws SQLException {
		// Opens a physical connection and appends it as idle and closed with an active time of -1;
		// callers that lend it set it in use afterwards.
		IerpConnection icon;
		icon = new IerpConnection(dataSource.getConnection(), true, false);
		icon.setDataSource(this);
		icon.setConInuse(false);
		icon.setClosed(true);
		icon.setActiveTime(-1);
		noXaPool.add(icon);
		return icon;
	}

	/**
	 * Keeps the XAConnection on the wrapper so each later claim can open a fresh logical
	 * connection and reach its XAResource.
	 */
	private IerpConnection createXAConnection() throws SQLException {
		IerpConnection icon;
		XAConnection xacon = xaDataSource.getXAConnection();
		Connection con = xacon.getConnection();
		icon = new IerpConnection(con, true, true, false);
		icon.setXaConnection(xacon);
		icon.setDataSource(this);
		icon.setConInuse(false);
		icon.setClosed(true);
		icon.setActiveTime(-1);
		xaPool.add(icon);
		return icon;
	}

	/**
	 * Counts in-use connections in both lists without taking either lock, so the result is a
	 * snapshot.
	 */
	public int getNUsedCon() {
		IerpConnection icon;
		int nUsed = 0;
		for (int i = 0; i < xaPool.size(); i++) {
			icon = (IerpConnection) xaPool.get(i);
			if (icon.isConInuse()) {
				nUsed++;
			}
		}
		for (int i = 0; i < noXaPool.size(); i++) {
			icon = (IerpConnection) noXaPool.get(i);
			if (icon.isConInuse()) {
				nUsed++;
			}
		}
		return nUsed;
	}

	public int getPooledNum() {
		return (xaPool.size() + noXaPool.size());
	}

	public int getConMax() {
		return this.conMax;
	}

	public int getConMin() {
		return this.conMin;
	}

	public String getDatabaseName() {
		return this.m_strDataBaseName;
	}

	public int getDatabaseType() {
		return this.m_nDatabaseType;
	}

	public String getDataSourceName() {
		return this.dataSourceName;
	}

	public String getDbDriver() {
		return this.driver;
	}

	public String getDbUrl() {
		return url;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		// Integer division from milliseconds, so 20500 ms reports 20 seconds.
		return loginTimeout/1000;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return m_printWriter;
	}

	/**
	 * Writes one line per connection, XA first, and reads the lists without taking their locks.
	 */
	public String getInformation() {
	    MwTookit.setThreadState("nc.bs.mw.ejbsql.IerpXADataSource.getInformation");
		StringBuffer sb = new StringBuffer();
		sb.append("数据源名称:").append(getDataSourceName());
		sb.append("    数据库连接:").append(url).append("\r\n");
		sb.append("XA连接:\r\n");
		for (int i = 0; i < xaPool.size(); i++) {
			sb.append(xaPool.get(i).toString()).append(
					((IerpConnection) xaPool.get(i)).getConnectionLastUseInfo());
			sb.append("\r\n");
		}
		sb.append("非XA连接:\r\n");
		for (int i = 0; i < noXaPool.size(); i++) {
			sb.append(noXaPool.get(i).toString()).append(
					((IerpConnection) noXaPool.get(i)).getConnectionLastUseInfo());
			sb.append("\r\n");
		}
		MwTookit.setThreadState("nc.bs.mw.ejbsql.IerpXADataSource.getInformation Over");
		return sb.toString();
	}

	/**
	 * Later tests override earlier ones, so a driver name containing both "oracle" and "db2" ends
	 * as DB2.
	 */
	private void checkCompatibility() {
		String driverName = this.getDbDriver();
		if (driverName.toLowerCase().indexOf("oracle") > -1) {
			this.setTDatabaseType(IDatabaseInfo.ORACLE);
		}
		if (driverName.toLowerCase().indexOf("db2") > -1) {
			this.setTDatabaseType(IDatabaseInfo.DB2);
		}
		if (driverName.toLowerCase().indexOf("sqlserver") > 0) {
			this.setTDatabaseType(IDatabaseInfo.SQLSERVER);
		}
	}

	public String getPassword() {
		return this.password;
	}

	public int getTDatabaseType() {
		return m_nTDbType;
	}

	public String getUser() {
		return this.user;
	}

	/**
	 * Returns the live xaPool, not a copy, so changes made through it change the pool.
	 */
	public List<Connection> getVecCon() {
		return this.xaPool;
	}

	/**
	 * Opens a new XAConnection directly from the source; it is not added to xaPool.
	 */
	public XAConnection getXAConnection() throws SQLException {
		return xaDataSource.getXAConnection();
	}

	public XADataSource getXaDataSource() {
		return this.xaDataSource;
	}

	public String getXaDataSourceClassName() {
		return xaDataSourceClassName;
	}

	@Override
	public void init(EJBDataSource eds) throws Exception {
		setDataSourceName(eds.getDataSourceName());
		setDbDriver(eds.getDriverClassName());
		setDbUrl(eds.getDatabaseUrl());
		setUser(eds.getUser());
		setPassword(eds.getPassword());
		setDataSourceClassName(eds.dataSourceClassName);
		setXaDataSourceClassName(eds.getXaDataSourceClassName());
		setConMax(eds.getMaxCon());
		setConMin(eds.getMinCon());

		Properties jdbcProperties = new Properties();
		if (eds.getJdbcProperties() != null) {
		    for (JdbcProperty p: eds.getJdbcProperties()) {
		        jdbcProperties.setProperty(p.getPropertyName(), p.getPropertyValue());
		    }
		}
		setJdbcProperties(jdbcProperties);
		init();
	}

	public void initConPool(EJBDataSource ds) throws Exception {
		init(ds);
	}

	public void println(String message) {
		log.debug(message);
	}

	/**
	 * Removes from both lists because callers need not know which one holds the connection; the
	 * two removals are locked separately.
	 */
	public void removeConnection(IerpConnection con) {
		synchronized (xaLock) {
			xaPool.remove(con);
		}
		synchronized (noXaLock) {
			noXaPool.remove(con);
		}
		log.debug("$$$$$Remove Connection:" + con + "$$$$$");
	}

	/**
	 * Sets the maximum size of both the XA and the non-XA pool.
	 * 
	 * @param newMax
	 *            The maximum to set
	 */
	public void setConMax(int newMax) {
		this.conMax = newMax;
		this.xaConMax = newMax;
	}

	/**
	 * Sets the minimum size of both the XA and the non-XA pool.
	 * 
	 * @param n
	 *            The minimum to set
	 */
	public void setConMin(int n) {
		this.conMin = n;
		this.xaConMin = n;
	}

	public void setDatabaseName(String newDataBaseName) {
		// The stored name is upper-cased and the type checks compare it, so "oracle" sets the
		// type too.
		m_strDataBaseName = newDataBaseName.toUpperCase();
		if (m_strDataBaseName.equals("DB2")) {
			this.setDatabaseType(IDatabaseInfo.DB2);
		}
		if (m_strDataBaseName.equals("ORACLE")) {
			this.setDatabaseType(IDatabaseInfo.ORACLE);
		}
		if (m_strDataBaseName.equals("SQLSERVER")) {
			this.setDatabaseType(IDatabaseInfo.SQLSERVER);
		}
		if (m_strDataBaseName.equals("SYBASE")) {
			this.setDatabaseType(IDatabaseInfo.SYBASE);
		}
	}

	/**
	 * Copies the list to an array under noXaLock and appends any stack trace recorded on a
	 * connection.
	 */
	public String getNoXAConnectionState() {
		StringBuffer sb = new StringBuffer();
		synchronized (noXaLock) {
			IerpConnection[] conns = noXaPool.toArray(new IerpConnection[0]);
			for (IerpConnection conn : conns) {
				sb.append("connId: ").append(conn);
				sb.append(" usabale: ").append(conn.isUseAble());
				sb.append(" xa: ").append(conn.isUseXa());
				sb.append(" inuse: ").append(conn.isConInuse());
				sb.append(" lthd: ").append(conn.getLastUseMeThread());
				sb.append(" tm:").append(conn.getTransactionManager());
				sb.append("\n");
				
				Exception exp = conn.trace;
				if (exp != null) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					exp.printStackTrace(pw);
					sb.append(sw.toString());
				}
			}
		}
		return sb.toString();
	}

	public void setDatabaseType(int newDatabaseType) {
		m_nDatabaseType = newDatabaseType;
	}

	public void setDataSourceClassName(String newSourceName) throws Exception {
		dataSourceClassName = newSourceName;
	}

	public void setDataSourceName(String newDataSourceName) {
		this.dataSourceName = newDataSourceName;
	}

	public void setDbDriver(String dbDriver) {
		this.driver = dbDriver;
	}

	/**
	 * Once the sources exist, a new URL is also pushed to Oracle implementations; other source
	 * types keep the value given at init.
	 */
	public void setDbUrl(String newM_dbUrl) {
		this.url = newM_dbUrl;
		if (this.xaDataSource instanceof OracleXADataSource) {
			OracleXADataSource od = (OracleXADataSource) this.xaDataSource;
			od.setURL(newM_dbUrl);
		}
		if (this.dataSource instanceof OracleDataSource) {
			OracleDataSource od = (OracleDataSource) this.dataSource;
			od.setURL(newM_dbUrl);
		}
	}

	@Override
	public void setLoginTimeout(int timeout) throws SQLException {
		// Seconds in, milliseconds stored; being static, it changes the timeout of every instance.
		loginTimeout = timeout * 1000;
	}

	@Override
	public void setLogWriter(PrintWriter writer) throws SQLException {
		m_printWriter = writer;
	}

	public void setPassword(String newM_password) {
		password = newM_password;
	}

	public void setTDatabaseType(int newDatabaseType) {
		m_nTDbType = newDatabaseType;
	}

	/**
	 * As with the URL, the new user reaches only Oracle sources that already exist.
	 */
	public void setUser(String newM_user) {
		user = newM_user;
		if (this.xaDataSource instanceof OracleXADataSource) {
			OracleXADataSource od = (OracleXADataSource) this.xaDataSource;
			od.setUser(newM_user);
		}
		if (this.dataSource instanceof OracleDataSource) {
			OracleDataSource od = (OracleDataSource) this.dataSource;
			od.setUser(newM_user);
		}
	}

	public void setXADataSource(XADataSource newDataSource) {
		this.xaDataSource = newDataSource;
	}

	public void setXaDataSourceClassName(String newXaDataSourceClassName) {
		xaDataSourceClassName = newXaDataSourceClassName;
	}

	public void updateLastActiveTime() {
		this.lLastActiveTime = System.currentTimeMillis();
	}
	
	@Override
	public int getFreeConnection() {
		// Pool size minus in-use count, each read separately without a lock.
		return noXaPool.size() - getUsedConnection();
	}

	@Override
	public int getFreeXAConnection() {
		return xaPool.size() - getUsedXAConnection();
	}

	@Override
	public int getMaxConnection() {
		return conMax;
	}

	@Override
	public int getMaxXAConnection() {
		return xaConMax;
	}

	@Override
	public int getMinConnection() {
		return conMin;
	}

	@Override
	public int getMinXAConnection() {
		return xaConMin;
	}

	@Override
	public int getUsedConnection() {
		IerpConnection icon;
		int nUsed = 0;
		for (int i = 0; i < noXaPool.size(); i++) {
			icon = (IerpConnection) noXaPool.get(i);
			if (icon.isConInuse()) {
				nUsed++;
			}
		}
		return nUsed;		
	}

	@Override
	public int getUsedXAConnection() {
		IerpConnection icon;
		int nUsed = 0;
		for (int i = 0; i < xaPool.size(); i++) {
			icon = (IerpConnection) xaPool.get(i);
			if (icon.isConInuse()) {
				nUsed++;
			}
		}
		return nUsed;
	}

	@Override
	public void setMaxConnection(int num) {
		// Changes only the non-XA cap; setMaxXAConnection changes the XA one.
		this.conMax = num;
	}

	@Override
	public void setMaxXAConnection(int num) {
		this.xaConMax = num;
	}

	/**
	 * Tops up noXaPool to num, e.g. size 3 and num 5 creates 2. A failed creation is logged and
	 * skipped, so the pool can stay short, and a smaller num never closes connections.
	 */
	@Override
	public void setMinConnection(int num) {
		this.conMin = num;
		
		if(noXaPool.size() < num){
			int missing = num - noXaPool.size();
			for (int i = 0; i < missing; i++) {
				try {
					this.createNoXaConnection();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void setMinXAConnection(int num) {
		// Same top-up for xaPool, with the same logging of failures and no shrinking.
		this.xaConMin = num;
		
		if(xaPool.size() < num){
			int missing = num - xaPool.size();
			for (int i = 0; i < missing; i++) {
				try {
					this.createXAConnection();
				} catch (SQLException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
	}  
	
	@Override
	public int getCheckTimeInterval() {
		// Integer division converts the stored milliseconds to whole seconds.
		return checkInterval/1000;
	}

	@Override
	public int getConnectionTimeout() {
		return loginTimeout/1000;
	}

	@Override
	public int getMaxIdleTime() {
		return maxIdleTime/1000;
	}

	@Override
	public void setCheckTimeInterval(int timeInterval) {
		// Seconds in, milliseconds stored in the shared static field.
		checkInterval = timeInterval * 1000;
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		// The setter takes seconds, so setConnectionTimeout(20) restores the default loginTimeout
		// of 20000 ms, as setLoginTimeout(20) does.
		loginTimeout = timeout * 1000;
	}

	@Override
	public void setMaxIdleTime(int idelTime) {
		// Seconds in, milliseconds stored; shared by every instance.
		maxIdleTime = idelTime * 1000;
	}

	@Override
	public void setConnectionCheck(boolean isChecked) {
		isNeedValidated = isChecked;
	}
	
	@Override
	public boolean getConnectionCheck() {
		return isNeedValidated;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// No wrapped object is exposed, so unwrap always fails.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		throw new SQLException("not supported");
	}

	public Properties getJdbcProperties() {
	    return this.jdbcProperties;
	  }
	  
	public void setJdbcProperties(Properties jdbcProperties) {
	    this.jdbcProperties = jdbcProperties;
	  }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Returns null instead of throwing the declared exception.
        return null;
    }
}
