/*
 * Tests the pooling UAPDataSource outside any transaction. Each test builds its own H2-backed data
 * source through H2DataSources under a distinct name, borrows connections with getConnection, and
 * checks the pool's counters through UAPDSMonitor or the data source itself. Borrowed connections
 * are DBConnection wrappers. The physical helper reaches the JDBC connection underneath, so a test
 * can tell a wrapper close, which returns the connection to the pool, from a real close of the
 * database connection.
 */
package uap.mw.ds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import nc.bs.mw.sql.NCNativeConnectionExtractor;

import org.h2.jdbc.JdbcConnection;
import org.junit.Test;

import uap.mw.H2DataSources;

/**
 * Pooling of UAPDataSource outside transactions.
 */
public class UAPDataSourceTest {

	/**
	 * The cast throws ClassCastException if getConnection ever hands back something other than a
	 * DBConnection, so every test here depends on the pool wrapping its connections that way.
	 */
	private static Connection physical(Connection conn) {
		return ((DBConnection) conn).getPhysicalConnection();
	}

	@Test
	public void closedConnectionGoesBackToPool() throws Exception {
		UAPDataSource ds = H2DataSources.create("dsReturn", 1, 3);
		UAPDSMonitor monitor = new UAPDSMonitor(ds);
		Connection conn = ds.getConnection();
		// Both unwrap and the native extractor must reach the very same H2 JdbcConnection object,
		// not merely an equal one.
		assertSame(conn.unwrap(JdbcConnection.class), NCNativeConnectionExtractor.getNativeConnection(conn));
		assertEquals(1, monitor.getInUsedConnection());
		assertEquals(0, monitor.getFreeConnection());
		// Closing the wrapper moves it from in use to free. The wrapper then reports closed while
		// its physical connection stays open for the next borrower.
		conn.close();
		assertEquals(0, monitor.getInUsedConnection());
		assertEquals(1, monitor.getFreeConnection());
		assertTrue(conn.isClosed());
		assertFalse(physical(conn).isClosed());
	}

	@Test
	public void allBorrowedLeavesNoPermitAndReturnedOneIsReused() throws Exception {
		UAPDataSource ds = H2DataSources.create("dsPermit", 0, 2);
		UAPDSMonitor monitor = new UAPDSMonitor(ds);
		Connection first = ds.getConnection();
		Connection second = ds.getConnection();
		// Two borrows from a pool created with 0 and 2 leave no permit. Closing one gives back
		// exactly one permit.
		assertEquals(0, monitor.getPoolConnPermit());
		first.close();
		assertEquals(1, monitor.getPoolConnPermit());
		// The pool hands out the same wrapper object again, not just the same physical connection.
		assertSame(first, ds.getConnection());
		second.close();
	}

	@Test
	public void failingCheckSqlReplacesConnections() throws Exception {
		UAPDataSource ds = H2DataSources.create("dsCheck", 2, 2);
		Connection a = ds.getConnection();
		Connection b = ds.getConnection();
		// The physical connections are saved before closing, since the wrappers themselves go back
		// into the pool and may be reused.
		List<Connection> old = new ArrayList<Connection>();
		old.add(physical(a));
		old.add(physical(b));
		a.close();
		b.close();
		// The check SQL fails because the table does not exist. With true as the first argument,
		// the test expects both idle physical connections to be closed and replaced, so the next
		// two borrows get fresh ones.
		ds.checkConn(true, "select * from no_such_table");
		Connection c = ds.getConnection();
		Connection d = ds.getConnection();
		assertFalse(old.contains(physical(c)));
		assertFalse(old.contains(physical(d)));
		assertTrue(old.get(0).isClosed() && old.get(1).isClosed());
		c.close();
		d.close();
	}

	@Test
	public void setMaxConnectionChangesHowManyCanBeBorrowed() throws Exception {
		UAPDataSource ds = H2DataSources.create("dsResize", 0, 1);
		UAPDSMonitor monitor = new UAPDSMonitor(ds);
		// Raising the limit to 3 on a pool created with 1 as its last argument lets three borrows
		// succeed and leaves zero permits.
		monitor.setMaxConnection(3);
		List<Connection> borrowed = new ArrayList<Connection>();
		for (int i = 0; i < 3; i++) {
			borrowed.add(ds.getConnection());
		}
		assertEquals(3, monitor.getInUsedConnection());
		assertEquals(0, monitor.getPoolConnPermit());
		for (Connection conn : borrowed) {
			conn.close();
		}
	}

	@Test
	public void connGCClosesIdleConnectionsDownToMinimum() throws Exception {
		UAPDataSource ds = H2DataSources.create("dsGC", 1, 4);
		List<Connection> borrowed = new ArrayList<Connection>();
		for (int i = 0; i < 3; i++) {
			borrowed.add(ds.getConnection());
		}
		for (Connection conn : borrowed) {
			conn.close();
		}
		assertEquals(3, ds.getFreeConnection());
		// connTimeOut is a static field of UAPDBConnectionPool, so it is read and written with a
		// null target. It is restored in finally because every pool in the test run shares it.
		Field timeOut = UAPDBConnectionPool.class.getDeclaredField("connTimeOut");
		timeOut.setAccessible(true);
		long saved = timeOut.getLong(null);
		try {
			timeOut.setLong(null, 0L);
			// A timeout of 0 combined with a short wait makes every idle connection count as
			// expired when connGC runs.
			Thread.sleep(20);
			ds.connGC();
		} finally {
			timeOut.setLong(null, saved);
		}
		// Of three free connections, one is kept and two are closed, so the free count drops from
		// 3 to 1. Which physical connection survives is not asserted.
		assertEquals(1, ds.getFreeConnection());
		int closed = 0;
		for (Connection conn : borrowed) {
			closed += physical(conn).isClosed() ? 1 : 0;
		}
		assertEquals(2, closed);
	}

	@Test
	public void preparedStatementsArePooledUpToCacheSize() throws Exception {
		UAPDataSource ds = H2DataSources.create("dsPsCache", 1, 1);
		// With a cache size of 1, the first statement closed ("select 1") is kept. The second
		// ("select 2") has its real statement closed when it is closed.
		ds.setPreparedStatementCacheSize(1);
		Connection conn = ds.getConnection();
		PreparedStatement cached = conn.prepareStatement("select 1");
		cached.close();
		PreparedStatement beyond = conn.prepareStatement("select 2");
		beyond.close();
		conn.close();
		conn = ds.getConnection();
		// The cache outlives the return to the pool. With a pool of one connection, the
		// re-borrowed connection gives back the same statement object for the same SQL.
		assertSame(cached, conn.prepareStatement("select 1"));
		assertTrue(((UAPPreparedStatement) beyond).getRealStatement().isClosed());
		// A UAPPreparedStatement built directly around a physical statement with null as its
		// second argument still closes the real statement on close.
		UAPPreparedStatement bare = new UAPPreparedStatement(physical(conn).prepareStatement("select 3"), null);
		bare.close();
		assertTrue(bare.getRealStatement().isClosed());
		conn.close();
	}
}
