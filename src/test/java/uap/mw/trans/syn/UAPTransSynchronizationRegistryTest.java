/*
 * Tests UAPTransSynchronizationRegistry against transactions begun and ended through
 * UAPTransactionManagerProxy. It covers synchronization callbacks on commit and rollback,
 * transaction status, resources kept per transaction, and the rollback-only mark. One static data
 * source is shared, the table is emptied before each test, and each test must end every level it
 * begins, or the after-test check of the current manager fails.
 */
package uap.mw.trans.syn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.transaction.Status;
import javax.transaction.Synchronization;

import nc.bs.mw.tran.IIerpTransactionProp;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uap.mw.H2DataSources;
import uap.mw.ds.UAPDataSource;
import uap.mw.trans.UAPTransactionManagerProxy;

/**
 * Synchronizations, resources and rollback marks through the registry.
 */
public class UAPTransSynchronizationRegistryTest {
	private static final String DB = "transRegistry";
	private static UAPDataSource ds;
	private final UAPTransactionManagerProxy proxy = UAPTransactionManagerProxy.getInstance();
	private final UAPTransSynchronizationRegistry registry = UAPTransSynchronizationRegistry
			.getInstance();

	@BeforeClass
	public static void createDataSource() throws Exception {
		ds = H2DataSources.create(DB, 1, 3);
	}

	@Before
	public void resetTable() throws Exception {
		H2DataSources.resetTable(DB);
	}

	@After
	public void noManagerLeft() {
		assertNull(UAPTransactionManagerProxy.getCurTransManager());
	}

	/**
	 * Registers on whichever transaction is current, so it must be called after begin. The
	 * returned list records callbacks in the order they arrive.
	 */
	private List<String> registerRecorder() {
		final List<String> events = new ArrayList<String>();
		registry.registerInterposedSynchronization(new Synchronization() {
			public void beforeCompletion() {
				events.add("before");
			}

			public void afterCompletion(int status) {
				events.add("after:" + status);
			}
		});
		return events;
	}

	@Test
	public void synchronizationSeesCommit() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		List<String> events = registerRecorder();
		proxy.end(null);
		// On commit, beforeCompletion runs first, then afterCompletion with STATUS_COMMITTED.
		assertEquals(Arrays.asList("before", "after:" + Status.STATUS_COMMITTED), events);
	}

	@Test
	public void synchronizationSeesRollback() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		List<String> events = registerRecorder();
		proxy.end(new Exception("failed"));
		// On rollback through an exception, beforeCompletion is not called. Only afterCompletion
		// runs, with STATUS_ROLLEDBACK.
		assertEquals(Arrays.asList("after:" + Status.STATUS_ROLLEDBACK), events);
	}

	@Test
	public void statusOutsideTransactionIsNoTransaction() throws Exception {
		assertEquals(Status.STATUS_NO_TRANSACTION, registry.getTransactionStatus());
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		assertEquals(Status.STATUS_ACTIVE, registry.getTransactionStatus());
		proxy.end(null);
	}

	@Test
	public void resourceIsReadBackInItsTransactionOnly() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		registry.putResource("k", "v");
		assertEquals("v", registry.getResource("k"));
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRESNEW, 0);
		// Resources belong to one transaction. The REQUIRESNEW level cannot see the outer value,
		// the outer value is visible again after that level ends, and it is gone once the outer
		// level ends.
		assertNull(registry.getResource("k"));
		proxy.end(null);
		assertEquals("v", registry.getResource("k"));
		proxy.end(null);
		assertNull(registry.getResource("k"));
	}

	@Test
	public void setRollbackOnlyMakesEndRollBack() throws Exception {
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		H2DataSources.exec(ds, "insert into t values(?)", 1);
		registry.setRollbackOnly();
		assertTrue(registry.getRollbackOnly());
		// Once rollback-only is set, end(null) rolls back instead of committing, so row 1 is not
		// kept.
		proxy.end(null);
		assertEquals(Collections.emptyList(), H2DataSources.committedIds(DB));
	}
}
