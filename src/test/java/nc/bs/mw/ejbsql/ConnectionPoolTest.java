/*
 * Tests the NC pool over fresh H2 in-memory databases: connections taken outside a transaction and
 * those taken inside one are counted apart, and DataSourceMonitor reports both counts. Each test
 * builds its own pool with its own database, so rows never carry over between tests. setUp
 * installs the transaction pool that IerpTransactionManagerProxy looks up. tearDown drops any
 * manager a failing test left on the thread, so an unended transaction does not leak into the next
 * test.
 */
package nc.bs.mw.ejbsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;

import nc.bs.mw.ejbsql.manage.DataSourceMonitor;
import nc.bs.mw.sql.IerpConnection;
import nc.bs.mw.sql.NCNativeConnectionExtractor;
import nc.bs.mw.sql.validator.monitor.ProxyMonitor;
import nc.bs.mw.tran.IIerpTransactionProp;
import nc.bs.mw.tran.IerpTransactionManagerProxy;

import org.h2.jdbc.JdbcConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The NC connection pool outside and inside transactions, its monitor and its helpers.
 */
public class ConnectionPoolTest {

	@Before
	public void setUp() throws Exception {
		H2Pools.installTransactionPool();
	}

	@After
	public void tearDown() {
		H2Pools.clearThread();
	}

	@Test
	public void fullPoolRefusesAndFreedConnectionIsHandedOutAgain() throws Exception {
		// conMin 1 and conMax 2, so two handed-out connections fill the pool and the third request
		// must fail.
		IerpXADataSource ds = H2Pools.newDataSource(1, 2);
		Connection first = ds.getConnection();
		ds.getConnection();
		try {
			ds.getConnection();
			fail("a third connection past conMax=2");
		} catch (SQLException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("connection pool is full?"));
		}
		// Closing returns the pool connection to the free list; the next request gets the same
		// handle object back.
		first.close();
		assertSame(first, ds.getConnection());
	}

	@Test
	public void closeOutsideTransactionCommits() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 2);
		Connection c = ds.getConnection();
		c.setAutoCommit(false);
		c.createStatement().executeUpdate("INSERT INTO T VALUES(1)");
		// With no transaction open, close commits the pending insert; has() reads through a
		// separate DriverManager connection, so it sees only committed rows.
		c.close();
		assertTrue(H2Pools.has(ds, 1));
	}

	@Test
	public void monitorShowsUsedAndFreeCounts() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(2, 5);
		DataSourceMonitor monitor = new DataSourceMonitor(ds);
		// With conMin 2, the plain and XA free counts both start at 2.
		assertEquals("conMin kept from the start", 2, monitor.getFreeConnection());
		assertEquals(2, monitor.getFreeXAConnection());

		Connection plain = ds.getConnection();
		assertEquals(1, monitor.getUsedConnection());
		assertEquals(1, monitor.getFreeConnection());

		IerpTransactionManagerProxy proxy = new IerpTransactionManagerProxy();
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, Connection.TRANSACTION_READ_COMMITTED);
		// Inside the transaction the connection comes from the XA side, so the plain counts stay
		// at one used and one free.
		ds.getConnection();
		assertEquals(1, monitor.getUsedXAConnection());
		assertEquals(1, monitor.getFreeXAConnection());
		proxy.end(null);
		plain.close();
		// end commits and frees the XA connection, and close frees the plain one, so both used
		// counts drop to zero.
		assertEquals(0, monitor.getUsedXAConnection());
		assertEquals(0, monitor.getUsedConnection());

		// The monitor reports the data source's login timeout; it is set back to 20 afterwards.
		ds.setLoginTimeout(30);
		assertEquals("login timeout in seconds", 30, monitor.getConnectionTimeout());
		ds.setLoginTimeout(20);
	}

	@Test
	public void extractorReturnsDriverConnection() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 2);
		Connection plain = ds.getConnection();
		// Outside a transaction, the extractor and unwrap reach the same H2 driver connection.
		assertSame(plain.unwrap(JdbcConnection.class), NCNativeConnectionExtractor.getNativeConnection(plain));

		IerpTransactionManagerProxy proxy = new IerpTransactionManagerProxy();
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, Connection.TRANSACTION_READ_COMMITTED);
		Connection xa = ds.getConnection();
		assertFalse("handle of a live XA connection", ((IerpConnection) xa).getPhysicalConnection().isClosed());
		Connection nativeXa = NCNativeConnectionExtractor.getNativeConnection(xa);
		assertTrue(nativeXa instanceof JdbcConnection);
		// For an XA connection the extractor still gives the H2 connection that unwrap finds.
		assertSame(xa.unwrap(JdbcConnection.class), nativeXa);
		proxy.end(null);
	}

	@Test
	public void heartbeatThrowsOffInactiveConnection() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(2, 5);
		IerpConnection stale = (IerpConnection) ds.getConnection();
		IerpConnection fresh = (IerpConnection) ds.getConnection();
		// Active time set one minute past maxIdleTime, so the heartbeat must treat this connection
		// as idle too long.
		stale.setActiveTime(System.currentTimeMillis() - IerpXADataSource.maxIdleTime - 60000);
		Connection staleNative = stale.getPhysicalConnection();

		ProxyMonitor monitor = ProxyMonitor.instance();
		monitor.turnonMonitors();
		monitor.addMonitorProxy(stale);
		monitor.addMonitorProxy(fresh);
		// The heartbeat runs on its own thread; the loop polls every 20 ms for up to 10 seconds
		// until the stale physical connection closes.
		Thread beat = new Thread(monitor.getMonitor(20));
		beat.start();
		try {
			long deadline = System.currentTimeMillis() + 10000;
			while (!staleNative.isClosed() && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
		} finally {
			// Monitors are turned off before the join so the heartbeat thread can finish, and
			// fresh is unregistered so it is not checked later.
			monitor.turnoffMonitors();
			beat.join(5000);
			monitor.removeMonitorProxy(fresh);
		}
		assertTrue("stale connection closed", staleNative.isClosed());
		assertEquals("stale connection left the pool", 3, ds.getPooledNum());
		// The recently active connection must survive the same heartbeat.
		assertFalse(fresh.getPhysicalConnection().isClosed());
	}
}
