/*
 * Holds the state of one transaction step: a JTA Transaction, an integer transaction type and a
 * joined flag. It is a plain mutable holder with no validation. Every constructor and accessor
 * also records a progress marker through MwTookit.setThreadState, most of them both on entry and
 * on exit, so the last marker set shows which accessor a thread last entered or finished.
 */
package nc.middleware.tran;

import javax.transaction.Transaction;

import nc.bs.mw.itf.MwTookit;

/**
 * 事务处理环境内容
 * <p>  
 * 功能描述：  
 * <p>
 * 提供给事务处理器内容装载的事务处理环境对象。
 */
public class IerpTransactionContext {
	/**
	 * Null when built with the no-argument constructor; only the Transaction constructor sets it,
	 * and no setter changes it afterwards.
	 */
	private Transaction m_tranNow; 
	/**
	 * Stays 0 until setTransactionType is called; the class gives no meaning to its values.
	 */
	private int m_tranType; 
	/**
	 * Starts false; only setJoined changes it.
	 */
	private boolean m_bJoined = false; 
	/**
	 * IerpTransactionContext 构造子注解。
	 */
	public IerpTransactionContext() {
		super();
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext Over");
	}
	
	
	/** 
	 * IerpTransactionContext 构造子注解。
	 * 
	 * @param tran
	 *            Transaction
	 */
	public IerpTransactionContext(Transaction tran) {
		m_tranNow = tran;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext Over");
	}

	
	
	/** 
	 * 获得事务
	 * 
	 * @return Transaction  
	 */
	public Transaction getTransaction() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.getTransaction");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.getTransaction Over");
		return m_tranNow;
	}

	
	/**
	 * 事务是否连接标志
	 * 
	 * @return boolean
	 */
	public boolean isJoined() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.isJoined");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.isJoined Over");
		return m_bJoined;
	}

	
	/** 
	 * 设置事务连接标志
	 * 
	 * @param newJoined
	 *            boolean  
	 */
	public void setJoined(boolean newJoined) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.setJoined");
		m_bJoined = newJoined;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.setJoined Over");
	}

	
	/** 
	 * 设置事务类型
	 */
	public void setTransactionType(int type) {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.setTransactionType");
		m_tranType = type;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.setTransactionType Over");
	}

	/**
	 * 获取事务类型
	 * 
	 * @return int 事务类型
	 */
	public int getTransactionType() {
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.getTransactionType");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransactionContext.getTransactionType Over");
		return m_tranType;
	}
}
