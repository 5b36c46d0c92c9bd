/*
 * Wraps another XAResource and forwards each XA call to it, while keeping extra state alongside
 * it: a database type, an IerpConnection, a timeout and a status. The status holds the flag passed
 * to the last successful start or end, or the vote returned by the last prepare, since start, end
 * and prepare all write the same field. The wrapped resource must be set before any forwarding
 * method or setTransactionTimeout is called, either through the one-argument constructor or
 * through setSource, because those methods use it without a null check.
 */
package nc.bs.mw.tranxa;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.sql.IerpConnection;

public class IerpXAResource implements javax.transaction.xa.XAResource {
	/**
	 * The wrapped resource that every XA method delegates to; null after the no-argument
	 * constructor until setSource is called.
	 */
	private javax.transaction.xa.XAResource m_xaSource;
	private IerpConnection m_ierpConnection;
	/**
	 * Stays -1 until setDatabaseType assigns it.
	 */
	private int m_nDatabaseType = -1;
	/**
	 * Stays -1 until start, end, prepare or setStatus writes it.
	 */
	private int m_nStatus = -1;
	private int m_nTimeOut = 300; //默认事物最大超时时间为300s
public IerpXAResource() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource Over");

}
public IerpXAResource(javax.transaction.xa.XAResource xas) 
    throws javax.transaction.xa.XAException {
    m_xaSource = xas;
    // Runs after m_xaSource is assigned because it forwards the timeout to that resource; its
    // boolean result is dropped, and an XAException from the resource escapes the constructor.
    this.setTransactionTimeout(m_nTimeOut);
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource Over");

}
public void commit(javax.transaction.xa.Xid xid, boolean distribute) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.commit");

	m_xaSource.commit(xid, distribute);
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.commit Over");

}
public void end(javax.transaction.xa.Xid xid, int type) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.end");

	m_xaSource.end(xid, type);
        // Recorded only after the wrapped end returns, so an XAException keeps the previous
        // status; for example, end(xid, TMSUCCESS) stores 0x04000000.
        this.setStatus(type);
		//恢复初始线程类别
		MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.end Over");

	}
public void forget(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.forget");

	m_xaSource.forget(xid);
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.forget Over");

}
/**
 * 返回此XA资源的数据库代号
 */
public int getDatabaseType() { 

	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getDatabaseType");

        
    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getDatabaseType Over");

    return m_nDatabaseType;
}
/**
 * 返回此XA资源的IerpConnection对象
 */
public IerpConnection getIerpConnection() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getIerpConnection");

        
    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getIerpConnection Over");

    return m_ierpConnection;
}
/**
 * 返回此XA资源的XAResource对象
 */
public XAResource getSource() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getSource");

        
    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getSource Over");

    return m_xaSource;
}
public int getStatus() {
	
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getStatus");

    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getStatus Over");

	return m_nStatus; 
}
/**
 * 初始超时时间
 */
public int getTimeOut() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getTimeOut");

    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getTimeOut Over");

	return m_nTimeOut;
}
/**
 * 获得事务的超时时间，总是返回0
 */
public int getTransactionTimeout() throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getTransactionTimeout");

    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.getTransactionTimeout Over");

	// Always 0, whatever m_nTimeOut holds; getTimeOut returns the stored value instead.
	return 0;
}
public boolean isSameRM(javax.transaction.xa.XAResource xaResource) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.isSameRM");

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.isSameRM Over");

	return m_xaSource.isSameRM(xaResource);
}
public int prepare(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.prepare");

        // The prepare vote overwrites the start or end flag in the shared status field, for
        // example XA_OK (0) or XA_RDONLY (3).
        m_nStatus = m_xaSource.prepare(xid);
		//恢复初始线程类别
		MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.prepare Over");

		return m_nStatus;
}
public javax.transaction.xa.Xid[] recover(int type) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.recover");

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.recover Over");

	return m_xaSource.recover(type);
}
public void rollback(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.rollback");

	m_xaSource.rollback(xid);
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.rollback Over");

}
public void setDatabaseType(int newDatabaseType) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setDatabaseType");

	m_nDatabaseType = newDatabaseType;
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setDatabaseType Over");

}
/**
 * 设置此事务的IerpConnection对象
 */
public void setIerpConnection(IerpConnection newConnection) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setIerpConnection");

	m_ierpConnection = newConnection;
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setIerpConnection Over");

}
/**
 * 设置此XA资源的XAResource对象
 */
public void setSource(XAResource newSource) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setSource");

	// Replaces the delegate without touching the status or timeout; the new resource is not given
	// m_nTimeOut.
	m_xaSource = newSource;
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setSource Over");

}
/**
 * 每个XAResource将保留每次事物开始和结束的状态值
 */
public void setStatus(int newStatus) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setStatus");

    
    m_nStatus = newStatus;
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setStatus Over");

}
/**
 * 设置超时时间
 */
public boolean setTransactionTimeout(int timeOut) throws javax.transaction.xa.XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setTransactionTimeout");

	// Stored before the forwarding call, so m_nTimeOut changes even if the wrapped resource
	// rejects the value or throws.
	m_nTimeOut = timeOut;
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.setTransactionTimeout Over");

	return m_xaSource.setTransactionTimeout(timeOut);
}
public void start(Xid xid, int type) throws XAException {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.start");

	m_xaSource.start(xid, type);
	// As in end, the flag is kept only if the wrapped start succeeds; start(xid, TMNOFLAGS) stores
	// 0.
	this.setStatus(type);
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXAResource.start Over");

}
}
