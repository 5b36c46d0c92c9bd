package uap.mw.trans.itf;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * User transaction that can be moved between threads by explicit bind and unbind calls.
 */
public abstract interface IUAPUserTransaction extends
		UserTransaction {
	public abstract void begin() throws NotSupportedException, SystemException;

	public abstract void bindToCurrentThread();

	public abstract void commit()
			throws RollbackException, IllegalStateException, SystemException,
			HeuristicRollbackException, SecurityException,
			HeuristicMixedException;

	/**
	 * Name kept as spelled; renaming breaks every implementor and caller.
	 */
	public abstract void destoryThisTransaction();

	public abstract void rollback()
			throws IllegalStateException, SystemException, SecurityException;

	public abstract void setTransactionTimeout(int timeout)
			throws SystemException;

	public abstract void unbindCurrentThread();
}
