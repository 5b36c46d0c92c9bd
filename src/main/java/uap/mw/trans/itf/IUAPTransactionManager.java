/*
 * Declares the operations of a transaction manager tied to one thread: beginning with an int
 * transaction property, committing, reading status and the current Transaction with its
 * UAPTransactionContext, and several rollback variants. Managers are kept per Thread in the map
 * that the trace MBean reads, which is why the owning thread can be read and set.
 */
package uap.mw.trans.itf;

import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

import uap.mw.trans.UAPTransactionContext;

public interface IUAPTransactionManager {
	public void begin(int tranProp)
			throws NotSupportedException, SystemException;

	public void commit()
			throws RollbackException, IllegalStateException, SystemException,
			HeuristicRollbackException, SecurityException,
			HeuristicMixedException;

	public int getStatus() throws SystemException;

	public Thread getThread();

	public UAPTransactionContext getTranContext();

	public Transaction getTransaction();

	public boolean isUserTransaction();

	public void rollbackBMT()
			throws IllegalStateException, SystemException, SecurityException;

	public void rollbackAll()
			throws IllegalStateException, SystemException, SecurityException;

	public void setThread(Thread thread);

	public void setTranProp(int tranProp);

	public void setCurTransRollBack()
			throws IllegalStateException, SystemException;

	/**
	 * Unlike the other rollback methods, this one fails with SQLException rather than a JTA
	 * exception.
	 */
	public void rollBackToCurInvokePoint() throws SQLException;
}
