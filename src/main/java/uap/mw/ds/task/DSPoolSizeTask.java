/*
 * Sets the pool size of every registered data source to the value readCurSize returns for its
 * name, one pass per run.
 */
package uap.mw.ds.task;

import java.util.Collection;

import uap.mw.ds.UAPDataSource;
import uap.mw.ds.env.DSMap;

public class DSPoolSizeTask implements Runnable {

    @Override
    public void run() {
	final Collection<UAPDataSource> dsCol = DSMap.getInstance().values();
	for (final UAPDataSource ds : dsCol) {
	    // Because readCurSize ignores the name, every data source receives 20.
	    final int newSize = readCurSize(ds.getDataSourceName());
	    ds.updatePoolSize(newSize);
	}
    }

    // always returns a fixed pool size
    private int readCurSize(final String dsName) {
	return 20;
    }

}
