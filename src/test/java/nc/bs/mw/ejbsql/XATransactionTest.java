/*
 * Drives container-managed and bean-managed transactions over NC pools on H2, and checks commits,
 * rollbacks, nesting rules and failure paths by reading committed rows through a separate
 * connection. Container levels open with proxy.begin and close with proxy.end, where a non-null
 * exception means roll back. User transactions go through IerpUserTransaction, each with its own
 * proxy. Proxies on one thread share that thread's manager, which manager() reads back, so a new
 * proxy's begin nests inside the current level. Failure tests close the database connection under
 * a pooled one or enlist an XA resource that fails on purpose, then check that the error reaches
 * the caller and that the manager and XA connections are released.
 */
package nc.bs.mw.ejbsql;

import static nc.bs.mw.ejbsql.H2Pools.has;
import static nc.bs.mw.ejbsql.H2Pools.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import javax.ejb.EJBException;
import javax.naming.NamingException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import nc.bs.mw.sql.IerpConnection;
import nc.bs.mw.tran.IIerpTransactionProp;
import nc.bs.mw.tran.IerpTransactionManagerProxy;
import nc.bs.mw.tran.IerpUserTransaction;
import nc.middleware.tran.IerpTransactionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transactions of IerpTransactionManagerProxy and IerpUserTransaction over NC pools.
 */
public class XATransactionTest {
	/**
	 * The isolation level passed to every begin.
	 */
	private static final int ISOLATION = Connection.TRANSACTION_READ_COMMITTED;

	/**
	 * Outer levels use this proxy; inner levels use new proxies and still nest, because the
	 * manager is looked up by thread.
	 */
	private final IerpTransactionManagerProxy proxy = new IerpTransactionManagerProxy();

	@Before
	public void setUp() throws Exception {
		H2Pools.installTransactionPool();
	}

	@After
	public void tearDown() {
		H2Pools.clearThread();
	}

	private IerpUserTransaction userTransaction() {
		IerpUserTransaction ut = new IerpUserTransaction();
		// A fresh proxy is set on each user transaction before any begin.
		ut.setIerpTransactionManagerProxy(new IerpTransactionManagerProxy());
		return ut;
	}

	private IerpTransactionManager manager() throws NamingException {
		// The calling thread's manager; the tests expect null once its last level has ended.
		return proxy.getTransaction(Thread.currentThread());
	}

	/** Closes the database connection under the pool connection this thread's transaction holds. */
	private static void closeUnderlying(IerpXADataSource ds) throws Exception {
		// Inside a transaction getConnection returns the already enlisted pool connection, so
		// unwrap closes the database connection under it and the next commit or rollback on it
		// fails.
		ds.getConnection().unwrap(Connection.class).close();
	}

	/** Enlists in the current transaction a resource whose prepare, or else resume, fails. */
	private void enlistFailing(final boolean onPrepare) throws Exception {
		// Only the chosen step fails: prepare when onPrepare is true, otherwise start with
		// TMRESUME, the flag used when a suspended transaction is resumed.
		nc.bs.mw.tranxa.IerpXAResource r = new nc.bs.mw.tranxa.IerpXAResource(new XAResource() {
			public void start(Xid x, int flags) throws XAException {
				if (!onPrepare && flags == TMRESUME) throw new XAException(XAException.XAER_RMFAIL);
			}
			public int prepare(Xid x) throws XAException {
				if (onPrepare) throw new XAException(XAException.XAER_RMFAIL);
				return XA_OK;
			}
			public void end(Xid x, int flags) {}
			public void commit(Xid x, boolean onePhase) {}
			public void rollback(Xid x) {}
			public void forget(Xid x) {}
			public Xid[] recover(int flag) { return new Xid[0]; }
			public boolean isSameRM(XAResource other) { return other == this; }
			public int getTransactionTimeout() { return 0; }
			public boolean setTransactionTimeout(int seconds) { return false; }
		});
		r.setDatabaseType(0);
		// The resource carries a pool connection marked closed, with no database connection behind
		// it.
		IerpConnection con = new IerpConnection();
		con.setClosed(true);
		r.setIerpConnection(con);
		// Enlisted in the thread's current transaction, beside any pool connections it already
		// holds.
		manager().getTransaction().enlistResource(r);
	}

	@Test
	public void containerTransactionCommitsOrRollsBackOneSource() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(2, 5);

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		Connection first = ds.getConnection();
		first.createStatement().executeUpdate("INSERT INTO T VALUES(1)");
		first.close();
		// Within one transaction a closed connection stays bound to it, so the next request
		// returns the same object.
		assertSame("same transaction, same connection", first, ds.getConnection());
		insert(ds, 2);
		proxy.end(null);
		assertTrue(has(ds, 1));
		assertTrue(has(ds, 2));

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 3);
		// A non-null exception makes end roll back, so row 3 is never committed.
		proxy.end(new Exception("business failure"));
		assertFalse(has(ds, 3));

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 4);
		// Rollback-only makes end(null) roll back as well.
		proxy.setRollbackOnly();
		proxy.end(null);
		assertFalse(has(ds, 4));
	}

	@Test
	public void containerTransactionCommitsOrRollsBackTwoSources() throws Exception {
		IerpXADataSource ds1 = H2Pools.newDataSource(1, 5);
		IerpXADataSource ds2 = H2Pools.newDataSource(1, 5);

		// Both data sources join one transaction; they commit together and then roll back
		// together.
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds1, 1);
		insert(ds2, 1);
		proxy.end(null);
		assertTrue(has(ds1, 1));
		assertTrue(has(ds2, 1));

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds1, 2);
		insert(ds2, 2);
		proxy.end(new Exception("business failure"));
		assertFalse(has(ds1, 2));
		assertFalse(has(ds2, 2));
	}

	@Test
	public void requiresNewCommitsWhileOuterRollsBack() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(2, 5);

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 1);
		IerpTransactionManagerProxy inner = new IerpTransactionManagerProxy();
		// REQUIRESNEW suspends the outer transaction, so row 2 commits at inner.end, and row 3
		// goes into the resumed outer one.
		inner.begin(IIerpTransactionProp.TRANSACTION_REQUIRESNEW, ISOLATION);
		insert(ds, 2);
		inner.end(null);
		insert(ds, 3);
		proxy.end(new Exception("outer fails"));

		assertTrue("inner level committed on its own", has(ds, 2));
		assertFalse(has(ds, 1));
		assertFalse(has(ds, 3));
	}

	@Test
	public void requiredJoinsTheOuterTransaction() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(2, 5);

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		Connection outer = ds.getConnection();
		IerpTransactionManagerProxy inner = new IerpTransactionManagerProxy();
		inner.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		// REQUIRED joins the outer transaction, so the inner level gets the outer level's
		// connection.
		assertSame(outer, ds.getConnection());
		insert(ds, 1);
		inner.end(null);
		// The joined level's end does not commit; the outer rollback undoes row 1.
		proxy.end(new Exception("outer fails"));

		assertFalse("joined work ends with the outer transaction", has(ds, 1));
	}

	@Test
	public void userTransactionCommitsOrRollsBack() throws Exception {
		// No idle connection at the start: the first transaction gets a new one, the later ones
		// the freed one.
		IerpXADataSource ds = H2Pools.newDataSource(0, 5);

		IerpUserTransaction ut = userTransaction();
		ut.begin();
		insert(ds, 1);
		ut.commit();
		assertTrue(has(ds, 1));

		ut.begin();
		insert(ds, 2);
		ut.rollback();
		assertFalse(has(ds, 2));

		ut.begin();
		insert(ds, 3);
		ut.setRollbackOnly();
		ut.commit();
		assertFalse(has(ds, 3));
		// After commit, rollback and rollback-only ends, every XA connection is back in the pool.
		assertTrue(ds.getUsedXAConnection() == 0);
	}

	@Test
	public void mandatoryWithoutTransactionAndBeanManagedAreRefused() throws Exception {
		try {
			// MANDATORY needs an open transaction and this thread has none.
			proxy.begin(IIerpTransactionProp.TRANSACTION_MANDATORY, ISOLATION);
			fail("MANDATORY began without a transaction");
		} catch (TransactionRequiredException expected) {
		}
		try {
			proxy.begin(IIerpTransactionProp.BEAN_MANAGE_TRANSACTION, ISOLATION);
			fail("BEAN_MANAGE_TRANSACTION was accepted");
		} catch (NotSupportedException expected) {
		}
	}

	@Test
	public void neverInsideTransactionFailsAndOuterStillCommits() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 5);
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 1);
		try {
			// NEVER inside a transaction throws SystemException; the refused begin leaves the
			// outer level open, so end(null) still commits row 1.
			new IerpTransactionManagerProxy().begin(IIerpTransactionProp.TRANSACTION_NEVER, ISOLATION);
			fail("NEVER began inside a transaction");
		} catch (SystemException expected) {
		}
		proxy.end(null);
		assertTrue(has(ds, 1));
	}

	@Test
	public void secondUserBeginOnSameThreadFails() throws Exception {
		IerpUserTransaction ut = userTransaction();
		ut.begin();
		try {
			// A second user transaction on the same thread is refused even through another proxy;
			// the same one begun twice fails differently.
			userTransaction().begin();
			fail("nested user transaction began");
		} catch (NotSupportedException expected) {
		}
		try {
			ut.begin();
			fail("same user transaction began twice");
		} catch (SystemException expected) {
		}
		ut.rollback();
	}

	@Test
	public void failedCommitOrRollbackReachesTheCaller() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 5);

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 1);
		closeUnderlying(ds);
		try {
			// A failed commit reaches the caller as EJBException, the row is rolled back, the
			// manager leaves the thread and the XA connection returns.
			proxy.end(null);
			fail("a failed commit ended normally");
		} catch (EJBException expected) {
		}
		assertFalse(has(ds, 1));
		assertNull("the manager left the thread", manager());
		assertEquals(0, ds.getUsedXAConnection());

		IerpUserTransaction ut = userTransaction();
		ut.begin();
		insert(ds, 2);
		closeUnderlying(ds);
		try {
			// A failed rollback reaches the caller as SystemException and still clears the
			// thread's manager.
			ut.rollback();
			fail("a failed rollback ended normally");
		} catch (SystemException expected) {
		}
		assertNull(manager());
	}

	@Test
	public void failedBranchDoesNotStopTheOthers() throws Exception {
		IerpXADataSource ds1 = H2Pools.newDataSource(1, 5);
		IerpXADataSource ds2 = H2Pools.newDataSource(1, 5);

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds1, 1);
		insert(ds2, 1);
		// Only ds1's branch is broken; ds2 must still commit and every connection must be freed.
		closeUnderlying(ds1);
		try {
			proxy.end(null);
			fail("a partial commit ended normally");
		} catch (EJBException expected) {
		}
		assertTrue("the second branch still commits", has(ds2, 1));

		IerpUserTransaction ut = userTransaction();
		ut.begin();
		insert(ds1, 2);
		insert(ds2, 2);
		closeUnderlying(ds1);
		try {
			ut.rollback();
			fail("a failed rollback ended normally");
		} catch (SystemException expected) {
		}
		assertEquals("every connection released", 0, ds1.getUsedXAConnection() + ds2.getUsedXAConnection());
	}

	@Test
	public void failedPrepareRollsBackAndSaysSo() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 5);
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 1);
		// Prepare fails, so the commit becomes a rollback and end reports it with a
		// RollbackException as cause.
		enlistFailing(true);
		try {
			proxy.end(null);
			fail("a rolled back commit ended normally");
		} catch (EJBException expected) {
			assertTrue(expected.getCause() instanceof RollbackException);
		}
		assertFalse(has(ds, 1));
	}

	@Test
	public void failedResumeRollsBackEveryLevel() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 5);
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 1);
		enlistFailing(false);
		// REQUIRESNEW suspends the outer transaction, which holds the resource that fails on
		// resume.
		new IerpTransactionManagerProxy().begin(IIerpTransactionProp.TRANSACTION_REQUIRESNEW, ISOLATION);
		try {
			// Ending the inner level tries to resume the outer one; the resume fails, so every
			// level is rolled back and the manager is removed.
			manager().rollback();
			fail("the outer transaction was not resumed, yet rollback ended normally");
		} catch (SystemException expected) {
		}
		assertNull(manager());
		assertEquals("the outer transaction was rolled back too", 0, ds.getUsedXAConnection());
	}

	@Test
	public void rolledBackOrRefusedNestedLevelsLeaveTheStackBalanced() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(1, 5);
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 1);
		new IerpTransactionManagerProxy().begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		// Rolling back a joined REQUIRED level dooms the shared transaction, so the outer
		// end(null) rolls back too.
		manager().rollback();
		proxy.end(null);
		assertFalse("the joined level's rollback dooms the shared transaction", has(ds, 1));
		assertNull(manager());

		IerpUserTransaction ut = userTransaction();
		ut.begin();
		try {
			// NEVER is refused inside a user transaction as well, and the user transaction can
			// still commit and clear the manager.
			new IerpTransactionManagerProxy().begin(IIerpTransactionProp.TRANSACTION_NEVER, ISOLATION);
			fail("NEVER began inside a user transaction");
		} catch (SystemException expected) {
		}
		ut.commit();
		assertNull(manager());
	}

	@Test
	public void rollbackOnlyAndMissingTransactionAreReported() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		proxy.setRollbackOnly();
		assertTrue(proxy.getRollbackOnly());
		// NOTSUPPORTED suspends the rollback-only transaction, so the manager reports no
		// transaction; each begin gets its own end.
		proxy.begin(IIerpTransactionProp.TRANSACTION_NOTSUPPORTED, ISOLATION);
		assertEquals(Status.STATUS_NO_TRANSACTION, manager().getStatus());
		proxy.end(null);
		proxy.end(null);
	}

	@Test
	public void userTransactionIsCachedAndAFailedBeginKeepsNoManager() throws Exception {
		// beginUserTransaction on a thread with no manager creates one, and the user transaction
		// stays cached after rollback.
		proxy.beginUserTransaction().rollback();
		assertNotNull("cached for a thread that had no manager", proxy.getIerpUserTransaction());

		// A SUPPORTS level with no transaction still lets a user transaction begin and commit.
		proxy.begin(IIerpTransactionProp.TRANSACTION_SUPPORTS, ISOLATION);
		IerpUserTransaction ut = userTransaction();
		ut.begin();
		ut.commit();
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		try {
			// Inside a REQUIRED level the user transaction cannot begin, and commit fails because
			// its own transaction has already ended.
			ut.begin();
			fail("user transaction began inside a container transaction");
		} catch (NotSupportedException expected) {
		}
		try {
			ut.commit();
			fail("commit went on with the ended transaction");
		} catch (SystemException expected) {
		}
		proxy.end(null);
	}
}
