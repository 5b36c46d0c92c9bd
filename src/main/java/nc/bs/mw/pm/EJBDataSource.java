/*
 * Holds one data source entry of prop.xml as public fields that XmlUtil fills from child elements
 * of the same names, with getters for the pool and driver setup.
 */
package nc.bs.mw.pm;

/**
 * One data source of prop.xml.
 */
public class EJBDataSource {
	public String dataSourceName;

	public String databaseType;

	public String driverClassName;

	public String databaseUrl;

	public String user;

	public String password;

	public String dataSourceClassName;

	public String xaDataSourceClassName;

	/**
	 * Pool bounds are read as ints; an element that is left out keeps the default 0, the same as
	 * minCon.
	 */
	public int maxCon;

	public int minCon;

	/**
	 * Empty by default, so a data source without JDBC properties gives an empty array instead of
	 * null.
	 */
	public JdbcProperty[] jdbcProperties = new JdbcProperty[0];

	public boolean checkConn;

	public boolean desAllConn;

	/**
	 * Parsed from the element text with Integer.valueOf, so text that is not a number fails the
	 * whole read.
	 */
	public int checkTime;

	public String preSql;

	public String getDataSourceName() {
		return dataSourceName;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public String getDatabaseUrl() {
		return databaseUrl;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getXaDataSourceClassName() {
		return xaDataSourceClassName;
	}

	public int getMaxCon() {
		return maxCon;
	}

	public int getMinCon() {
		return minCon;
	}

	public JdbcProperty[] getJdbcProperties() {
		return jdbcProperties;
	}

	public boolean isDesAllConn() {
		return desAllConn;
	}

	public int getCheckTime() {
		return checkTime;
	}

	public String getPreSql() {
		return preSql;
	}
}
