/*
 * Opens physical JDBC connections through DriverManager from the configured URL, user and
 * password, and wraps each one in a new IerpXAConnection. A caller sets the driver class, URL and
 * credentials, calls init to register the driver, then asks for connections. ship builds the
 * proxy, turns auto-commit on, records the calling thread and marks the wrapper open. Log writer
 * and login timeout settings are accepted but not kept.
 */
package nc.bs.mw.ejb.xares;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import nc.bs.mw.itf.MwTookit;

public class IerpXADataSource implements XADataSource {

  private String m_URL;

  private String m_User;

  private String m_Password;

  private String m_Driver;

  /**
   * Shared by every getXAConnection call and never cleared, so the user and password written on
   * one call stay in it. setJdbcProperties replaces the whole object, and any extra entries it
   * holds go to the driver along with the credentials.
   */
  private Properties jdbcProperties = new Properties();

  public IerpXADataSource() {
    super();
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource Over");
  }

  public String getDriver() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getDriver");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getDriver Over");
    return m_Driver;
  }

  /**
   * Gets login timeout value in seconds
   */
  public int getLoginTimeout() throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getLoginTimeout");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getLoginTimeout Over");
    // Zero means no login timeout is set, under the DataSource contract.
    return 0;
  }

  /**
   * Gets the PrintWriter which is used for log messages
   */
  public PrintWriter getLogWriter() throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getLogWriter");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getLogWriter Over");
    // A null writer means logging is disabled for this source.
    return null;
  }

  public String getPassword() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getPassword");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getPassword Over");
    return m_Password;
  }

  // No pooling: always returns null so a new connection is created
  private IerpXAConnection getPooledXAConnection() throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getPooledXAConnection");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getPooledXAConnection Over");
    return null;
  }

  public String getURL() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getURL");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getURL Over");
    return m_URL;
  }

  public String getUser() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getUser");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getUser Over");
    return m_User;
  }

  /**
   * Creates and gets a XAConnection
   */
  public synchronized XAConnection getXAConnection() throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getXAConnection");
    // Both overloads are synchronized because each writes into the shared jdbcProperties before
    // connecting.
    XAConnection xacon = getPooledXAConnection();
    if (xacon != null)
      return xacon;
    Connection con = null;
    // Credentials are sent only when a non-empty user is configured. For example, user "app" puts
    // user and password into the properties and connects with them. A null or empty user takes the
    // URL-only overload, which sends no properties at all.
    if (this.getUser() != null && this.getUser().length() > 0) {
      jdbcProperties.setProperty("user", this.getUser());
      jdbcProperties.setProperty("password", this.getPassword());
      con = DriverManager.getConnection(m_URL, jdbcProperties);
    } else {

      con = DriverManager.getConnection(m_URL);

    }
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getXAConnection Over");

    return ship(con);
  }

  /**
   * Uses the configured user and password; the given ones are ignored.
   */
  public synchronized XAConnection getXAConnection(String user, String password) throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getXAConnection");
    // Unlike the no-argument form, this path always sends the properties, whatever the configured
    // user.
    XAConnection xacon = getPooledXAConnection();
    if (xacon != null)
      return xacon;

    jdbcProperties.setProperty("user", this.getUser());
    jdbcProperties.setProperty("password", this.getPassword());
    Connection con = DriverManager.getConnection(m_URL, jdbcProperties);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.getXAConnection Over");

    return ship(con);
  }

  public void init() throws Exception {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.init");
    // Loads the class named by setDriver and registers a new instance; this throws if no driver
    // name was set or the class cannot be found or instantiated.
    Driver driver = (Driver) Class.forName(getDriver()).newInstance();
    DriverManager.registerDriver(driver);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.init Over");
  }

  public void setDriver(String newDriver) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setDriver");
    m_Driver = newDriver;
  }

  /**
   * Designates the login timeout; not supported, the value is ignored.
   */
  public void setLoginTimeout(int seconds) throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setLoginTimeout");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setLoginTimeout Over");
  }

  /**
   * Sets the print writer to be used for log messages; the writer is ignored.
   */
  public void setLogWriter(PrintWriter out) throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setLogWriter");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setLogWriter Over");
  }

  public void setPassword(String newPassword) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setPassword");
    m_Password = newPassword;
  }

  public void setURL(String newURL) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setURL");
    m_URL = newURL;
  }

  public void setUser(String newUser) {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.setUser");
    m_User = newUser;
  }

  private XAConnection ship(Connection con) throws SQLException {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.ship");
    IerpXAConnection ixac = new IerpXAConnection();
    // Attaching the proxy also marks it XA-managed and links it back to the wrapper; this happens
    // before the raw connection is switched to auto-commit.
    ixac.setConnectionProxy(new ConnectionProxy(con));
    con.setAutoCommit(true);
    // Records the requesting thread; close on the wrapper clears it.
    ixac.setLastReleatedThread(Thread.currentThread());
    // The wrapper starts out closed, so it is marked open only here, once the proxy and thread are
    // in place.
    ixac.setClosed(false);
    ixac.setIerpXADataSource(this);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXADataSource.ship Over");
    return ixac;
  }

  public Properties getJdbcProperties() {
    return jdbcProperties;
  }

  public void setJdbcProperties(Properties jdbcProperties) {
    this.jdbcProperties = jdbcProperties;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    // Returns null rather than throwing, so no parent logger is available from this source.
    return null;
  }

}
