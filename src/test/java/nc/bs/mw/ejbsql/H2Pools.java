package nc.bs.mw.ejbsql;

import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import nc.bs.mw.ejb.xares.IerpDataSource;
import nc.bs.mw.fm.ServiceManager;
import nc.bs.mw.pm.EJBDataSource;
import nc.middleware.tran.IerpTransactionPool;

/**
 * Test environment: a ServiceManager holding the transaction pool, and NC pools over H2
 * in-memory databases, each with a table T(ID).
 */
final class H2Pools {
	/**
	 * Each pool gets its own name and so its own in-memory database. Rows from one test never show
	 * up in another.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private H2Pools() {
	}

	/** Makes the transaction proxy find a pool, without starting the server. */
	static void installTransactionPool() throws Exception {
		ServiceManager sm = ServiceManager.getDefaultServiceManager();
		if (sm == null) {
			// The private constructor is used by reflection so that no server has to start.
			Constructor<ServiceManager> c = ServiceManager.class.getDeclaredConstructor(File.class, String.class);
			c.setAccessible(true);
			sm = c.newInstance(new File("target"), "ejbsql-test");
		}
		// Installed once. Later tests on the same ServiceManager reuse the pool.
		if (sm.getSystemProperty(IerpTransactionPool.IERP_TRANSACTION_POOL_NAME) == null) {
			sm.setSystemProperty(IerpTransactionPool.IERP_TRANSACTION_POOL_NAME, new IerpTransactionPool());
		}
	}

	/** Forgets any transaction manager a failed test left on this thread. */
	static void clearThread() {
		new IerpTransactionPool().removeTransactionManager(Thread.currentThread());
	}

	static String url(IerpXADataSource ds) {
		return ds.getDbUrl();
	}

	/** A pool configured as prop.xml does for the NC pool over any JDBC driver. */
	static IerpXADataSource newDataSource(int min, int max) throws Exception {
		String name = "ncpool" + SEQ.incrementAndGet();
		EJBDataSource eds = new EJBDataSource();
		eds.dataSourceName = name;
		eds.databaseType = "H2";
		eds.driverClassName = "org.h2.Driver";
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
		// Without it, table T would vanish before the pool or has() connects.
		eds.databaseUrl = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		eds.user = "sa";
		eds.password = "";
		eds.dataSourceClassName = IerpDataSource.class.getName();
		eds.xaDataSourceClassName = nc.bs.mw.ejb.xares.IerpXADataSource.class.getName();
		eds.minCon = min;
		eds.maxCon = max;
		// The table is created over a direct driver connection before the pool opens any
		// connection of its own.
		try (Connection c = DriverManager.getConnection(eds.databaseUrl, "sa", "");
				Statement s = c.createStatement()) {
			s.execute("CREATE TABLE T(ID INT PRIMARY KEY)");
		}
		IerpXADataSource ds = new IerpXADataSource();
		ds.init(eds);
		return ds;
	}

	/** Writes one row through a connection of the pool and closes it. */
	static void insert(IerpXADataSource ds, int id) throws SQLException {
		Connection c = ds.getConnection();
		try (Statement s = c.createStatement()) {
			s.executeUpdate("INSERT INTO T VALUES(" + id + ")");
		}
		// Outside a transaction this close commits the row. Inside one, the row waits for the
		// transaction's end.
		c.close();
	}

	/** Whether a committed row with this id is in the data source's database. */
	static boolean has(IerpXADataSource ds, int id) throws SQLException {
		// Reads over a separate driver connection, so only committed rows are counted.
		try (Connection c = DriverManager.getConnection(url(ds), "sa", "");
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM T WHERE ID=" + id)) {
			rs.next();
			// ID is the primary key, so the count is 0 or 1.
			return rs.getInt(1) == 1;
		}
	}
}
