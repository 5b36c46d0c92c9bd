package uap.mw.trans.itf;

import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import uap.mw.trans.UAPTransactionContext;

/**
 * Transaction manager bound to one thread; implementations are looked up per thread through the
 * proxy's thread-keyed map.
 */
public abstract interface IUAPTransactionManager {
	/**
	 * Starts a transaction with the given propagation value; the meaning of the int is defined by
	 * the implementation.
	 */
	public abstract void begin(int tranProp)
			throws NotSupportedException, SystemException;

	public abstract void commit()
			throws RollbackException, IllegalStateException, SystemException,
			HeuristicRollbackException, SecurityException,
			HeuristicMixedException;

	public abstract int getStatus() throws SystemException;

	public abstract Thread getThread();

	public abstract UAPTransactionContext getTranContext();

	public abstract Transaction getTransaction();

	public abstract boolean isUserTransaction();

	public abstract void rollbackBMT()
			throws IllegalStateException, SystemException, SecurityException;

	/**
	 * Rolls back every transaction this manager holds, as opposed to rollbackBMT which targets the
	 * bean-managed one.
	 */
	public abstract void rollbackAll()
			throws IllegalStateException, SystemException, SecurityException;

	public abstract void setThread(Thread thread);

	public abstract void setTranProp(int tranProp);

	public abstract void setCurTransRollBack()
			throws IllegalStateException, SystemException;

	/**
	 * Throws SQLException, since undoing work to the current invoke point acts on database
	 * connections.
	 */
	public abstract void rollBackToCurInvokePoint() throws SQLException;
}
