/*
 * Acts as the XAResource of one IerpXAConnection, which sets itself as this resource's connection
 * in its constructor. start records the transaction id on that connection. commit and rollback
 * call the proxy's commitDummy and rollbackDummy, turning any failure into an XAException with
 * code XAER_RMERR. prepare always votes XA_OK, end and forget do nothing, recover returns null and
 * timeouts are not supported, so only commit and rollback reach the connection.
 */
package nc.bs.mw.ejb.xares;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import nc.bs.logging.Log;
import nc.bs.mw.itf.MwTookit;

public class IerpXAResource implements XAResource {
  private static Log log = Log.getInstance(IerpXAResource.class);
  /**
   * Held only for its accessors; no code here calls its setter.
   */
  private IerpXADataSource m_IerpXADataSource;
  private IerpXAConnection m_IerpXAConnection;

  public IerpXAResource() {
    super();
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource Over");
  }

  public void commit(Xid xid, boolean onePhase) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.commit");
    try {
      // Exceptions, including a NullPointerException when no connection or proxy is set, are
      // logged and reach the caller as an XAException.
      getIerpXAConnection().getConnectionProxy().commitDummy();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      // initCause returns Throwable, hence the cast; the original exception stays reachable as the
      // cause.
      throw (XAException) new XAException(XAException.XAER_RMERR).initCause(e);
    }
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.commit Over");
  }

  public void end(Xid xid, int flags) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.end");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.end Over");
  }

  public void forget(Xid xid) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.forget");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.forget Over");
  }

  public IerpXAConnection getIerpXAConnection() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.getIerpXAConnection");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.getIerpXAConnection Over");
    return m_IerpXAConnection;
  }

  public IerpXADataSource getIerpXADataSource() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.getIerpXADataSource");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.getIerpXADataSource Over");
    return m_IerpXADataSource;
  }

  public int getTransactionTimeout() throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.getTransactionTimeout");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.getTransactionTimeout Over");
    return 0;
  }

  public boolean isSameRM(XAResource xares) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.isSameRM");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.isSameRM Over");
    // Returning false tells a transaction manager never to join branches across two of these
    // resources, even on the same database.
    return false;
  }

  public int prepare(Xid xid) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.prepare");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.prepare Over");
    // Every prepare reports success.
    return XAResource.XA_OK;
  }

  public Xid[] recover(int flag) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.recover");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.recover Over");
    // No branch ids are reported to recovery.
    return null;
  }

  public void rollback(Xid xid) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.rollback");
    try {
      // Same failure handling as commit: errors, including a missing connection or proxy, are
      // logged and rethrown as XAER_RMERR.
      getIerpXAConnection().getConnectionProxy().rollbackDummy();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      throw (XAException) new XAException(XAException.XAER_RMERR).initCause(e);
    }
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.rollback Over");
  }

  public void setIerpXAConnection(IerpXAConnection newIerpXAConnection) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.setIerpXAConnection");
    m_IerpXAConnection = newIerpXAConnection;
  }

  public void setIerpXADataSource(IerpXADataSource newIerpXADataSource) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.setIerpXADataSource");
    m_IerpXADataSource = newIerpXADataSource;
  }

  public boolean setTransactionTimeout(int seconds) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.setTransactionTimeout");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.setTransactionTimeout Over");
    // false tells the caller the timeout was not applied.
    return false;
  }

  public void start(Xid xid, int flags) throws XAException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.start");
    // The cast requires an IerpXID, and any other Xid implementation raises ClassCastException.
    // flags are ignored, so a repeated start simply overwrites the stored id.
    this.getIerpXAConnection().setXID((IerpXID) xid);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAResource.start Over");
  }
}
