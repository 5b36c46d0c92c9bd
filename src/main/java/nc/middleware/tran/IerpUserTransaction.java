package nc.middleware.tran;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * 用户事务接口
 * <p>
 * 功能描述：
 * <p>
 *         对象实现了一个JTA规范中的UserTransaction接口。
 * <p>
 *         通过这个对象中的方法可以用来控制事务的操作。
 */
public interface IerpUserTransaction extends UserTransaction {

	/**
	 * Creates a new transaction and associates it with the current thread. When
	 * this method returns, the current thread is associated with a new
	 * transaction and further actions performed by this thread will occur in
	 * the context of this transaction. <br>
	 */
	public void begin() throws NotSupportedException, SystemException;


	/**
	 * Not documented here; callers pair it with unbindCurrentThread so the thread is released
	 * after use.
	 */
	public void bindToCurrentThread();


	/**
	 * Completes the transaction associated with the current thread. When this
	 * method completes, the thread is no longer associated with a transaction
	 * <br>
	 * The Status of the resulting transaction will be either:
	 * <UL>
	 * <LI>STATUS_COMMITTED</LI>
	 * <LI>STATUS_MARKED_ROLLBACK</LI>
	 * <LI>STATUS_ROLLEDBACK</LI>
	 * 
	 * </UL>
	 * where STATUS_* are defined in <code>javax.transaction.Status</code>.<br>
	 * 
	 * @exception IllegalStateException
	 *                The current thread is not associated with a transaction
	 * @exception SecurityException
	 *                The thread is not allowed to commit the transaction
	 * @exception RollbackException
	 *                The transaction has been rolled back rather than
	 *                committed; either the transaction has been marked for
	 *                rollback only, or the the transaction manager has
	 *                detected an alternate condition which requires the
	 *                transaction to be rolled back. As a result of this, the
	 *                transaction has been rolled back.
	 * @exception HeuristicMixedException
	 *                Indicates that a heuristic decision was made and that some
	 *                relevant updates have been committed while others have
	 *                been rolled back.
	 * @exception HeuristicRollbackException
	 *                Indicates that a heuristic decision was made and that all
	 *                relevant updates have been rolled back.
	 * @exception SystemException
	 *                An unexpected error condition has been encountered. The
	 *                System is unable to commit the transaction
	 * @see javax.transaction.Status
	 */

	public void commit() throws RollbackException, IllegalStateException,
			SystemException, HeuristicRollbackException, SecurityException,
			HeuristicMixedException;


	/**
	 * Name kept as declared; implementations and callers must use this exact spelling.
	 */
	public void destoryThisTransaction();


	/**
	 * Returns the status of the transaction associated with the current thread.
	 * The transaction status will be one of the values defined in
	 * <code>javax.transaction.Status</code>
	 * 
	 * @return the status of the tranction
	 * @exception SystemException
	 *                The status cn not be obtained from the transaction
	 *                manager because a system error has ocurred
	 * @see javax.transaction.Status
	 */
	public int getStatus() throws SystemException;

	/**
	 * Rolls back the transaction associated with the current thread. Upon
	 * normal completion of this method, the current thread is no longer
	 * associated with a transaction
	 * 
	 * @exception IllegalStateException
	 *                The current thread is not associated with a transaction
	 * @exception SecurityException
	 *                the current thread is not allowed to roll back the
	 *                transaction.
	 * @exception SystemException
	 *                An unexpected error condition has been encountered. The
	 *                System is unable to roll back the transaction
	 */
	public void rollback() throws IllegalStateException, SystemException,
			SecurityException;

	/**
	 * Sets the transaction manager for use with the Ierp implementation.
	 * 
	 * @param anIerpTransactionManagerProxy
	 *            Set the the TransactionManagerProxy Object
	 */

	public void setIerpTransactionManagerProxy(
			IerpTransactionManagerProxy anIerpTransactionManagerProxy);

	/**
	 * Modifies the transaction associated with the current thread such that the
	 * only possible outcome of the transaction is to roll back the
	 * transaction.<br>
	 * 
	 * @exception IllegalStateException
	 *                the current thread is not associated with a transaction
	 * @exception SystemException
	 *                An unexpected error condition has been encountered
	 */
	public void setRollbackOnly() throws IllegalStateException,
			SystemException;

	/**
	 * Modifies the value of the timeout value that is associated with
	 * transactions started by the current thread with the
	 * <code>begin<code> method.
	 * 
	 * @param seconds
	 *            The vakue of the timeout in seconds.
	 * 
	 * @exception SystemException
	 *                An unexpected error condition has been encountered.
	 */

	public void setTransactionTimeout(int seconds) throws SystemException;

	/**
	 * Counterpart of bindToCurrentThread; leaving it out keeps the transaction attached to a
	 * pooled thread.
	 */
	public void unbindCurrentThread();

}
