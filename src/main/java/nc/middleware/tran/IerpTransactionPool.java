/*
 * Maps each thread to its IerpTransactionManager in one static Hashtable, so every
 * IerpTransactionPool instance reads and writes the same map. Callers bind a manager with
 * putIerpTransactionManager, look it up by thread with getTransactionManager and unbind it with
 * removeTransactionManager. getTranPool hands out the live table itself, so changes made through
 * it are seen by all instances.
 */
package nc.middleware.tran;

import java.util.Hashtable;

import nc.bs.mw.itf.MwTookit;

/**
 * 事务处理器环境池
 * <p>
 * 功能描述：
 * <p>
 * 管理一个事务池，按线程保存对应的事务处理器
 */
public class IerpTransactionPool {
	/**
	 * IERP事务池名称常量。
	 */
	public final static String IERP_TRANSACTION_POOL_NAME = "java:comp/env/ierp/IerpTransactionPool";

	/**
	 * IerpTransactionPool内置Hashtable。
	 */
	private static Hashtable<Thread, IerpTransactionManager> m_hashTable = new Hashtable<Thread, IerpTransactionManager>();


	/**
	 * IerpTransactionPool 构造子注解。
	 */
	public IerpTransactionPool() {
		super();
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool Over");
	}

	/**
	 * 获得事务池Hashtable
	 * 
	 * @return Hashtable对象，可缓存多个正在执行的调用中的事务。
	 */
	public Hashtable<Thread, IerpTransactionManager> getTranPool() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.getTranPool");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.getTranPool Over");
		return m_hashTable;
	}

	/**
	 * 通过线程找到对应的事务处理器
	 * 
	 * @param thread
	 * @return IerpTransactionManager tran 通过线程找到对应的事务处理器
	 */
	public IerpTransactionManager getTransactionManager(Thread thread) {
		IerpTransactionManager tran = null;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.getTransactionManager");
		// The lookup is skipped when the table is empty; either way, a thread with no entry yields
		// null.
		if (!m_hashTable.isEmpty())
			tran = m_hashTable.get(thread);
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.getTransactionManager Over");

		return tran;
	}

	/**
	 * 将一个事务处理器加入到事务池。
	 * 
	 * @param th
	 *            事务线程
	 * @param tranMgr
	 *            事务处理器
	 */
	public void putIerpTransactionManager(Thread th,
			IerpTransactionManager tranMgr) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.putIerpTransactionManager");
		// Hashtable rejects null keys and values, so a null thread or manager throws
		// NullPointerException; an existing entry for the same thread is replaced.
		getTranPool().put(th, tranMgr);
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.putIerpTransactionManager Over");
	}

	/**
	 * 解除事务处理器与线程的绑定
	 * 
	 * @param thread
	 *            线程
	 */
	public void removeTransactionManager(Thread thread) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionPool.removeTransactionManager");
		// Removing a thread that has no entry leaves the table unchanged.
		m_hashTable.remove(thread);
	}
}
