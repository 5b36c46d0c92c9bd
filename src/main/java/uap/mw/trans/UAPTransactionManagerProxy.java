package uap.mw.trans;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionRequiredException;

import nc.bs.logging.Log;
import nc.bs.mw.tran.IIerpTransactionProp;

import uap.mw.trans.itf.IUAPTransactionManager;
import uap.mw.trans.itf.IUAPTransactionManagerProxy;

/**
 * Entry to UAP transactions: finds the calling thread's manager in a thread-keyed map, creating it
 * on the thread's first begin.
 */
public class UAPTransactionManagerProxy implements IUAPTransactionManagerProxy {
	private static final Log log = Log.getInstance(UAPTransactionManagerProxy.class);

	/**
	 * Keyed by the Thread object itself. In this class, entries are removed only by beginOn after
	 * a failed begin and by endThreadDeath.
	 */
	private static final ConcurrentHashMap<Thread, IUAPTransactionManager> transactionMap = new ConcurrentHashMap<Thread, IUAPTransactionManager>();

	private static final UAPTransactionManagerProxy instance = new UAPTransactionManagerProxy();

	/**
	 * Every instance works on the same thread-keyed map; getInstance gives the shared one.
	 */
	public UAPTransactionManagerProxy() {
	}

	public static UAPTransactionManagerProxy getInstance() {
		return instance;
	}

	/**
	 * Live map of every thread that has a manager.
	 */
	public static ConcurrentHashMap<Thread, IUAPTransactionManager> getTransactionMap() {
		return transactionMap;
	}

	/**
	 * The calling thread's manager, or null when it has no open level.
	 */
	public static IUAPTransactionManager getCurTransManager() {
		return transactionMap.get(Thread.currentThread());
	}

	/**
	 * Opens a level with the propagation value; the isolation level is not used. Each successful
	 * begin must be ended by one end.
	 */
	public void begin(int prop, int isolateLevel) throws NotSupportedException, SystemException,
			NamingException, TransactionRequiredException {
		// Bean-managed transactions come only through beginUserTransaction, which calls beginOn
		// directly and so bypasses this check.
		if (prop == IIerpTransactionProp.BEAN_MANAGE_TRANSACTION) {
			throw new NotSupportedException("禁止使用BEAN_MANAGE_TRANSACTION");
		}
		IUAPTransactionManager tm = getCurTransManager();
		if (tm == null) {
			// MANDATORY is refused here only when the thread has no manager. With a manager
			// present, it goes on to beginOn like any other value.
			if (prop == IIerpTransactionProp.TRANSACTION_MANDATORY) {
				throw new TransactionRequiredException("have no transaction now");
			}
			// The new manager is in the map before its begin runs, so a failing begin depends on
			// beginOn to take it out again.
			tm = newManager();
		}
		beginOn(tm, prop);
	}

	/**
	 * Starts a bean-managed transaction on the calling thread, which must not be in one.
	 */
	public IUAPTransactionManager beginUserTransaction() throws NotSupportedException,
			SystemException, TransactionRequiredException, NamingException {
		IUAPTransactionManager tm = getCurTransManager();
		if (tm == null) {
			tm = newManager();
		} else if (tm.getTransaction() != null) {
			throw new NotSupportedException("have transaction exisist,do not support nested");
		}
		beginOn(tm, IIerpTransactionProp.BEAN_MANAGE_TRANSACTION);
		return tm;
	}

	private IUAPTransactionManager newManager() {
		Thread thread = Thread.currentThread();
		IUAPTransactionManager tm = new UAPTransactionManager();
		tm.setThread(thread);
		transactionMap.put(thread, tm);
		return tm;
	}

	/**
	 * A failed begin that left the manager without any level takes it out of the map.
	 */
	private void beginOn(IUAPTransactionManager tm, int prop) throws NotSupportedException,
			SystemException {
		tm.setTranProp(prop);
		try {
			tm.begin(prop);
		} finally {
			if (tm.getTranContext() == null) {
				// The two-argument remove drops the entry only while the thread still maps to this
				// very manager, so a newer manager for the thread survives.
				transactionMap.remove(tm.getThread(), tm);
			}
		}
	}

	/**
	 * Ends the innermost level: commits, or rolls back when ex is not null or the transaction is
	 * rollback only. With ex inside a NESTED level only that level's work is undone. Failures are
	 * logged.
	 */
	public void end(Exception ex) {
		IUAPTransactionManager tm = getCurTransManager();
		if (tm == null) {
			log.error("end without begin on thread " + Thread.currentThread().getName());
			return;
		}
		try {
			if (ex != null) {
				UAPTransactionContext ctx = tm.getTranContext();
				if (ctx != null && ctx.needRBPoint()) {
					try {
						tm.rollBackToCurInvokePoint();
					} catch (SQLException e) {
						log.error("rollback to savepoint error", e);
						// If the savepoint cannot be restored, the whole transaction is marked
						// rollback only instead.
						tm.setCurTransRollBack();
					}
				} else {
					tm.setCurTransRollBack();
				}
			}
			// This runs on both paths. After the mark set above, the level ends by rollback rather
			// than commit.
			tm.commit();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * True when the current transaction exists and is marked rollback only.
	 */
	public boolean getRollbackOnly() {
		IUAPTransactionManager tm = getCurTransManager();
		if (tm == null) {
			return false;
		}
		Transaction trans = tm.getTransaction();
		// instanceof is also false for a null transaction, so no separate null check is needed.
		return trans instanceof UAPTransaction && ((UAPTransaction) trans).getRollbackOnly();
	}

	public void setRollbackOnly() throws NamingException, RollbackException,
			HeuristicRollbackException, SystemException, HeuristicMixedException {
		IUAPTransactionManager tm = getCurTransManager();
		if (tm != null) {
			tm.setCurTransRollBack();
		}
	}

	/**
	 * The thread is dying: every level it still has is rolled back and its connections go back to
	 * the pools.
	 */
	public void endThreadDeath() {
		IUAPTransactionManager tm = getCurTransManager();
		if (tm == null) {
			return;
		}
		try {
			tm.rollbackAll();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// In finally, so the thread leaves the map even when rollbackAll throws.
			transactionMap.remove(tm.getThread(), tm);
		}
	}
}
