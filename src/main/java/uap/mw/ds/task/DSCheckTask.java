/*
 * Periodically validates every registered data source by handing the test SQL and the desAll flag
 * to checkConn. The loop in run reads the volatile needCheck, so another thread can stop it with
 * setNeedCheck(false). A stop takes effect only after the current sleep ends, up to checkTime
 * seconds later.
 */
package uap.mw.ds.task;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import nc.bs.logging.Log;

import uap.mw.ds.UAPDataSource;
import uap.mw.ds.env.DSMap;

/**
 * Loops while needCheck is true, sleeping checkTime seconds then running the test SQL on every
 * data source; an interrupt ends the loop and stays set on the thread.
 */
@Deprecated
public class DSCheckTask implements Runnable {
    /**
     * Starts false, so run returns at once unless setNeedCheck(true) was called before the task
     * ran.
     */
    private volatile boolean needCheck = false;
    private long checkTime = 60;
    /**
     * Has no setter, so every check passes true.
     */
    private boolean desAll = true;
    private String testSQL = "";
    private static final Log log = Log.getInstance(DSCheckTask.class);

    public DSCheckTask() {
	super();
	desAll = true;
	testSQL = "select count(*) from sm_user";
	checkTime = 60;
    }

    @Override
    public void run() {
	while (needCheck) {
	    try {
		// The value of checkTime is in seconds. For example, the default 60 becomes a sleep of
		// 60000 ms.
		TimeUnit.MILLISECONDS.sleep(1000 * checkTime);
	    } catch (final InterruptedException e) {
		log.error(e);
		Thread.currentThread().interrupt();
		return;
	    }
	    checkDataSource();
	}

    }

    private void checkDataSource() {
	final Collection<UAPDataSource> dsCol = DSMap.getInstance().values();
	for (final UAPDataSource ds : dsCol) {
	    ds.checkConn(desAll, testSQL);
	}
    }

    public boolean isNeedCheck() {
	return needCheck;
    }

    public void setNeedCheck(final boolean needCheck) {
	this.needCheck = needCheck;
    }

    public long getCheckTime() {
	return checkTime;
    }

    public void setCheckTime(final long checkTime) {
	this.checkTime = checkTime;
    }

    public String getTestSQL() {
	return testSQL;
    }

    public void setTestSQL(final String testSQL) {
	this.testSQL = testSQL;
    }
}
