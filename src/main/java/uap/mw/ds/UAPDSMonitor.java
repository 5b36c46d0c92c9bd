/*
 * Exposes a UAPDataSource's pool sizes, counters, settings and state dump through the
 * UAPDSMonitorMBean methods, forwarding each call to the data source unchanged and adding no logic
 * of its own.
 */
package uap.mw.ds;

import nc.middleware.tran.NCDataSource;

public class UAPDSMonitor implements UAPDSMonitorMBean {
	private UAPDataSource datasource;

	public UAPDSMonitor(NCDataSource ids) {
		// Casts the given NCDataSource, so any other implementation fails here with
		// ClassCastException; a null passes and fails with NullPointerException on first use.
		datasource = (UAPDataSource) ids;
	}

	@Override
	public int getFreeConnection() {
		return datasource.getFreeConnection();
	}

	@Override
	public int getMaxConnection() {
		return datasource.getMaxConnection();
	}

	@Override
	public int getMinConnection() {
		return datasource.getMinConnection();
	}

	@Override
	public int getInUsedConnection() {
		return datasource.getInUsedConnection();
	}

	@Override
	public void setMaxConnection(int num) {
		datasource.setMaxConnection(num);
	}

	@Override
	public String printConnectionState() {
		return datasource.printConnectionState();
	}

	@Override
	public int getPoolConnPermit() {
		return datasource.getPoolConnPermit();
	}

	@Override
	public int getPreparedStatementCacheSize() {
		return datasource.getPreparedStatementCacheSize();
	}

	@Override
	public void setPreparedStatementCacheSize(int size) {
		datasource.setPreparedStatementCacheSize(size);
	}

	@Override
	public String getDataSourceName() {
		return datasource.getDataSourceName();
	}

	@Override
	public String getDataSourceType() {
		return datasource.getDataSourceType();
	}

	@Override
	public String getDataSourceURL() {
		return datasource.getDataSourceURL();
	}

	@Override
	public int getMaxTryNum() {
		return datasource.getMaxTryNum();
	}

	@Override
	public void setMaxTryNum(int maxTryNum) {
		datasource.setMaxTryNum(maxTryNum);
	}

}
