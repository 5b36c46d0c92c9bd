/*
 * Keeps one thread's transaction state as a current transaction, a current context and a stack of
 * outer contexts, and applies the propagation value from setTranProp each time begin runs. For a
 * nested level, the caller pushes the current context onto the stack before calling begin. begin
 * then suspends, joins, creates or refuses a transaction. commit or rollback completes the current
 * level, pops the outer context and resumes its transaction. setThread must come before begin,
 * because new transactions take the thread. The pool must be set before the outermost commit or
 * rollback, which remove the manager from it under that thread.
 */
package nc.bs.mw.tran;

import java.util.Vector;

import javax.transaction.RollbackException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import nc.bs.mw.itf.MwTookit;
import nc.middleware.tran.IerpTransactionContext;
import nc.middleware.tran.IerpTransactionPool;

/**
 * ierp事务管理器
 * 用来创建、提交、回滚用户事务.
 */

public class IerpTransactionManager implements
javax.transaction.TransactionManager,
nc.middleware.tran.IerpTransactionManager {

	// 当前事务
	private javax.transaction.Transaction m_nowTransaction = null;

	// 当前线程
	private Thread m_nowThread;

	// 当前事务的属性标识
	private int m_tranProp;

	// 事务层事务上下文
	private nc.middleware.tran.IerpTransactionContext m_nowTranContext = null;

	// 保存原始线程的标识
	private int m_sourceFlag = -1;

	// 当前事务堆栈
	private Vector<IerpTransactionContext> m_vecTransaction = null;

	// 挂起事务
	private Transaction m_suspendTran = null;

	// 是否用户事务(有无commit、rollback等用户参与)
	private boolean m_bUserTransaction = false;

	// 事务回滚标识
	private boolean m_bRollbackOnly = false;

	// 事务超时值
	private int m_nTranTimeOut;

	// 事务池
	private IerpTransactionPool m_tranPool = null;

	private static nc.bs.logging.Log log = nc.bs.logging.Log.getInstance(IerpTransactionManager.class);

	/**
	 * IerpTransactionManager 构造子注解。
	 */
	public IerpTransactionManager() {
		super();
		// Starts empty; the first level's context is held only in m_nowTranContext.
		m_vecTransaction = new Vector<IerpTransactionContext>();
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager" + " " + "Over");
	}

	/**
	 * 启动一个事务
	 */
	public void begin() throws
	javax.transaction.NotSupportedException,
	javax.transaction.SystemException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.begin");
		// With no current transaction, the value chooses between a context with no transaction and
		// a new transaction; nothing is suspended.
		if (m_nowTransaction == null) {
			if (!isUserTransaction()) {
				switch (m_tranProp) {
					case IIerpTransactionProp.TRANSACTION_NOTSUPPORTED:
					case IIerpTransactionProp.TRANSACTION_SUPPORTS:
					case IIerpTransactionProp.TRANSACTION_NEVER:
						this.createNullTransaction();
						break;
					case IIerpTransactionProp.TRANSACTION_MANDATORY:
						// The stack can be empty here, since a first begin has nothing pushed,
						// hence the size check before undoing the caller's push.
						int count = m_vecTransaction.size();
						if (count > 0) {
							m_vecTransaction.remove(count - 1);
						}
						throw new javax.transaction.SystemException("have no transaction now");
					case IIerpTransactionProp.TRANSACTION_REQUIRED:
					case IIerpTransactionProp.TRANSACTION_REQUIRESNEW:
						this.createTransaction();
						break;
					// Any other value leaves the current context and transaction as they were.
					default:
						break;
				}
			} else {
				// A user transaction always gets a new transaction when none is current, whatever
				// the value.
				this.createTransaction();
			}
		} else {
			// With a current transaction, the value decides whether to suspend it, join it or
			// refuse.
			if (!isUserTransaction()) {
				switch (m_tranProp) {
					case IIerpTransactionProp.TRANSACTION_NOTSUPPORTED:
						// The outer transaction is delisted with TMSUSPEND and stays in the outer
						// context on the stack, from which commit or rollback later resume it.
						m_sourceFlag = XAResource.TMSUSPEND;
						suspend();
						this.createNullTransaction();
						break;
					case IIerpTransactionProp.TRANSACTION_REQUIRESNEW:
						m_sourceFlag = XAResource.TMSUSPEND;
						suspend();
						this.createTransaction();
						break;
					// Joining: the new context shares the outer transaction and is marked joined.
					// commit then only pops back to the outer level, and rollback marks the shared
					// transaction rollback-only instead of ending it.
					case IIerpTransactionProp.TRANSACTION_SUPPORTS:
					case IIerpTransactionProp.TRANSACTION_REQUIRED:
					case IIerpTransactionProp.TRANSACTION_MANDATORY:
						//创建一个新的事务上下文.
						m_nowTranContext = new IerpTransactionContext(this.m_nowTransaction);
						//把本次参与事务标志为true.
						m_nowTranContext.setJoined(true);
						break;
					case IIerpTransactionProp.TRANSACTION_NEVER:
						// Unlike case 4, there is no size check here. This relies on the caller
						// having pushed a context just before.
						//把刚才新加入的移去
						getVecTransaction().remove(getVecTransaction().size() - 1);
						throw new javax.transaction.SystemException("can not run in transaction");
					case IIerpTransactionProp.BEAN_MANAGE_TRANSACTION:
						//把刚才新加入的移去
						getVecTransaction().remove(getVecTransaction().size() - 1);
						throw new javax.transaction.NotSupportedException("in bean manager transation, can not use other transaction");
					default:
						break;
				}
			} else {
				// With a user transaction already running, these values undo the caller's push and
				// fail. Values 1, 2 and any other value keep the current transaction and context.
				switch (m_tranProp) {
					case IIerpTransactionProp.TRANSACTION_NOTSUPPORTED:
						getVecTransaction().remove(getVecTransaction().size() - 1);
						throw new javax.transaction.NotSupportedException("in bean manager transation, can not use other transaction");
					case IIerpTransactionProp.TRANSACTION_NEVER:
						getVecTransaction().remove(getVecTransaction().size() - 1);
						throw new javax.transaction.SystemException("can not run in transaction");
					case IIerpTransactionProp.TRANSACTION_MANDATORY:
					case IIerpTransactionProp.BEAN_MANAGE_TRANSACTION:
						getVecTransaction().remove(getVecTransaction().size() - 1);
						throw new javax.transaction.NotSupportedException("in bean manager transation, can not use other transaction");
					case IIerpTransactionProp.TRANSACTION_SUPPORTS:
					case IIerpTransactionProp.TRANSACTION_REQUIRED:
					default:
						break;
				}
			}
		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.begin" + " " + "Over");
	}

	/**
	 * 提交事务，并弹出上一层的事务上下文
	 */
	public void commit() throws
	javax.transaction.RollbackException,
	java.lang.IllegalStateException,
	javax.transaction.SystemException,
	javax.transaction.HeuristicRollbackException,
	java.lang.SecurityException,
	javax.transaction.HeuristicMixedException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.commit");

		javax.transaction.Transaction tran = null;
		// Stack size taken before any pop; zero means this is the outermost level.
		int count = m_vecTransaction.size();
		boolean bJoined = false;

		// Joined levels and levels with no transaction complete nothing; they only restore the
		// outer level.
		bJoined = m_nowTranContext.isJoined();

		// With the manager's rollback flag set, the whole level is handed to rollback, which does
		// its own popping.
		if (m_bRollbackOnly) {
			// 如果事务回滚操作时，进行回滚
			this.rollback();
		} else {

			tran = m_nowTranContext.getTransaction();
			if (tran != null && (bJoined == false)) {
				// Requires the transaction to be an IerpTransaction; its Synchronization, if any,
				// is told before and after the commit.
				javax.transaction.Synchronization sync = ((nc.bs.mw.tran.IerpTransaction) tran).getSynchronization();
				if (sync != null) {
					sync.beforeCompletion();
				}
				// A failed commit is logged and thrown to the caller once afterCompletion and the
				// pop below have run.
				try{
					tran.commit();
				}catch(Exception e){
					log.error("commit error",e);
					throw e;
				}finally{
					if (sync != null) {
						// Receives the status the transaction reports after the commit succeeded
						// or failed.
						sync.afterCompletion(tran.getStatus());
					}
				
					// Pops back to the outer level: its context becomes current, and its
					// transaction is resumed unless that level had joined, since a joined level
					// never suspended it. Example: REQUIRED then a nested REQUIRESNEW leaves one
					// pushed context. Committing the inner level commits the new transaction,
					// restores and resumes the outer one, and empties the stack.
					if (count > 0) {
						m_nowTranContext = m_vecTransaction.lastElement();

						m_nowTransaction = m_nowTranContext.getTransaction();
						m_vecTransaction.remove(count - 1);
						if (m_nowTransaction != null && m_nowTranContext.isJoined() == false) {
							try {
								this.resume(m_nowTransaction);
							} catch (javax.transaction.InvalidTransactionException e) {
								log.error(e.getMessage(), e);
							}
						}

					} else {

						//如果已经没有外层的事务了，那么从事务池中删除该事务
						this.getTranPool().removeTransactionManager(m_nowThread);

					}
				}
			} else {
				if (count > 0) {

					m_nowTranContext = m_vecTransaction.lastElement();

					m_nowTransaction = m_nowTranContext.getTransaction();
					m_vecTransaction.remove(count - 1);
					// Resumes only when the ending level was not joined, as after NOTSUPPORTED had
					// suspended the outer transaction; ending a joined level leaves the shared
					// transaction as it is.
					if (m_nowTransaction != null && m_nowTranContext.isJoined() == false && bJoined == false) {
						try {
							this.resume(m_nowTransaction);
						} catch (javax.transaction.InvalidTransactionException e) {
							log.error(e.getMessage(), e);
						}
					}
				} else {

					//如果已经没有外层的事务了，那么从事务池中删除该事务
					this.getTranPool().removeTransactionManager(m_nowThread);

				}
			}
		}

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.commit" + " " + "Over");

	}

	/**
	 * 创造一个空事务，并建立其事务上下文.
	 */
	public javax.transaction.Transaction createNullTransaction() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.createNullTransaction");
		// This context carries no transaction. getStatus reports none after this, and suspend
		// needs a current transaction and fails.
		m_nowTranContext = new IerpTransactionContext();
		m_nowTransaction = null;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.createNullTransaction" + " " + "Over");
		return m_nowTransaction;
	}

	/**
	 * 创造一个ierp事务，并根据其事务上下文.
	 */
	public javax.transaction.Transaction createTransaction() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.createTransaction");
		// The transaction is bound to the manager's thread, so setThread must come first; the
		// transaction and its context refer to each other.
		nc.bs.mw.tran.IerpTransaction ierpTran =
			new nc.bs.mw.tran.IerpTransaction(getThread());

		//设置事务上下文
		IerpTransactionContext ierpTranText =
			new IerpTransactionContext(ierpTran);
		ierpTran.setContext(ierpTranText);
		m_nowTransaction = ierpTran;
		m_nowTranContext = ierpTranText;

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.createTransaction" + " " + "Over");
		return ierpTran;
	}

	/**
	 * 返回当前事务的回滚标识
	 */
	public boolean getRollbackOnly() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getRollbackOnly");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getRollbackOnly" + " " + "Over");
		// The manager flag, or the mark setRollbackOnly puts on the current transaction.
		return m_bRollbackOnly || (m_nowTransaction != null && ((nc.bs.mw.tran.IerpTransaction) m_nowTransaction).getRollbackOnly());
	}

	/**
	 * 得到事务管理器的状态
	 */
	public int getStatus() throws javax.transaction.SystemException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getStatus");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getStatus" + " " + "Over");
		// There is no current transaction after createNullTransaction or suspend.
		return m_nowTransaction == null ? javax.transaction.Status.STATUS_NO_TRANSACTION : m_nowTransaction.getStatus();
	}

	/**
	 * 得到事务管理器绑定的线程
	 */
	public Thread getThread() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getThread");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getThread" + " " + "Over");
		return m_nowThread;
	}

	/**
	 * 得到事务层的事务上下文
	 */
	public IerpTransactionContext getTranContext() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getTranContext");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getTranContext" + " " + "Over");
		return m_nowTranContext;
	}

	/**
	 * 得到当前的事务池
	 */
	public IerpTransactionPool getTranPool() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getTranPool");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getTranPool" + " " + "Over");
		return m_tranPool;
	}

	/**
	 * 得到当前事务
	 */
	public javax.transaction.Transaction getTransaction()
	throws javax.transaction.SystemException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getTransaction");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getTransaction" + " " + "Over");
		return m_nowTransaction;
	}

	/**
	 * 获得事务堆栈
	 */
	public Vector<IerpTransactionContext> getVecTransaction() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getVecTransaction");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.getVecTransaction" + " " + "Over");
		// Returns the live stack, which callers push onto before a nested begin.
		return this.m_vecTransaction;
	}

	/**
	 * 判定是否用户事务
	 */
	public boolean isUserTransaction() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.isUserTransaction");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.isUserTransaction" + " " + "Over");
		return m_bUserTransaction;
	}

	/**
	 * 恢复事务，和挂起对应
	 */
	public void resume(javax.transaction.Transaction tran)
	throws java.lang.IllegalStateException,
	javax.transaction.SystemException,
	javax.transaction.InvalidTransactionException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.resume");

		try {
			// The transaction becomes current before enlistResource, so it stays current even when
			// enlistment fails. A RollbackException is only logged; other exceptions reach the
			// caller.
			m_nowTransaction = tran;
			tran.enlistResource(null);
		} catch (RollbackException e) {
			log.error(e.getMessage(), e);
		}

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.resume" + " " + "Over");
	}

	/**
	 * 回滚事务，工作包括 <br>
	 * 1、回滚该事务 <br>
	 * 2、修改事务上下文为上一个事务的内容.
	 */
	public void rollback() throws
	java.lang.IllegalStateException,
	javax.transaction.SystemException,
	java.lang.SecurityException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.rollback");

		int count = 0;
		boolean bJoined = false;
		// The ending level's joined flag chooses between ending the transaction and only marking
		// it.
		bJoined = m_nowTranContext.isJoined();

		count = m_vecTransaction.size();
		try {
			if (bJoined == false) {
				// A level with no transaction skips the rollback but still pops and resumes the
				// outer one.
				if (m_nowTransaction != null) {
					m_nowTransaction.rollback();
				}
				if (count > 0) {
					m_nowTranContext = m_vecTransaction.lastElement();

					m_nowTransaction = m_nowTranContext.getTransaction();
					// The context leaves the stack only once resumed, so a failed resume leaves it
					// to the recovery below.
					if (m_nowTransaction != null && m_nowTranContext.isJoined() == false) {
						try {
							this.resume(m_nowTransaction);
						} catch (javax.transaction.InvalidTransactionException e) {
							log.error(e.getMessage(), e);
						}
					}
					m_vecTransaction.remove(count - 1);

				} else {

					//如果已经没有外层的事务了，那么从事务池中删除该事务
					this.getTranPool().removeTransactionManager(m_nowThread);

				}
			} else {
				// A joined level marks the shared transaction rollback-only and returns to the
				// level it joined, which it never suspended.
				m_nowTransaction.setRollbackOnly();
				// lastElement throws on an empty stack, which sends this path into the recovery
				// below.
				m_nowTranContext = m_vecTransaction.lastElement();
				m_nowTransaction = m_nowTranContext.getTransaction();
				m_vecTransaction.remove(count - 1);
			}
			MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.rollback" + " " + "Over");
		} catch (Exception e) {
			// On any failure, every non-joined transaction on the stack is rolled back, innermost
			// first, the manager leaves the pool and the failure is thrown. The stack itself is not
			// cleared. Example: with two contexts, i = 0 reads index 1 and i = 1 reads index 0.
			log.error(e.getMessage(), e);

			if (count > 0) {
				//从内到外回滚堆栈中的所有事务
				for (int i = 0; i < count; i++) {
					m_nowTranContext = m_vecTransaction.get(count - 1 - i);
					m_nowTransaction = m_nowTranContext.getTransaction();

					if (m_nowTransaction != null && m_nowTranContext.isJoined() == false) {
						// The manager's rollback flag is copied onto each transaction before it is
						// rolled back.
						if (m_bRollbackOnly) {
							m_nowTransaction.setRollbackOnly();
						}
						// Each rollback failure is logged on its own, so the rest of the stack is
						// still rolled back.
						try {
							m_nowTransaction.rollback();
						} catch (Exception rollbackError) {
							log.error(rollbackError.getMessage(), rollbackError);
						}
					}

				}

			}
			// The original failure, not any rollback error from the loop, reaches the caller.
			this.getTranPool().removeTransactionManager(m_nowThread);
			throw e;
		}
	}

	/**
	 *设置事务回滚标识
	 */
	public void setRollbackOnly() throws
	java.lang.IllegalStateException,
	javax.transaction.SystemException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setRollbackOnly");
		// This marks only the current transaction, which getRollbackOnly reads and whose commit
		// then rolls it back, and does nothing without one. It does not change m_bRollbackOnly.
		if (m_nowTransaction != null) {
			m_nowTransaction.setRollbackOnly();
		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setRollbackOnly" + " " + "Over");

	}

	/**
	 *设置事务绑定的线程
	 */
	public void setThread(Thread nowThread) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setThread");
		// Also the key under which commit and rollback remove the manager from the pool.
		m_nowThread = nowThread;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setThread" + " " + "Over");
	}

	/**
	 *设置事务池
	 */
	public void setTranPool(IerpTransactionPool tranPool) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setTranPool");
		m_tranPool = tranPool;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setTranPool" + " " + "Over");
	}

	/**
	 * 设置事务的传播属性属性
	 */
	public void setTranProp(int tranProp) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setTranProp");
		m_tranProp = tranProp;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setTranProp" + " " + "Over");
	}

	/**
	 * 设置用户事务的超时值
	 */
	public void setTransactionTimeout(int second) throws
	javax.transaction.SystemException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setTransactionTimeout");
		m_nTranTimeOut = second;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setTransactionTimeout" + " " + "Over");
	}

	/**
	 * 得到用户事务的超时时间
	 */
	public long getTransactionTimeout() {
		return m_nTranTimeOut;
	}

	/**
	 *设置是否用户事务
	 */
	public void setUserTransaction(boolean userTran) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setUserTransaction");
		m_bUserTransaction = userTran;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.setUserTransaction" + " " + "Over");
	}

	/**
	 * 挂起当前事务，并返回该事务
	 */
	public javax.transaction.Transaction suspend() throws
	javax.transaction.SystemException {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.suspend");
		// Requires a current transaction. m_sourceFlag is used as it stands, so begin assigns it
		// before each call.
		m_suspendTran = m_nowTransaction;
		m_nowTransaction = null;
		//挂起当前事务.
		m_suspendTran.delistResource(null, this.m_sourceFlag);
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionManager.suspend" + " " + "Over");
		return m_suspendTran;
	}
}
