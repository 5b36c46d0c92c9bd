package nc.middleware.tran;

import javax.ejb.SessionSynchronization;
import javax.naming.NamingException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

/**
 * IERP事务处理器代理的标准接口
 * <p>
 * 功能描述：
 * <p>
 * 该接口是事务处理器的一个封装，通过该接口可以获取事务处理器、事务池和用户事务。
 */

public interface IerpTransactionManagerProxy extends IContainerTransProxy {

	/**
	 * 开始一个用户事务。
	 * 
	 * @throws NotSupportedException
	 *             如果此事务已经启动，则抛出异常
	 * @throws SystemException
	 *             系统错误
	 * @return 执行完毕后新产生的事务处理器
	 */
	public IerpTransactionManager beginUserTransaction()
			throws NotSupportedException, SystemException,
			TransactionRequiredException, NamingException;


	/**
	 * 取得当前的IERP用户事务
	 */
	public abstract IerpUserTransaction getIerpUserTransaction();

	/**
	 * 取得当前的事务池
	 * 
	 * @return 带有所有正在运行事务环境的事务池
	 */
	public abstract IerpTransactionPool getTranPool() throws NamingException;

	/**
	 * 通过当前的事务调用线程取出所对应的事务处理器
	 * 
	 * @param th
	 *            当前事务处理器的调用线程
	 * @return 当前所获取的事务处理器
	 * @throws NamingException
	 */
	public abstract IerpTransactionManager getTransaction(java.lang.Thread th)
			throws NamingException;

	/**
	 * 注册事务同步。
	 */
	public abstract void registerSynchronization(SessionSynchronization bean);

}
