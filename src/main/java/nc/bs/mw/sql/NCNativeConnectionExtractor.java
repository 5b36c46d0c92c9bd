/*
 * Strips the middleware wrappers off a JDBC connection to reach the driver-level connection
 * beneath it.
 */
package nc.bs.mw.sql;

import java.sql.Connection;
import java.sql.SQLException;

import nc.bs.mw.ejb.xares.ConnectionProxy;

import uap.mw.ds.DBConnection;

/**
 * MW 端从连接中剥离数据库底层连接的工具。
 */
public class NCNativeConnectionExtractor {

  /**
   * 从系统中得到的连接的封装中剥离出数据库最底层连接实现
   * @param con Connection 
   * @return Connection
   * @throws SQLException 不排除发生该异常，但是一般不会出现
   */
	public static Connection getNativeConnection(Connection con) throws SQLException {

		if (con instanceof IerpConnection) {
			// An IerpConnection may wrap a ConnectionProxy, which is unwrapped one more level;
			// other IerpConnection or DBConnection wrappers yield their physical connection, and
			// anything else, including null, is returned unchanged.
			if (((IerpConnection) con).getPhysicalConnection() instanceof ConnectionProxy) {
				ConnectionProxy proxy =  (ConnectionProxy) (((IerpConnection) con).getPhysicalConnection());
				return proxy.getPhConnection();
			}
			return ((IerpConnection) (con)).getPhysicalConnection();

		} else if (con instanceof DBConnection) {
			return ((DBConnection)con).getPhysicalConnection();
		}
		return con;
	}

}
