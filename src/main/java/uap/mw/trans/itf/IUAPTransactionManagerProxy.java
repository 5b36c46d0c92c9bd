/*
 * Extends the container transaction proxy with two operations: starting a user transaction, which
 * returns the IUAPTransactionManager now holding it, and marking the current transaction rollback
 * only. Both can fail with NamingException as well as the JTA exceptions.
 */
package uap.mw.trans.itf;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

import nc.middleware.tran.IContainerTransProxy;

public interface IUAPTransactionManagerProxy extends
		IContainerTransProxy {
	public IUAPTransactionManager beginUserTransaction()
			throws NotSupportedException, SystemException,
			TransactionRequiredException, NamingException;

	public void setRollbackOnly() throws NamingException,
			RollbackException, HeuristicRollbackException, SystemException,
			HeuristicMixedException;
}
