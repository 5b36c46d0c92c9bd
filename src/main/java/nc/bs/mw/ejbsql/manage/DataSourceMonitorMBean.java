/*
 * Standard MBean contract for DataSourceMonitor. Getter and setter pairs become read-write
 * attributes for pool sizes, timeouts, idle time and the connection check flag, while the used and
 * free counts have only getters and so are read-only.
 */
package nc.bs.mw.ejbsql.manage;

public interface DataSourceMonitorMBean {
   public int getMaxXAConnection();

   public int getMinXAConnection();

   public void setMaxXAConnection(int num);

   public void setMinXAConnection(int num);

   public int getMaxConnection();

   public int getMinConnection();

   public void setMaxConnection(int num);

   public void setMinConnection(int num);

   public int getUsedXAConnection();

   public int getUsedConnection();

   public int getFreeXAConnection();

   public int getFreeConnection();

   public int getConnectionTimeout();
   
   public void setConnectionTimeout(int timeout);

   public int getCheckTimeInterval();

   public void setCheckTimeInterval(int timeInterval);

   public int getMaxIdleTime();

   public void setMaxIdleTime(int idleTime);
   
   public void setConnectionCheck(boolean isChecked);
   
   public boolean getConnectionCheck();
}
