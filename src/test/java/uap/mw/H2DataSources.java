package uap.mw;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import nc.bs.mw.pm.EJBDataSource;

import uap.mw.ds.UAPDataSource;

/**
 * UAP data sources over H2 in-memory databases, and table helpers for the tests.
 */
public class H2DataSources {

	public static String url(String name) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, even with no
		// connection open. Pools and DriverManager connections of one name therefore share one
		// database.
		return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
	}

	public static UAPDataSource create(String name, int minCon, int maxCon) throws Exception {
		EJBDataSource eds = new EJBDataSource();
		eds.dataSourceName = name;
		eds.databaseType = "H2";
		eds.driverClassName = "org.h2.Driver";
		eds.databaseUrl = url(name);
		eds.user = "sa";
		// Empty password and user sa match the outside connections below.
		eds.password = "";
		eds.minCon = minCon;
		eds.maxCon = maxCon;
		UAPDataSource ds = new UAPDataSource();
		ds.init(eds);
		return ds;
	}

	/**
	 * Runs one statement on a connection of the data source (the transaction's one, if any).
	 */
	public static void exec(DataSource ds, String sql, Object... params) throws SQLException {
		// The connection is closed in finally even when the statement fails.
		Connection conn = ds.getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
	}

	/**
	 * Committed ids of table T, read on a connection outside the pool.
	 */
	public static List<Integer> committedIds(String name) throws SQLException {
		List<Integer> ids = new ArrayList<Integer>();
		// A plain DriverManager connection outside the pool; ids come sorted ascending.
		Connection conn = DriverManager.getConnection(url(name), "sa", "");
		try {
			ResultSet rs = conn.createStatement().executeQuery("select id from t order by id");
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		} finally {
			conn.close();
		}
		return ids;
	}

	public static void resetTable(String name) throws SQLException {
		Connection conn = DriverManager.getConnection(url(name), "sa", "");
		try {
			// Creates T if absent and empties it, so each test starts with no rows.
			conn.createStatement().execute("create table if not exists t(id int primary key)");
			conn.createStatement().execute("delete from t");
		} finally {
			conn.close();
		}
	}
}
