package uap.mw.ds;

import java.sql.SQLException;
import java.util.List;

/**
 * Callers must hand every connection from getConnection back through closeConnection to free its
 * pool permit.
 */
public interface IDBConnectionPool {

	/**
	 * 创建连接或从连接池中获得一个连接
	 * 
	 * @return
	 * @throws SQLException
	 */
	DBConnection getConnection() throws SQLException;

	/**
	 * 关闭一个连接 如果已经执行 setConnectionDestroy 方法，则 Connnection 会被物理关闭。
	 * 
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	boolean closeConnection(DBConnection conn) throws SQLException;

	/**
	 * 返回所有空闲连接的信息
	 * 
	 * @return
	 */
	List<DBConnection> getAllFreeConnectionState();

}
