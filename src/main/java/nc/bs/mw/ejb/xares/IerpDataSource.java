/*
 * Supplies JDBC connections straight from DriverManager as a DataSource, using a configured URL,
 * user and password. Setup order matters: setDriver must name a driver class before init
 * instantiates it reflectively and registers it with DriverManager, and setURL, setUser and
 * setPassword must run before any getConnection. Each getConnection writes user and password into
 * the shared jdbcProperties object, so extra driver properties put there through setJdbcProperties
 * go with every connection. Every call opens a new DriverManager connection; none is kept here.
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

import javax.sql.DataSource;

import nc.bs.mw.itf.MwTookit;

public class IerpDataSource implements DataSource {
    /**
     * 数据库的URL
     */
    private String m_URL;

    /**
     * 数据库用户
     */
    private String m_User;

    /**
     * 数据库口令
     */
    private String m_Password;

    private String m_Driver;

    /**
     * Shared by all getConnection calls, which write user and password into it. Replacing it
     * through setJdbcProperties drops those keys until the next getConnection adds them again.
     */
    private Properties jdbcProperties = new Properties();

    public Properties getJdbcProperties() {
        return jdbcProperties;
    }

    public void setJdbcProperties(Properties jdbcProperties) {
        this.jdbcProperties = jdbcProperties;
    }

    /**
     * IerpDataSource 构造子。
     */
    public IerpDataSource() {
        super();
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource Over");
    }

    @Override
    public Connection getConnection() throws SQLException {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getConnection");
        // Properties.setProperty throws NullPointerException on a null value, so setUser and
        // setPassword must have been called before a connection is requested.
        jdbcProperties.setProperty("user", this.getUser());
        jdbcProperties.setProperty("password", this.getPassword());
        // DriverManager.setLoginTimeout is JVM-wide, so this 5-second limit applies to every
        // DriverManager login in the process, not only to this data source.
        DriverManager.setLoginTimeout(5);
        Connection con = DriverManager.getConnection(this.getURL(), jdbcProperties);
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getConnection Over");
        return con;
    }

    /**
     * 传入的用户和口令不使用，总是使用已配置的用户和口令。
     */
    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getConnection");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getConnection Over");
        // Unlike the no-argument form, this path does not set the login timeout, so it uses
        // whatever value DriverManager currently holds.
        jdbcProperties.setProperty("user", this.getUser());
        jdbcProperties.setProperty("password", this.getPassword());
        return DriverManager.getConnection(this.getURL(), jdbcProperties);
    }

    /**
     * 取得 driver 特性值。
     * 
     * @return java.lang.String
     * @see #setDriver
     */
    public String getDriver() {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getDriver");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getDriver Over");
        return this.m_Driver;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getLoginTimeout");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getLoginTimeout Over");
        return 0;
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getLogWriter");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getLogWriter Over");
        return null;
    }

    /**
     * 取得 password 特性值。
     * 
     * @return java.lang.String
     * @see #setPassword
     */
    public String getPassword() {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getPassword");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getPassword Over");
        return this.m_Password;
    }

    /**
     * 取得 uRL 特性值。
     * 
     * @return java.lang.String
     * @see #setURL
     */
    public String getURL() {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getURL");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getURL Over");
        return this.m_URL;
    }

    /**
     * 取得 user 特性值。
     * 
     * @return java.lang.String
     * @see #setUser
     */
    public String getUser() {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getUser");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.getUser Over");
        return this.m_User;
    }

    // 在这里注册sql驱动
    public void init() throws Exception {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.init");
        // Loads the class named by setDriver. A null or unknown name fails here, and a class that
        // does not implement Driver fails at the cast.
        Driver driver = (Driver) Class.forName(this.getDriver()).newInstance();
        // Registering the instance explicitly makes it available to DriverManager.getConnection
        // even if loading the class did not register it.
        DriverManager.registerDriver(driver);
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.init Over");

    }

    /**
     * 设置 driver 特性值。
     * 
     * @param newDriver
     *            java.lang.String
     * @see #getDriver
     */
    public void setDriver(String newDriver) {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setDriver");
        this.m_Driver = newDriver;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setLoginTimeout");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setLoginTimeout Over");
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setLogWriter");
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setLogWriter Over");
    }

    /**
     * 设置 password 特性值。
     * 
     * @param newPassword
     *            java.lang.String
     * @see #getPassword
     */
    public void setPassword(String newPassword) {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setPassword");
        this.m_Password = newPassword;
    }

    /**
     * 设置 uRL 特性值。
     * 
     * @param newURL
     *            java.lang.String
     * @see #getURL
     */
    public void setURL(String newURL) {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setURL");
        this.m_URL = newURL;
    }

    /**
     * 设置 user 特性值。
     * 
     * @param newUser
     *            java.lang.String
     * @see #getUser
     */
    public void setUser(String newUser) {
        MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpDataSource.setUser");
        this.m_User = newUser;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // not supported
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // not supported
        throw new SQLException("not supported");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // not supported
        return null;
    }

    
}
