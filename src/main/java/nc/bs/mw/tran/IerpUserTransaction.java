/*
 * Wraps a transaction manager obtained from a proxy behind a begin, commit and rollback interface
 * for one caller. setIerpTransactionManagerProxy must run before begin, which asks the proxy for a
 * manager and caches that manager's status. bindToCurrentThread and unbindCurrentThread then add
 * that manager to its pool under the calling thread, or remove it. The trsactionBegined flag gates
 * commit and rollback, each of which clears it, and destoryThisTransaction rolls back whatever is
 * still open. Every method sets a thread state string on entry and again just before a normal
 * return, so a thrown exception skips the second call.
 */
package nc.bs.mw.tran;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.Status;
import javax.transaction.TransactionRequiredException;

import nc.bs.logging.Log;
import nc.bs.mw.itf.MwTookit;

public class IerpUserTransaction implements nc.middleware.tran.IerpUserTransaction {
	private static final Log log = Log
			.getInstance(IerpUserTransaction.class);
	/**
	 * Manager of the current transaction; null before begin, and also after a begin whose proxy
	 * call failed.
	 */
	private IerpTransactionManager m_tranManager;
	private IerpTransactionManagerProxy m_IerpTransactionManagerProxy;
	/**
	 * True from the start of begin until commit or rollback clears it; a second begin while it is
	 * set throws.
	 */
	private boolean trsactionBegined = false;

public IerpUserTransaction() {
    //初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction Over");

}
/**
 * 启动事务
 */
public void begin() throws javax.transaction.NotSupportedException, javax.transaction.SystemException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.begin");

    if (trsactionBegined == true) {
		throw new javax.transaction.SystemException(
				"Trsaction have begined");
    }
    // Set before the manager is obtained, so if begin then throws, the flag stays set until commit
    // or rollback clears it.
    trsactionBegined = true;
    // Cleared first, so a failed begin cannot leave the manager of an earlier transaction.
    m_tranManager = null;
	try {
		// The proxy comes from setIerpTransactionManagerProxy; if that was never called, this
		// field is null and the call fails with a NullPointerException that is not caught here.
		m_tranManager = (IerpTransactionManager) getIerpTransactionManagerProxy()
				.beginUserTransaction();
		this.m_status = m_tranManager.getStatus();
	} catch (NamingException e) {
		log.error(e.getMessage(), e);
	} catch (TransactionRequiredException e) {
		log.error(e.getMessage(), e);
	}

    
    if(m_tranManager == null){
		throw new javax.transaction.SystemException(
				"cann't create transaction manager");  
    }
    
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.begin Over");

}
/**
 * 将当前事务管理器与此线程绑定
 */
public void bindToCurrentThread() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.bindToCurrentThread");

    if(m_tranManager != null){
        // Registers the manager in its pool under the calling thread and records that thread on
        // the manager; unbindCurrentThread undoes both steps, and both methods do nothing when no
        // manager exists.
        m_tranManager.getTranPool().putIerpTransactionManager(Thread.currentThread(), m_tranManager);
        m_tranManager.setThread(Thread.currentThread());
    }

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.bindToCurrentThread Over");

}
/**
 * 提交当前事务
 */
public void commit() throws javax.transaction.RollbackException, java.lang.IllegalStateException, javax.transaction.SystemException, javax.transaction.HeuristicRollbackException, SecurityException, HeuristicMixedException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.commit");

    if (trsactionBegined == false) {
		throw new javax.transaction.SystemException("Trsacation not begin");
    }
    // Cleared before the manager commits, so even when commit throws, this object no longer counts
    // as begun and a further commit or rollback throws.
    trsactionBegined = false;
    if(m_tranManager == null){
        this.m_status = Status.STATUS_NO_TRANSACTION;
		throw new javax.transaction.SystemException(
				"transaction don not exisist");  
    }
    
    // The status is read before and after commit, so a commit that throws leaves the status from
    // just before it.
    this.m_status = m_tranManager.getStatus();
    
    m_tranManager.commit();
    
    this.m_status = m_tranManager.getStatus();

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.commit Over");

}
/**
 * 销毁当前事务对象
 */
public void destoryThisTransaction() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.destoryThisTransaction");

        
    // Only a transaction still marked as begun is rolled back; any failure, including a missing
    // manager, is logged and swallowed so teardown goes on.
    if(trsactionBegined == true){
        try{
            this.rollback();
            this.m_status = m_tranManager.getStatus();
        }catch(Exception e){
			log.error(e.getMessage(), e);
        } 
    } 
    
    
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.destoryThisTransaction Over");

}
/**
 * 返回此事务的事务管理器代理对象
 *
 */
private nc.middleware.tran.IerpTransactionManagerProxy getIerpTransactionManagerProxy() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.getIerpTransactionManagerProxy");

	
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.getIerpTransactionManagerProxy Over");

    
	return m_IerpTransactionManagerProxy;
}
/**
 * 返回当前事务状态
 */
public int getStatus() throws javax.transaction.SystemException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.getStatus");

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.getStatus Over");

    
	// A cached value, refreshed only by begin, commit and destoryThisTransaction; it is not read
	// from the manager on each call.
	return m_status;
}
/**
 * 回滚当前事务
 */
public void rollback() throws java.lang.IllegalStateException, javax.transaction.SystemException, SecurityException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.rollback");

    if (trsactionBegined == false) {
		throw new javax.transaction.SystemException("Trsacation not begin");
    }
    // Cleared before the null check and the manager call, so one rollback ends this object's
    // transaction even if it throws.
    trsactionBegined = false;
    
    if(m_tranManager == null){
		throw new javax.transaction.SystemException(
				"transaction don not exisist");  
    }
    
    
    m_tranManager.rollback();
    
    
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.rollback Over");

}
/**
 * 设置此事务的事务管理器代理对象
 *
 */
public void setIerpTransactionManagerProxy(nc.middleware.tran.IerpTransactionManagerProxy newIerpTransactionManagerProxy) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.setIerpTransactionManagerProxy");

	// The interface argument is cast to this package's proxy class, so any other implementation
	// fails here with a ClassCastException.
	m_IerpTransactionManagerProxy = (IerpTransactionManagerProxy) newIerpTransactionManagerProxy;

	
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.setIerpTransactionManagerProxy Over");

	
}
/**
 * 设置当前事务为回滚状态，因此最终会被终止
 */
public void setRollbackOnly() throws java.lang.IllegalStateException, javax.transaction.SystemException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.setRollbackOnly");

    // Unlike commit and rollback, this does not check trsactionBegined, only that a manager
    // exists.
    if(m_tranManager == null){
		throw new javax.transaction.SystemException(
				"transaction don not exisist");  
    }
    
    m_tranManager.setRollbackOnly();
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.setRollbackOnly Over");

}
public void setTransactionTimeout(int timeOut)
	throws javax.transaction.SystemException {
		//初始化线程类别
		MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.setTransactionTimeout");

		m_tranManager.setTransactionTimeout(timeOut);
		//恢复初始线程类别
		MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.setTransactionTimeout Over");

	}
/**
 * 将当前事务管理器与此线程解绑定
 */
public void unbindCurrentThread() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.unbindCurrentThread");

    if(m_tranManager != null){
        // Uses the calling thread, as bindToCurrentThread did when it added the entry.
        m_tranManager.getTranPool().removeTransactionManager(Thread.currentThread());
        m_tranManager.setThread(null);
    }

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tran.IerpUserTransaction.unbindCurrentThread Over");

}
/**
 * Starts as STATUS_NO_TRANSACTION and is also reset to it when commit finds no manager.
 */
private int m_status = Status.STATUS_NO_TRANSACTION;
}
