/*
 * Declares the monitoring view of a data source: counters and descriptors to read, plus setters
 * for maximum connections, prepared statement cache size and maximum tries.
 */
package uap.mw.ds;

public interface UAPDSMonitorMBean {
	int getInUsedConnection();

	int getFreeConnection();

	int getPoolConnPermit();

	int getMaxConnection();

	int getMinConnection();

	void setMaxConnection(int num);

	String printConnectionState();

	int getPreparedStatementCacheSize();

	void setPreparedStatementCacheSize(int size);

	String getDataSourceName();

	String getDataSourceType();

	String getDataSourceURL();

	int getMaxTryNum();

	void setMaxTryNum(int maxTryNum);

}
