/*
 * Exposes one pooled data source's connection counts and pool settings as a management bean, with
 * separate figures for plain and XA connections. Every getter and setter forwards straight to the
 * wrapped data source, so reads are live and writes change the pool's own settings. Nothing is
 * cached or checked here.
 */
package nc.bs.mw.ejbsql.manage;

import nc.bs.mw.ejbsql.IerpXADataSource;
import nc.middleware.tran.NCDataSource;

public class DataSourceMonitor implements DataSourceMonitorMBean {
    /**
     * Every method dereferences this field, so a null passed to the constructor shows up as a
     * NullPointerException on the first call.
     */
    IerpXADataSource datasource;

    public DataSourceMonitor(NCDataSource datasource) {
        // The cast runs at construction, so an NCDataSource that is not an IerpXADataSource fails
        // here with ClassCastException, not on a later call.
        this.datasource = (IerpXADataSource)datasource;
    }

    public int getFreeConnection() {
        return datasource.getFreeConnection();
    }

    public int getFreeXAConnection() {
        return datasource.getFreeXAConnection();
    }

    public int getMaxConnection() {
        return datasource.getMaxConnection();
    }

    public int getMaxXAConnection() {
        return datasource.getMaxXAConnection();
    }

    public int getMinConnection() {
        return datasource.getMinConnection();
    }

    public int getMinXAConnection() {
        return datasource.getMinXAConnection();
    }

    public int getUsedConnection() {
        return datasource.getUsedConnection();
    }

    public int getUsedXAConnection() {
        return datasource.getUsedXAConnection();
    }

    /**
     * Setters pass the number through as given, with no range check in this class.
     */
    public void setMaxConnection(int num) {
        datasource.setMaxConnection(num);
    }

    public void setMaxXAConnection(int num) {
        datasource.setMaxXAConnection(num);
    }

    public void setMinConnection(int num) {
        datasource.setMinConnection(num);
    }

    public void setMinXAConnection(int num) {
        datasource.setMinXAConnection(num);
    }

    public int getCheckTimeInterval() {
        return datasource.getCheckTimeInterval();
    }

    public int getConnectionTimeout() {
        return datasource.getConnectionTimeout();
    }

    public int getMaxIdleTime() {
        return datasource.getMaxIdleTime();
    }

    public void setCheckTimeInterval(int timeInterval) {
        datasource.setCheckTimeInterval(timeInterval);
    }

    public void setConnectionTimeout(int timeout) {
        datasource.setConnectionTimeout(timeout);
    }

    public void setMaxIdleTime(int idleTime) {
        datasource.setMaxIdleTime(idleTime);
    }

    public boolean getConnectionCheck() {
        return datasource.getConnectionCheck();
    }

    public void setConnectionCheck(boolean isChecked) {
        datasource.setConnectionCheck(isChecked);
    }

}
