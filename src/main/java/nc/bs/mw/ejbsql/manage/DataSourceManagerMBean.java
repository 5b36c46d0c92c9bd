/*
 * Management interface whose one operation triggers a data source reload and returns a status
 * text.
 */
package nc.bs.mw.ejbsql.manage;

public interface DataSourceManagerMBean {
 
 public java.lang.String reloadDataSource();

}
