/*
 * Drives the UAPTransactionManagerProxy singleton through paired begin(propagation, 0) and
 * end(exception) calls, where end(null) commits and a non-null exception rolls back. Rows are
 * written with H2DataSources.exec and read back with committedIds, which the assertions treat as
 * showing only committed work. All tests share one static data source, and the table is emptied
 * before each test. After each test, the check that no current transaction manager remains means
 * every successful begin must be matched by an end, including on failing paths.
 */
package uap.mw.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

import nc.bs.mw.tran.IIerpTransactionProp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uap.mw.H2DataSources;
import uap.mw.ds.UAPDataSource;

/**
 * Propagation levels of UAP transactions over one H2 data source.
 */
public class UAPTransactionManagerProxyTest {
	private static final String DB = "transProxy";
	private static UAPDataSource ds;
	/**
	 * getInstance is expected to return one shared proxy, so each test instance drives the same
	 * transaction state for the current thread.
	 */
	private final UAPTransactionManagerProxy proxy = UAPTransactionManagerProxy.getInstance();

	@BeforeClass
	public static void createDataSource() throws Exception {
		ds = H2DataSources.create(DB, 1, 5);
	}

	@Before
	public void resetTable() throws Exception {
		H2DataSources.resetTable(DB);
	}

	@After
	public void noManagerLeft() {
		// A null current manager means every level begun in the test has been ended. A leftover
		// level would leak into the next test.
		assertNull(UAPTransactionManagerProxy.getCurTransManager());
	}

	@Test
	public void connectionsInOneTransactionAreTheSame() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		Connection first = ds.getConnection();
		first.close();
		Connection second = ds.getConnection();
		// Inside one transaction, closing does not release the connection. The next getConnection
		// returns the same wrapper object, so all statements share one physical transaction.
		assertSame(first, second);
		proxy.end(null);
	}

	@Test
	public void rowsCommitTogetherAtEnd() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		H2DataSources.exec(ds, "insert into t values(?)", 2);
		// Both inserts stay invisible as committed data until end commits them.
		assertEquals(Collections.emptyList(), H2DataSources.committedIds(DB));
		proxy.end(null);
		assertEquals(Arrays.asList(1, 2), H2DataSources.committedIds(DB));
		// Once the transaction ends, its connection is no longer counted as in use.
		assertEquals(0, ds.getInUsedConnection());
	}

	@Test
	public void endWithExceptionRollsBack() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		proxy.end(new Exception("failed"));
		assertEquals(Collections.emptyList(), H2DataSources.committedIds(DB));
		assertEquals(0, ds.getInUsedConnection());
	}

	@Test
	public void requiresNewCommitsWhileOuterRollsBack() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		// REQUIRESNEW runs as a separate transaction. Ending it commits row 2 at once, and the
		// later rollback of the outer level removes only row 1.
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRESNEW, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 2);
		proxy.end(null);
		assertEquals(Arrays.asList(2), H2DataSources.committedIds(DB));
		proxy.end(new Exception("outer failed"));
		assertEquals(Arrays.asList(2), H2DataSources.committedIds(DB));
	}

	@Test
	public void nestedRolledBackToSavepointKeepsOuterWork() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		proxy.begin(IIerpTransactionProp.TRANSACTION_NESTED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 2);
		// Rolling back a NESTED level undoes only row 2, as if to a savepoint. The outer level
		// stays active, so row 3 and the earlier row 1 both commit at the final end.
		proxy.end(new Exception("nested failed"));
		H2DataSources.exec(ds, "insert into t values(?)", 3);
		proxy.end(null);
		assertEquals(Arrays.asList(1, 3), H2DataSources.committedIds(DB));
	}

	@Test
	public void mandatoryWithoutTransactionAndNeverInsideOneFail() throws Exception {
		try {
			// A failing begin pushes no level, so no end is needed here.
			proxy.begin(IIerpTransactionProp.TRANSACTION_MANDATORY, 0);
			fail("MANDATORY began without a transaction");
		} catch (TransactionRequiredException expected) {
		}
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		try {
			// NEVER inside an active transaction throws SystemException and leaves the outer
			// REQUIRED level usable, as the insert and commit below show.
			proxy.begin(IIerpTransactionProp.TRANSACTION_NEVER, 0);
			fail("NEVER began inside a transaction");
		} catch (SystemException expected) {
		}
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		proxy.end(null);
		assertEquals(Arrays.asList(1), H2DataSources.committedIds(DB));
	}

	@Test
	public void userTransactionRollbackUndoesItsRowsAndThoseOfItsRequiresNewLevel() throws Exception {
		UAPUserTransanction ut = new UAPUserTransanction();
		ut.begin();
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRESNEW, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 3);
		proxy.end(null);
		try {
			// Even a transaction started by user code does not satisfy MANDATORY here, which
			// throws NotSupportedException instead.
			proxy.begin(IIerpTransactionProp.TRANSACTION_MANDATORY, 0);
			fail("MANDATORY began inside a user transaction");
		} catch (NotSupportedException expected) {
		}
		// The test expects rollback to undo row 1 and also row 3, even though the REQUIRESNEW
		// level that wrote row 3 had already ended.
		ut.rollback();
		ut.begin();
		H2DataSources.exec(ds, "insert into t values(?)", 2);
		ut.commit();
		assertEquals(Arrays.asList(2), H2DataSources.committedIds(DB));
	}

	@Test
	public void commitAfterAFailedUserBeginLeavesTheContainerTransaction() throws Exception {
		// SUPPORTS begins a level with no transaction, so a user transaction can begin and commit
		// inside it.
		proxy.begin(IIerpTransactionProp.TRANSACTION_SUPPORTS, 0);
		UAPUserTransanction ut = new UAPUserTransanction();
		ut.begin();
		ut.commit();
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		try {
			// Inside a REQUIRED level, a user begin fails. The commit that follows then throws
			// SystemException rather than committing the container's transaction.
			ut.begin();
			fail("user transaction began inside a container transaction");
		} catch (NotSupportedException expected) {
		}
		try {
			ut.commit();
			fail("commit of a failed begin succeeded");
		} catch (SystemException expected) {
		}
		// Two ends match the REQUIRED and SUPPORTS levels. The exception ends the REQUIRED level
		// and rolls back row 1.
		proxy.end(new Exception("undo"));
		proxy.end(null);
		assertEquals(Collections.emptyList(), H2DataSources.committedIds(DB));
	}
}
