package uap.mw.ds;

/**
 * Management view of one data source; the setters change its live settings.
 */
public interface UAPDSMonitorMBean {
	int getInUsedConnection();

	int getFreeConnection();

	int getPoolConnPermit();

	int getMaxConnection();

	int getMinConnection();

	void setMaxConnection(int num);

	String printConnectionState();

	int getPreparedStatementCacheSize();

	/**
	 * The value passed is the new cache size despite the parameter's name.
	 */
	void setPreparedStatementCacheSize(int maxTryNum);

	String getDataSourceName();

	String getDataSourceType();

	String getDataSourceURL();

	int getMaxTryNum();

	void setMaxTryNum(int maxTryNum);

}
