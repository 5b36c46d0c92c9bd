package uap.mw.trans;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import nc.bs.mw.tran.IIerpTransactionProp;

import uap.mw.ds.DBConnection;
import uap.mw.trans.itf.IUAPTransactionManager;
import uap.mw.trans.util.ConnectionStatus;
import uap.mw.trans.util.DBLogger;
import uap.mw.trans.util.TransactionContextType;

/**
 * Transaction manager of one thread. Each begin pushes the current context and opens a level
 * for the propagation value; each commit or rollback ends the innermost level and pops back to
 * the outer one. The manager leaves the proxy's map when its outermost level ends.
 */
public class UAPTransactionManager implements IUAPTransactionManager {
	private Thread thread;
	private int tranProp;
	private UAPTransaction curTrans = null;
	private UAPTransactionContext curContext = null;

	/**
	 * The bean-managed transaction begun through beginUserTransaction, while it is open.
	 */
	private UAPTransaction userTrans = null;

	/**
	 * Contexts of the enclosing levels, innermost on top.
	 */
	private final Stack<UAPTransactionContext> contextStack = new Stack<UAPTransactionContext>();

	/**
	 * Opens a level for the propagation value. Without a transaction: NOTSUPPORTED, SUPPORTS and
	 * NEVER run without one, REQUIRED, REQUIRESNEW and NESTED start one, MANDATORY fails and
	 * BEAN_MANAGE_TRANSACTION starts the user transaction. Inside one: NOTSUPPORTED and
	 * REQUIRESNEW suspend it, REQUIRED, SUPPORTS and MANDATORY join it, NESTED joins it at a
	 * savepoint, NEVER and BEAN_MANAGE_TRANSACTION fail. A failed begin leaves the levels as they
	 * were.
	 */
	public void begin(int prop) throws NotSupportedException, SystemException {
		this.tranProp = prop;
		boolean pushed = false;
		// The outermost level has no context to push; pushed tells restore whether there is one to
		// pop back to.
		if (curContext != null) {
			contextStack.push(curContext);
			pushed = true;
		}
		try {
			if (curTrans == null) {
				beginWithoutTrans(prop);
			} else if (userTrans != null && curTrans == userTrans) {
				beginInUserTrans(prop);
			} else {
				beginInTrans(prop);
			}
		} catch (NotSupportedException | SystemException | RuntimeException e) {
			// Pops the pushed context and its transaction back, undoing curTrans set to null by
			// suspend or by a new transaction.
			restore(pushed);
			throw e;
		}
	}

	private void restore(boolean pushed) {
		if (pushed) {
			curContext = contextStack.pop();
			curTrans = (UAPTransaction) curContext.getTransaction();
		}
	}

	private void beginWithoutTrans(int prop) throws SystemException {
		switch (prop) {
		case IIerpTransactionProp.TRANSACTION_MANDATORY:
			throw new SystemException("have no transaction now");
		case IIerpTransactionProp.TRANSACTION_REQUIRED:
		case IIerpTransactionProp.TRANSACTION_REQUIRESNEW:
		case IIerpTransactionProp.TRANSACTION_NESTED:
			createTransaction();
			break;
		case IIerpTransactionProp.BEAN_MANAGE_TRANSACTION:
			createTransaction();
			// Cleared again when this SOURCE level ends, or by rollbackAll.
			userTrans = curTrans;
			break;
		default:
			// NOTSUPPORTED, SUPPORTS, NEVER and any unknown value run without a transaction.
			createNullContext();
			break;
		}
	}

	private void beginInTrans(int prop) throws NotSupportedException, SystemException {
		switch (prop) {
		case IIerpTransactionProp.TRANSACTION_NOTSUPPORTED:
			suspend();
			createNullContext();
			break;
		case IIerpTransactionProp.TRANSACTION_REQUIRESNEW:
			suspend();
			createTransaction();
			break;
		case IIerpTransactionProp.TRANSACTION_NEVER:
			throw new SystemException("can not run in transaction");
		case IIerpTransactionProp.BEAN_MANAGE_TRANSACTION:
			throw new NotSupportedException(
					"in container manager transation, can not begin user transaction");
		case IIerpTransactionProp.TRANSACTION_NESTED:
			joinAtSavepoint();
			break;
		default:
			// REQUIRED, SUPPORTS, MANDATORY and any unknown value join the current transaction.
			join();
			break;
		}
	}

	/**
	 * Inside the user transaction, as in the NC manager: NOTSUPPORTED, MANDATORY, NEVER and
	 * BEAN_MANAGE_TRANSACTION fail, NESTED joins at a savepoint, any other value runs on in it.
	 */
	private void beginInUserTrans(int prop) throws NotSupportedException, SystemException {
		switch (prop) {
		case IIerpTransactionProp.TRANSACTION_NEVER:
			throw new SystemException("can not run in transaction");
		case IIerpTransactionProp.TRANSACTION_NOTSUPPORTED:
		case IIerpTransactionProp.TRANSACTION_MANDATORY:
		case IIerpTransactionProp.BEAN_MANAGE_TRANSACTION:
			throw new NotSupportedException(
					"in bean manager transation, can not use other transaction");
		case IIerpTransactionProp.TRANSACTION_NESTED:
			joinAtSavepoint();
			break;
		default:
			join();
			break;
		}
	}

	private void createTransaction() {
		// Without a set thread the current thread is used, only for the transaction key.
		curTrans = new UAPTransaction(thread == null ? Thread.currentThread() : thread);
		curContext = new UAPTransactionContext(curTrans);
		curContext.setTransType(TransactionContextType.SOURCE);
	}

	private void createNullContext() {
		curTrans = null;
		curContext = new UAPTransactionContext();
		curContext.setTransType(TransactionContextType.NULL);
	}

	private void join() {
		curContext = new UAPTransactionContext(curTrans);
		curContext.setTransType(TransactionContextType.JOINED);
	}

	/**
	 * Joins and sets a savepoint on every connection the transaction holds now.
	 */
	private void joinAtSavepoint() throws SystemException {
		Map<String, Savepoint> points = new HashMap<String, Savepoint>();
		// Only connections held now get a savepoint; connections taken later in this level have
		// none.
		for (Map.Entry<String, DBConnection> entry : curTrans.getConnectionMap().entrySet()) {
			try {
				points.put(entry.getKey(), entry.getValue().setSavepoint());
			} catch (SQLException e) {
				// One failing savepoint fails the begin; savepoints already set on other
				// connections stay on them.
				SystemException se = new SystemException("can not set savepoint on "
						+ entry.getKey());
				se.initCause(e);
				throw se;
			}
		}
		// Joined only after every savepoint is set.
		join();
		curContext.setSavePointMap(points);
		curContext.setNeedRBPoint(true);
	}

	/**
	 * The transaction's connections go INUSE_SUSPEND until the level that suspended it ends.
	 */
	private void suspend() {
		// Only INUSE connections change, so the connections go back to the same state on resume.
		changeConnStatus(curTrans, ConnectionStatus.INUSE, ConnectionStatus.INUSE_SUSPEND);
		// The level being opened starts with no current transaction.
		curTrans = null;
	}

	private void resume(UAPTransaction trans) {
		changeConnStatus(trans, ConnectionStatus.INUSE_SUSPEND, ConnectionStatus.INUSE);
	}

	private void changeConnStatus(UAPTransaction trans, ConnectionStatus from,
			ConnectionStatus to) {
		for (DBConnection conn : trans.getConnectionMap().values()) {
			if (conn.getStatus() == from) {
				conn.changeStates(to);
			}
		}
	}

	/**
	 * Ends the innermost level: a level that started its transaction commits it (or rolls it back
	 * when it is marked rollback only); a joined level leaves it to its owner.
	 */
	public void commit() throws RollbackException, IllegalStateException, SystemException,
			HeuristicRollbackException, SecurityException, HeuristicMixedException {
		endLevel(false);
	}

	/**
	 * Rolls back the user transaction begun through beginUserTransaction.
	 */
	public void rollbackBMT() throws IllegalStateException, SystemException, SecurityException {
		// Only when the current level's transaction is the user transaction.
		if (curTrans == null || curTrans != userTrans) {
			throw new IllegalStateException("no user transaction is current");
		}
		try {
			endLevel(true);
		} catch (RollbackException e) {
			// Only the message is kept, not the cause.
			throw new SystemException(e.getMessage());
		} catch (HeuristicMixedException e) {
			throw new SystemException(e.getMessage());
		}
	}

	private void endLevel(boolean rollback) throws RollbackException, SystemException,
			HeuristicMixedException {
		if (curContext == null) {
			throw new IllegalStateException("no transaction level to end");
		}
		UAPTransactionContext ended = curContext;
		try {
			// Only the level that started a transaction completes it.
			if (ended.getTransType() == TransactionContextType.SOURCE) {
				UAPTransaction trans = (UAPTransaction) ended.getTransaction();
				// Cleared before commit, so even a failing commit ends the user transaction.
				if (trans == userTrans) {
					userTrans = null;
				}
				// A rollback-only transaction is rolled back here directly, so no
				// RollbackException reaches the caller for it.
				if (rollback || trans.getRollbackOnly()) {
					trans.rollback();
				} else {
					trans.commit();
				}
			} else if (rollback && curTrans != null) {
				curTrans.setRollbackOnly();
			}
		} finally {
			// The level is popped even when commit or rollback throws.
			popLevel(ended);
		}
	}

	/**
	 * Back to the enclosing level, resuming its transaction if the ended level had suspended it;
	 * with none left the manager leaves the proxy's map.
	 */
	private void popLevel(UAPTransactionContext ended) {
		if (contextStack.isEmpty()) {
			curContext = null;
			curTrans = null;
			// remove(key, value) removes the entry only while this thread still maps to this
			// manager.
			UAPTransactionManagerProxy.getTransactionMap().remove(thread, this);
			return;
		}
		curContext = contextStack.pop();
		curTrans = (UAPTransaction) curContext.getTransaction();
		// A level that did not join was begun by REQUIRESNEW or NOTSUPPORTED, which had suspended
		// the outer transaction. Its connections go back from INUSE_SUSPEND to INUSE.
		if (!ended.isJoined() && curTrans != null) {
			resume(curTrans);
		}
	}

	/**
	 * Rolls back every transaction of every level, innermost first, and leaves the proxy's map.
	 */
	public void rollbackAll() throws IllegalStateException, SystemException, SecurityException {
		// Ends when popLevel has ended the outermost level and set curContext to null.
		while (curContext != null) {
			UAPTransactionContext ended = curContext;
			if (ended.getTransType() == TransactionContextType.SOURCE) {
				UAPTransaction trans = (UAPTransaction) ended.getTransaction();
				try {
					// Failures are logged only, so every level still gets rolled back and popped.
					trans.rollback();
				} catch (Exception e) {
					DBLogger.error("rollback error, trans " + trans.getKey(), e);
				}
			}
			popLevel(ended);
		}
		userTrans = null;
	}

	/**
	 * Undoes the work of the current NESTED level: connections that had a savepoint go back to
	 * it, connections taken since roll back entirely.
	 */
	public void rollBackToCurInvokePoint() throws SQLException {
		// Only a NESTED level has needRBPoint set; elsewhere this does nothing.
		if (curTrans == null || curContext == null || !curContext.needRBPoint()) {
			return;
		}
		Map<String, Savepoint> points = curContext.getSavePointMap();
		for (Map.Entry<String, DBConnection> entry : curTrans.getConnectionMap().entrySet()) {
			Savepoint point = points == null ? null : points.get(entry.getKey());
			if (point != null) {
				entry.getValue().rollback(point);
			} else {
				// No savepoint means the connection was taken within this level, so all its work
				// belongs to this level.
				entry.getValue().rollback();
			}
		}
	}

	/**
	 * Marks the current transaction rollback only; nothing happens without one.
	 */
	public void setCurTransRollBack() throws IllegalStateException, SystemException {
		if (curTrans != null) {
			curTrans.setRollbackOnly();
		}
	}

	public int getStatus() throws SystemException {
		return curTrans == null ? Status.STATUS_NO_TRANSACTION : curTrans.getStatus();
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public UAPTransactionContext getTranContext() {
		return curContext;
	}

	public Transaction getTransaction() {
		return curTrans;
	}

	public boolean isUserTransaction() {
		return userTrans != null;
	}

	public void setTranProp(int tranProp) {
		this.tranProp = tranProp;
	}
}
