package nc.middleware.tran;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

/**
 * Trsansaction Bean Proxy
 * <p>
 * 功能描述:
 * <p>
 * 用于容器管理事务处理器，包括开始事务、结束事务、设置事务回滚属性等。其中包括对事务处理器的直接调用以及间接调用。<br>
 * 间接调用发生在利用UserTransaction来进行事务处理时，该接口将UserTransaction封装，从而带有了该接口中的方法。
 */
public interface IContainerTransProxy {
	/**
	 * 启动一个容器事务，但如果此时已经在一个事务中，则该事务被撤销，并成为当前事务的一部分
	 * <p>
	 * 需求：1,此方法起始于Bean的方法的调用前。2,它标志先前的事务被撤销。3,同时它也将事务委托给了事务处理器， 但这只是事务正常状态下才执行的，如果处于rollback模式则不进行动作。
	 * 
	 * @throws NotSupportedException
	 *             如果事务处理器已经有一个处于活动状态的事务
	 * @throws SystemException
	 *             系统错误
	 * @throws NamingException
	 *             命名错误
	 * @throws TransactionRequiredException
	 *             如果在此之前没有一个事务开始
	 */
	public void begin(int prop, int isolateLevel) throws NotSupportedException,
			SystemException, NamingException,
			TransactionRequiredException;
	
	/**
	 * 现有容器事务的结束，而这发生在Bean的方法的调用之后。如果调用方法产生异常，这个异常可以将事务转化为rollback模式。
	 * 
	 * @param e
	 *            执行Bean方法时所抛出的异常
	 */
	public void end(Exception e);

	/**
	 * 返回当前事务的roolback属性
	 * 
	 * @return true :表示当前事务存在，且该事务处于rollback模式。
	 *         <p>
	 *         false 则表示当前事务不存在或该事务正处于commit模式。
	 */
	public boolean getRollbackOnly();

	/**
	 * 将事务转化为rollback模式。
	 * 
	 * @throws NamingException
	 *             命名错误
	 * @throws RollbackException
	 *             回滚错误
	 * @throws HeuristicRollbackException
	 *             系统自动发生的回滚
	 * @throws SystemException
	 *             系统错误
	 * @throws HeuristicMixedException
	 *             系统自动发生的事务commit与rollback模式混合
	 */
	public void setRollbackOnly() throws NamingException, RollbackException,
			HeuristicRollbackException, SystemException,
			HeuristicMixedException;

	/**
	 * 当前Bean执行的线程终止时由事务处理器所调用的结束方法
	 */
	public void endThreadDeath();

}
