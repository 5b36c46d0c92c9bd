/*
 * Fronts the per-thread IerpTransactionManager. Most calls look up the current thread's manager in
 * a pool read from the runtime environment and keep it in m_tranManager. begin creates and
 * registers a manager on a thread's first call; on later calls it pushes the manager's current
 * context before starting the nested level. end and endThreadDeath finish a level by marking it
 * rollback-only when needed and then committing through the thread's manager. beginUserTransaction
 * starts a user transaction and caches an IerpUserTransaction that refers back to this proxy.
 */
package nc.bs.mw.tran;

import javax.transaction.Transaction;

import nc.bs.logging.Log;
import nc.bs.mw.itf.MwTookit;
import nc.middleware.tran.IerpTransactionPool;

/**
 * ierp事务管理器代理器
 * 通过尝试管理器获得事务管理器
 */

public class IerpTransactionManagerProxy implements nc.middleware.tran.IerpTransactionManagerProxy {

	//事务管理器
	private IerpTransactionManager m_tranManager = null;

	//事务池
	private IerpTransactionPool m_ierpTranPool = null;
	
	//缓冲用户事务类
	private IerpUserTransaction m_IerpUserTransaction;
	
	private static final Log log = Log.getInstance(IerpTransactionManagerProxy.class);
	/**
	 * IerpTransactionManagerProxy 构造子注解。
	 */
	public IerpTransactionManagerProxy() {
		super();
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy" + " " + "Over");
	}

	/**
	 * 启动一个事务
	 * @param prop 事务的属性
	 * @param isolateLevel 事务的隔离级别
	 */
	public void begin(int prop, int isolateLevel) throws
	javax.transaction.NotSupportedException,
	javax.transaction.SystemException,
	javax.naming.NamingException,
	javax.transaction.TransactionRequiredException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.begin");
		//得到当前的线程
		Thread thread = Thread.currentThread();

		//得到事务池
		IerpTransactionPool tranPool = this.getTranPool();

		//尝试得到事务管理器
		m_tranManager = (IerpTransactionManager) this.getTransaction(thread);

		//如果管理的事务为bean事务，则报异常.
		if (prop == IIerpTransactionProp.BEAN_MANAGE_TRANSACTION) {
			throw new javax.transaction.NotSupportedException("禁止使用BEAN_MANAGE_TRANSACTION");
		}

		// No manager means no transaction on this thread, so MANDATORY fails before anything is
		// created. Otherwise the current context is pushed, so that commit, rollback or begin's
		// error paths can pop back to it.
		if (m_tranManager == null) {
			//当前不存在事务

			//如果为ERP_MANDATORY属性，则必须进行事务,报异常
			if (prop == IIerpTransactionProp.TRANSACTION_MANDATORY) {
				throw new javax.transaction.TransactionRequiredException("have no transaction now");
			}

			//如果不是上述属性，则建立一个新的事务管理器
			m_tranManager = new nc.bs.mw.tran.IerpTransactionManager();
			//设置事务池
			m_tranManager.setTranPool(tranPool);
			//设置当前的属性
			m_tranManager.setTranProp(prop);
			//设置管理器相应的线程
			m_tranManager.setThread(thread);
			//放入池中
			tranPool.putIerpTransactionManager(thread, m_tranManager);

			//启动该事务
			m_tranManager.begin();

		} else {
			//存在事务

			//加入到事务堆栈中
			m_tranManager.getVecTransaction().addElement(m_tranManager.getTranContext());
			//修改当前的属性
			m_tranManager.setTranProp(prop);

			//启动该事务
			m_tranManager.begin();
		}

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.begin" + " " + "Over");

	}

	/**
	 * 启动一个用户事务
	 */
	public nc.middleware.tran.IerpTransactionManager beginUserTransaction() throws
	javax.transaction.NotSupportedException,
	javax.transaction.SystemException,
	javax.transaction.TransactionRequiredException,
	javax.naming.NamingException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.beginUserTransaction");
		Thread thread = Thread.currentThread();
		IerpTransactionPool tranPool = this.getTranPool();
		Transaction tran = null;

		// A new manager gets BEAN_MANAGE_TRANSACTION and the user flag, so its begin always
		// creates a transaction. An existing manager is accepted only when its current level has
		// no transaction.
		m_tranManager = (IerpTransactionManager) this.getTransaction(thread);

		//如果没有已建立的管理器，新建一个
		if (m_tranManager == null) {
			//生成新的事务管理器
			m_tranManager = new IerpTransactionManager();
			//设置事务池
			m_tranManager.setTranPool(tranPool);
			//设置属性
			m_tranManager.setTranProp(IIerpTransactionProp.BEAN_MANAGE_TRANSACTION);
			//设置用户事务标志
			m_tranManager.setUserTransaction(true);
			//设置所管理的线程
			m_tranManager.setThread(thread);
			//放入池中
			tranPool.putIerpTransactionManager(thread, m_tranManager);

			//启动该事务
			m_tranManager.begin();

		} else {
			//如果存在，则必须不存在事务管理，否则，报错
			tran = m_tranManager.getTransaction();
			// Nothing is pushed on the stack here; begin creates a transaction on the existing
			// manager because its current transaction is null.
			if (tran != null) {
				throw new javax.transaction.NotSupportedException("have transaction exisist,do not support nested");
			}
			m_tranManager.setUserTransaction(true);
			
			//启动该事务
			m_tranManager.begin();
			
		}
		// The user transaction object is created and cached on both paths.
		nc.bs.mw.tran.IerpUserTransaction iut = new nc.bs.mw.tran.IerpUserTransaction();
		this.setIerpUserTransaction(iut);
		iut.setIerpTransactionManagerProxy(this);

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.beginUserTransaction" + " " + "Over");
		return m_tranManager;

	}

	/**
	 * 根据线程，寻找对应的事务管理器
	 * @param thread
	 * @return
	 */
	public nc.middleware.tran.IerpTransactionManager getTransaction(Thread thread) throws
	javax.naming.NamingException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getTransaction");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getTransaction" + " " + "Over");
		// Null when the pool holds no manager for the thread; getTranPool reads the pool again on
		// each call.
		return this.getTranPool().getTranPool().get(thread);
	}

	/**
	 * 提交事务，提交当前的线程对于的事务管理器所对应的事务
	 */
	private void commit() throws
	javax.naming.NamingException,
	javax.transaction.RollbackException,
	javax.transaction.HeuristicRollbackException,
	javax.transaction.SystemException,
	javax.transaction.HeuristicMixedException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.commit");
		Thread thread = Thread.currentThread();
		// Throws NullPointerException when the thread has no manager.
		m_tranManager = (IerpTransactionManager) this.getTransaction(thread);
		m_tranManager.commit();
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.commit" + " " + "Over");
	}

	/**
	 * 当SessionBean结束的时候，调用该接口.
	 * 判定事务的回滚和提交.
	 */
	public void end(java.lang.Exception ex) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.end");
		try {
			// Requires m_tranManager from an earlier call on this proxy. With an exception, the
			// current transaction is marked rollback-only, or setRollbackOnly is used when there
			// is none. Every failure, including the commit's, reaches the caller as an EJBException.
			if (ex != null) {

				//如果有异常发生，则回滚
				if (this.m_tranManager.getTransaction() != null) {
					this.m_tranManager.getTransaction().setRollbackOnly();
				} else {
					this.setRollbackOnly();
				}
			}
			//提交
			this.commit();
		} catch (Exception e) {
			throw new javax.ejb.EJBException(e);
		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.end" + " " + "Over");
	}

	/**
	 * 线程死亡
	 */
	public void endThreadDeath() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.endThreadDeath");

		//主动释放掉所有的数据库连接
		try {
			//释放数据库连接
			IerpTransaction ierpTran = (IerpTransaction) m_tranManager.getTransaction();
			// Any failure here, including a null current transaction, is logged and the rollback
			// step below still runs.
			ierpTran.setThrowOffAllConnection(true);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		// Failures in marking or committing are only logged, so this method does not throw.
		try {
			//回滚
			if (this.m_tranManager.getTransaction() != null) {
				this.m_tranManager.getTransaction().setRollbackOnly();
			} else {
				this.setRollbackOnly();
			}
			//提交
			this.commit();

		} catch (Exception e) {
			log.error(e.getMessage(), e);

		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.endThreadDeath" + " " + "Over");
	}

	/**
	 * 获得缓冲中的用户事务类
	 */
	public nc.middleware.tran.IerpUserTransaction getIerpUserTransaction() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getIerpUserTransaction");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getIerpUserTransaction" + " " + "Over");
		return m_IerpUserTransaction;
	}

	/**
	 * 得到已经存在的回滚标识
	 */
	public boolean getRollbackOnly() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getRollbackOnly");
		// Returns true when the lookup or the call fails, for example when the thread has no
		// manager.
		try {
			Thread thread = Thread.currentThread();
			m_tranManager = (IerpTransactionManager) this.getTransaction(thread);
			return m_tranManager.getRollbackOnly();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getRollbackOnly" + " " + "Over");
		return true;
	}

	/**
	 * 得到事务管理池
	 */
	public IerpTransactionPool getTranPool() throws
	javax.naming.NamingException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getTranPool");
		// Read from the runtime environment on each call; the field only keeps the latest result.
		m_ierpTranPool = (IerpTransactionPool) MwTookit.getRuntimeEnviroment()
		.getSystemProperty("java:comp/env/ierp/IerpTransactionPool");

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.getTranPool" + " " + "Over");
		return m_ierpTranPool;
	}

	/**
	 * 注册会话同步（空实现）
	 */
	public void registerSynchronization(javax.ejb.SessionSynchronization sync) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.registerSynchronization");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.registerSynchronization" + " " + "Over");
	}

	/**
	 * 缓冲用户事务类
	 */
	private void setIerpUserTransaction(nc.middleware.tran.IerpUserTransaction newIerpUserTransaction) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.setIerpUserTransaction");
		// The cast requires this package's IerpUserTransaction.
		this.m_IerpUserTransaction = (nc.bs.mw.tran.IerpUserTransaction) newIerpUserTransaction;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.setIerpUserTransaction" + " " + "Over");
	}

	/**
	 * 设置已存在的事务管理器的回滚标识
	 */
	public void setRollbackOnly() throws
	javax.naming.NamingException,
	javax.transaction.RollbackException,
	javax.transaction.HeuristicRollbackException,
	javax.transaction.SystemException,
	javax.transaction.HeuristicMixedException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.setRollbackOnly");
		Thread thread = Thread.currentThread();
		// Delegates to the thread's manager, which marks only its current transaction and does
		// nothing without one.
		m_tranManager = (IerpTransactionManager) this.getTransaction(thread);
		m_tranManager.setRollbackOnly();
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManagerProxy.setRollbackOnly" + " " + "Over");
	}
}
