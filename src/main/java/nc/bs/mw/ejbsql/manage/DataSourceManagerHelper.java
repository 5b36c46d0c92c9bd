/*
 * Static helpers that fetch the EJB container service from the default ServiceManager and ask it
 * to reload every data source or load one by name. The two methods differ on failure: reload logs
 * the error and rethrows it as IllegalStateException, while loading one only logs it.
 */
package nc.bs.mw.ejbsql.manage;

import nc.bs.logging.Log;
import nc.bs.mw.fm.ServiceManager;
import nc.bs.mw.naming.EJBContainerService;

public class DataSourceManagerHelper {

    private static final Log log = Log.getInstance(DataSourceManagerHelper.class);

    public DataSourceManagerHelper() {
        super();
    }

    /**
     * Asks the service registered as "EJB_SERVICE" to reinitialise its data sources; any failure,
     * including a failed cast, is logged and thrown on.
     */
    public static void reloadDataSource() {
        ServiceManager sm = ServiceManager.getDefaultServiceManager();
        try {
            EJBContainerService service = (EJBContainerService)sm.getServiceList().getService(EJBContainerService.STR_EJB_CONTAINER_SERVICE);
            service.reInitDataSource();
        }
        catch (Exception e) {
            log.error("reloadDataSource error", e);
            throw new IllegalStateException("reloadDataSource error", e);
        }

    }

    /**
     * Unlike reloadDataSource, any exception here, including a failed cast, is logged and
     * swallowed, so the caller returns normally even when the named data source did not load.
     */
    public static void loadDataSource(String name) {
        ServiceManager sm = ServiceManager.getDefaultServiceManager();
        try {
            EJBContainerService service = (EJBContainerService)sm.getServiceList().getService(EJBContainerService.STR_EJB_CONTAINER_SERVICE);
            service.loadDataSource(name);
        }
        catch (Exception e) {
            log.error("reloadDataSource error", e);
        }

    }

}
