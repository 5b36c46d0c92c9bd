package nc.bs.mw.ejbsql.manage;

import nc.bs.logging.Log;

public class DataSourceManager implements DataSourceManagerMBean {

    private Log log = Log.getInstance(DataSourceManager.class);

    public DataSourceManager() {
       super();
    }

    /**
     * Always returns the same success text; DataSourceManagerHelper logs reload failures instead
     * of throwing them.
     */
    public String reloadDataSource() {
        log.debug("nc mw reload data source...");
        DataSourceManagerHelper.reloadDataSource();
        return "reload data source ok";
    }

}
