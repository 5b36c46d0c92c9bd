package nc.middleware.tran;

import java.util.Vector;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * 事务处理器接口
 * <p>  
 * 功能描述：  
 * <p>
 * 支持管理事务的接口，该接口定义了事务处理器的行为，这些接口包括事务初始化、开始、提交、回滚等基本的事务方法，
 * 通过这些方法可以实现对事务的基本控制。同时该接口还定义了事务调用线程的标识以及事务属性和当前事务的一些信息。
 */
public interface IerpTransactionManager {
	/**
	 * 开始下一个事务
	 * 
	 * @throws NotSupportedException
	 *             如果此事务已经启动，则抛出异常
	 * @throws SystemException
	 *             系统错误
	 */
	public void begin() throws NotSupportedException, SystemException;

	/**
	 * 提交当前事务.要特别注意的是调用此方法的调用者必须是对相关事务具有调用许可权限的调用者
	 * ，否则会发生SecurityException异常
	 * 
	 * @throws RollbackException
	 * @throws IllegalStateException
	 * @throws SystemException
	 * @throws HeuristicRollbackException
	 * @throws SecurityException
	 * @throws HeuristicMixedException
	 */
	public void commit() throws RollbackException, IllegalStateException,
			SystemException, HeuristicRollbackException, SecurityException,
			HeuristicMixedException;
	
	/**
	 * 产生一个空的事务
	 * 
	 * @return 由事务处理器包装的事务对像
	 */
	public abstract javax.transaction.Transaction createNullTransaction();

	/**
	 * 创建一个事务
	 * 
	 * @return 由事务处理器包装的事务对像
	 */
	public abstract javax.transaction.Transaction createTransaction();

	/**
	 * 标志当前事务是否是rollback模式的事务
	 * 
	 * @return true，表示当前事务处于rollback模式。 false，表示当前事务处于commit模式。
	 */
	public boolean getRollbackOnly();

	/**
	 * 得到事务的状态
	 * 
	 * @return 事务的状态常量
	 * @throws SystemException
	 *             系统错误
	 */
	public int getStatus() throws SystemException;

	/**
	 * 得到当前事务的调用线程
	 * 
	 * @return 当前事务的调用线程引用
	 */
	public Thread getThread();

	/**
	 * 得到当前线程中的IERP事务对象
	 * 
	 * @return 事务信息对象
	 */
	public IerpTransactionContext getTranContext();

	/**
	 * 取出IerpTransacionPool对象，所有的正在运作的事务都在该对象中被管理
	 * 
	 * @return 事务池
	 */
	public IerpTransactionPool getTranPool();

	/**
	 * 取出JTA中的事务对象
	 * 
	 * @return 事务对象
	 * @throws SystemException
	 *             系统错误
	 */
	public Transaction getTransaction() throws SystemException;

	/**
	 * 事务的Vector
	 * 
	 * @return Vector
	 */
	public Vector<IerpTransactionContext> getVecTransaction();

	/**
	 * 该事务是否为用户手工开始的事务，即采用UserTransaction方式来控制的事务
	 * 
	 * @return true，表示由用户控制事务执行。 false，表示采用Bean的容器管理方式或无须控制。
	 */
	public boolean isUserTransaction();

	/**
	 * Resumes an already suspended transaction
	 * <p>
	 * 重新置换一个被悬停的事务，置换事务的前提是当前事务处于悬停状态
	 * 
	 * @param tran
	 *            Transaction
	 * @throws IllegalStateException
	 * @throws SystemException
	 * @throws InvalidTransactionException
	 */
	public void resume(javax.transaction.Transaction tran)
			throws IllegalStateException, SystemException,
			InvalidTransactionException;

	/**
	 * 当前调用线程内的事务连接回滚
	 * 
	 * @throws IllegalStateException
	 *             事务为空
	 * @throws SystemException
	 *             系统错误
	 * @throws SecurityException
	 *             安全错误
	 */
	public void rollback() throws IllegalStateException, SystemException,
			SecurityException;

	/**
	 * 将事务转化为rollback模式。
	 * 
	 * @throws IllegalStateException
	 *             事务为空
	 * @throws SystemException
	 *             系统错误
	 */
	public void setRollbackOnly() throws IllegalStateException,
			SystemException;

	/**
	 * 设置当前事务的线程引用
	 * 
	 * @param th
	 *            线程引用
	 */
	public void setThread(Thread th);

	/**
	 * 设置当前事务使用的事务池
	 * 
	 * @param pool
	 *            by IerpTransactionPool
	 */
	public void setTranPool(IerpTransactionPool pool);

	/**
	 * 设置事务属性，该属性影响事务方法启动时的事务属性调用策略
	 */
	public void setTranProp(int value);

	/**
	 * 此方法可以控制事务处理器所允许的整个事务的最大时间
	 * 
	 * @param seconds
	 *            int
	 * @throws SystemException
	 *             系统错误
	 */
	public void setTransactionTimeout(int seconds) throws SystemException;

	/**
	 * 设置用户事务标志。
	 * 
	 * @param newUserTransaction
	 *            true，表示由用户控制事务。 false，表示不由用户控制事务。
	 */
	public void setUserTransaction(boolean newUserTransaction);

	/**
	 * 事务悬停执行
	 * 
	 * @return 被悬停的事务
	 * @throws SystemException
	 */
	public Transaction suspend() throws SystemException;

}
