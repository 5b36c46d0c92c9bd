/*
 * Presents a JDBC connection proxy as an XAConnection paired with its own IerpXAResource, so a
 * transaction manager can drive commit and rollback through it. The constructor creates the
 * resource and links it back to this connection. IerpXADataSource then attaches the proxy, the
 * requesting thread and the open state. The resource's start stores the transaction id here, and
 * its commit and rollback reach the physical connection through getConnectionProxy. Closing only
 * resets flags and auto-commit, while throwOffMe drops every reference.
 */
package nc.bs.mw.ejb.xares;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import nc.bs.mw.itf.MwTookit;

public class IerpXAConnection implements XAConnection {

  /**
   * Set by IerpXADataSource.ship to the source that opened the physical connection.
   */
  private IerpXADataSource m_IerpXADataSource;

  /**
   * Thread that requested this connection; ship sets it to the caller and close clears it to null.
   */
  private Thread m_LastReleatedThread = null;

  /**
   * Wraps the physical JDBC connection; handed out by getConnection and used by the resource for
   * commit and rollback.
   */
  private ConnectionProxy m_ConnectionProxy = null;

  /**
   * Separate from the resource built in the constructor: within this class only setXar assigns it
   * and throwOffMe clears it, and getXAResource never returns it.
   */
  private IerpXAResource xar;

  /**
   * Transaction id recorded by IerpXAResource.start; null before that and after throwOffMe.
   */
  private IerpXID m_XID;

  /**
   * Resource created in the constructor and returned by getXAResource; it holds a back-reference
   * to this connection.
   */
  private IerpXAResource m_IerpXAResouce;

  /**
   * Starts true, so a wrapper not yet prepared by ship reports itself closed; ship sets it false
   * and close sets it back.
   */
  private boolean beClosed = true; // 连接是否关闭

  /**
   * Changed only through its setter; nothing in these classes calls that setter.
   */
  private boolean beClosedbyConnection = false; // 是否通过connection关闭的

  public IerpXAConnection() {
    super();
    // The resource must point back at this connection before use, because its start, commit and
    // rollback all go through getIerpXAConnection.
    IerpXAResource xares = new IerpXAResource();
    xares.setIerpXAConnection(this);
    this.setIerpXAResouce(xares);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection Over");
  }

  /*
   * (non Javadoc)
   * 
   * @see
   * javax.sql.XAConnection#addConnectionEventListener(javax.sql.ConnectionEventListener
   * )
   */
  public void addConnectionEventListener(ConnectionEventListener listener) {
    // Listeners are not stored, so registering one has no effect.
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.addConnectionEventListener");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.addConnectionEventListener Over");
  }

  /*
   * (non Javadoc)
   * 
   * @see javax.sql.XAConnection#close()
   */
  public void close() throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.close");
    // The physical connection held by the proxy is not closed here; only the flag, auto-commit
    // mode and thread are reset.
    beClosed = true;
    // Restores the auto-commit mode that ship sets. The proxy is dereferenced without a null
    // check, so this must run before throwOffMe.
    getConnectionProxy().setAutoCommit(true);
    setLastReleatedThread(null);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.close Over");
  }

  /*
   * (non Javadoc)
   * 
   * @see javax.sql.XAConnection#getConnection()
   */
  public Connection getConnection() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getConnection");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getConnection Over");
    // Returns the proxy rather than the raw connection, so callers work through the wrapper that
    // setConnectionProxy marked as XA-managed.
    return getConnectionProxy();
  }

  protected ConnectionProxy getConnectionProxy() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getConnectionProxy");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getConnectionProxy Over");
    return m_ConnectionProxy;
  }

  protected IerpXADataSource getIerpXADataSource() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getIerpXADataSource");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getIerpXADataSource Over");
    return m_IerpXADataSource;
  }

  public IerpXAResource getIerpXAResouce() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getIerpXAResouce");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getIerpXAResouce Over");
    return m_IerpXAResouce;
  }

  public Thread getLastReleatedThread() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getLastReleatedThread");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getLastReleatedThread Over");
    return m_LastReleatedThread;
  }

  public IerpXAResource getXar() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getXar");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getXar Over");
    return xar;
  }

  /*
   * (non Javadoc)
   * 
   * @see javax.sql.XAConnection#getXAResource()
   */
  public XAResource getXAResource() throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getXAResource");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getXAResource Over");
    return m_IerpXAResouce;
  }

  public IerpXID getXID() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getXID");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.getXID Over");
    return m_XID;
  }

  public boolean isClosed() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.isClosed");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.isClosed Over");
    return beClosed;
  }

  public boolean isClosedbyConnection() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.isClosedbyConnection");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.isClosedbyConnection Over");
    return beClosedbyConnection;
  }

  /*
   * (non Javadoc)
   * 
   * @see
   * javax.sql.XAConnection#removeConnectionEventListener(javax.sql.ConnectionEventListener
   * )
   */
  public void removeConnectionEventListener(ConnectionEventListener listener) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.removeConnectionEventListener");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.removeConnectionEventListener Over");
  }

  protected void setClosed(boolean closed) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setClosed");

    beClosed = closed;
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setClosed Over");
  }

  public void setClosedbyConnection(boolean newClosedbyConnection) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setClosedbyConnection");
    beClosedbyConnection = newClosedbyConnection;
  }

  protected void setConnectionProxy(ConnectionProxy newConnectionProxy) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setConnectionProxy");
    m_ConnectionProxy = newConnectionProxy;
    // The argument must be non-null because it is dereferenced at once; the proxy is flagged as
    // XA-managed and given a back-reference to this connection.
    m_ConnectionProxy.setBeManByXA(true);
    m_ConnectionProxy.setIerpXAConnection(this);
  }

  protected void setIerpXADataSource(IerpXADataSource newIerpXADataSource) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setIerpXADataSource");
    m_IerpXADataSource = newIerpXADataSource;
  }

  public void setIerpXAResouce(IerpXAResource newIerpXAResouce) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setIerpXAResouce");
    m_IerpXAResouce = newIerpXAResouce;
  }

  public void setLastReleatedThread(Thread newLastReleatedThread) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setLastReleatedThread");
    m_LastReleatedThread = newLastReleatedThread;
  }

  public void setXar(IerpXAResource newXar) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setXar");
    xar = newXar;
  }

  public void setXID(IerpXID newXID) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXAConnection.setXID");
    m_XID = newXID;
  }

  /**
   * Drops the references to the proxy, the resource and the transaction id.
   */
  public void throwOffMe() {
    // After these assignments, getConnection, getXAResource, getXar and getXID all return null.
    m_ConnectionProxy = null;
    xar = null;
    m_XID = null;
    m_IerpXAResouce = null;
  }

  /**
   * Statement listeners are accepted and discarded, like connection listeners.
   */
  public void addStatementEventListener(StatementEventListener listener) {
  }

  public void removeStatementEventListener(StatementEventListener listener) {
  }

}
