package nc.bs.mw.ejbsql;

import static nc.bs.mw.ejbsql.H2Pools.has;
import static nc.bs.mw.ejbsql.H2Pools.insert;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

import nc.bs.mw.tran.IIerpTransactionProp;
import nc.bs.mw.tran.IerpTransactionManagerProxy;
import nc.bs.mw.tran.IerpUserTransaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transactions of IerpTransactionManagerProxy and IerpUserTransaction over NC pools.
 */
public class XATransactionTest {
	private static final int ISOLATION = Connection.TRANSACTION_READ_COMMITTED;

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
		ut.setIerpTransactionManagerProxy(new IerpTransactionManagerProxy());
		return ut;
	}

	@Test
	public void containerTransactionCommitsOrRollsBackOneSource() throws Exception {
		IerpXADataSource ds = H2Pools.newDataSource(2, 5);

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		Connection first = ds.getConnection();
		first.createStatement().executeUpdate("INSERT INTO T VALUES(1)");
		first.close();
		assertSame("same transaction, same connection", first, ds.getConnection());
		insert(ds, 2);
		proxy.end(null);
		assertTrue(has(ds, 1));
		assertTrue(has(ds, 2));

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 3);
		proxy.end(new Exception("business failure"));
		assertFalse(has(ds, 3));

		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, ISOLATION);
		insert(ds, 4);
		proxy.setRollbackOnly();
		proxy.end(null);
		assertFalse(has(ds, 4));
	}

	@Test
	public void containerTransactionCommitsOrRollsBackTwoSources() throws Exception {
		IerpXADataSource ds1 = H2Pools.newDataSource(1, 5);
		IerpXADataSource ds2 = H2Pools.newDataSource(1, 5);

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
		assertSame(outer, ds.getConnection());
		insert(ds, 1);
		inner.end(null);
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
		assertTrue(ds.getUsedXAConnection() == 0);
	}

	@Test
	public void mandatoryWithoutTransactionAndBeanManagedAreRefused() throws Exception {
		try {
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
}
