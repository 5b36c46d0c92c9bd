package nc.bs.mw.ejbsql.manage;

import nc.bs.logging.Log;

public class DataSourceManager implements DataSourceManagerMBean {

    private Log log = Log.getInstance(DataSourceManager.class);

    public DataSourceManager() {
       super();
    }

    /**
     * Returns the same success text once the reload ran; a failed reload is thrown on by
     * DataSourceManagerHelper.
     */
    public String reloadDataSource() {
        log.debug("nc mw reload data source...");
        DataSourceManagerHelper.reloadDataSource();
        return "reload data source ok";
    }

}
