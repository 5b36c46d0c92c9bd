/*
 * Runs connGC on every data source registered in DSMap. It is meant for periodic scheduling, since
 * each run is one pass over the registry.
 */
package uap.mw.ds.task;

import java.util.Collection;

import uap.mw.ds.UAPDataSource;
import uap.mw.ds.env.DSMap;
import uap.mw.trans.util.DBLogger;

public class ConnGCTask implements Runnable {

    @Override
    public void run() {
	final Collection<UAPDataSource> dsCol = DSMap.getInstance().values();
	for (final UAPDataSource ds : dsCol) {
	    try {
		dealDataSource(ds);
	    } catch (final Exception e) {
		DBLogger.error(e);
	    }
	}
    }

    private void dealDataSource(final UAPDataSource uapDS) {
	uapDS.connGC();
    }

}
