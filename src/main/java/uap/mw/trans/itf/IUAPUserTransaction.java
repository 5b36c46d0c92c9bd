/*
 * Narrows javax.transaction.UserTransaction and adds methods to bind the transaction to the
 * current thread, unbind it, and destroy it. The redeclared begin, commit, rollback and timeout
 * methods keep the exception lists of the standard interface.
 */
package uap.mw.trans.itf;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public interface IUAPUserTransaction extends
		UserTransaction {
	public void begin() throws NotSupportedException, SystemException;

	public void bindToCurrentThread();

	public void commit()
			throws RollbackException, IllegalStateException, SystemException,
			HeuristicRollbackException, SecurityException,
			HeuristicMixedException;

	public void destoryThisTransaction();

	public void rollback()
			throws IllegalStateException, SystemException, SecurityException;

	public void setTransactionTimeout(int timeout)
			throws SystemException;

	public void unbindCurrentThread();
}
