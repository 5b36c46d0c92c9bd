/*
 * Records how one connection is used: when use starts and ends, which thread and transaction hold
 * it, and a bounded history of the statements run on it. Callers pair startConn with endConn, and
 * startSQL with endSQL. For prepared statements they call preSQL, then startPreSQL, then
 * endPreSQL. Each end call and addBatch acts on the newest history entry, so it must follow its
 * start call. getInfo turns the state into text lines ending in DSUtil.getBrTag, and logs the
 * creation stack trace as it does so.
 */
package uap.mw.ds.monitor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import javax.transaction.Transaction;

import nc.bs.logging.Logger;

import uap.mw.ds.util.DSUtil;
import uap.mw.trans.UAPTransaction;
import uap.mw.trans.util.TransUtil;

public class ConnectionExeInfo {
    /**
     * Cleared by endConn, so a null value after use means the connection was released.
     */
    private Thread curThread = null;// thread use the conn
    /**
     * Stays null unless startConn found a UAPTransaction on the current thread.
     */
    private String transactionID;// id
    private long startTime = -1;
    private long endTime = -1;
    // it will auto remove the head.
    private LinkedList<SQLExeInfo> historySql = new SQLExeList<SQLExeInfo>();
    /**
     * Holds the SQL given to preSQL until startPreSQL and endPreSQL record it.
     */
    private String preSQL = "";
    private boolean isClosed = false;
    private String connID = null;
    /**
     * Stack captured when this object is built; getInfo prints it to show where the connection was
     * taken.
     */
    private Throwable connTrace = null;

    @SuppressWarnings("hiding")
    class SQLExeList<T> extends LinkedList<T> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(final T e) {
	    // A list of 31 entries loses its head before the add, and a list of 30 grows to 31, so the
	    // history never holds more than 31 entries.
	    if (size() > 30) {
		remove();
	    }
	    return super.add(e);

	}

    }

    public ConnectionExeInfo() {
	super();
	// A new Exception is never thrown here; it only captures the constructing thread's call stack
	// for later printing.
	connTrace = new Exception();
    }

    /**
     * start to use the conn
     */
    public void startConn() {
	startTime = System.currentTimeMillis();
	// Any other kind of transaction leaves transactionID unchanged.
	final Transaction trans = TransUtil.getCurTransactionInfo();
	if (trans instanceof UAPTransaction) {
	    transactionID = ((UAPTransaction) trans).getKey();
	}
	curThread = Thread.currentThread();
    }

    public void startSQL(final String pSql, final String pParams[]) {
	historySql.add(new SQLExeInfo(pSql, pParams));
    }

    public void endSQL(final String pSql, final String pParams[]) {
	// Only the latest entry is ended, so an endSQL call belongs to the most recent startSQL.
	historySql.peekLast().endSql(pSql);
    }

    public void preSQL(final String pSql) {
	preSQL = pSql;
    }

    public void addBatch(final String[] parmas) {
	historySql.peekLast().addBatch(parmas);
    }

    public void startPreSQL() {
	historySql.add(new SQLExeInfo(preSQL, true));
    }

    public void endPreSQL() {
	historySql.peekLast().endSql(preSQL);
    }

    public void endConn() {
	endTime = System.currentTimeMillis();
	isClosed = true;
	curThread = null;
    }

    public long getConnUseTime() {
	// While the connection is open the time runs up to now. For example, startTime 1000 and now
	// 4000 give 3000 ms. After endConn the result is fixed at endTime minus startTime.
	return endTime < 0 ? System.currentTimeMillis() - startTime : endTime - startTime;
    }

    public Thread getUseThread() {
	return curThread;
    }

    public String getTransactionID() {
	return transactionID;
    }

    public String getConnID() {
	return connID;
    }

    public void setConnID(final String pConnID) {
	connID = pConnID;
    }

    public String getInfo() {
	final StringBuffer info = new StringBuffer("");
	info.append("connID::" + getConnID() + DSUtil.getBrTag());
	info.append("curThread::" + getUseThread() + DSUtil.getBrTag());
	// Writes the creation trace to the log each time the info text is built, as well as adding it
	// to the returned text.
	Logger.error("", connTrace);
	info.append("ThreadDump::" + getStackTrace(connTrace));

	info.append("transactionID::" + getTransactionID() + DSUtil.getBrTag());
	info.append("isClosed::" + isClosed + DSUtil.getBrTag());
	info.append("ConnUseTime::" + getConnUseTime() + DSUtil.getBrTag());
	for (final SQLExeInfo sqlInfo : historySql) {
	    info.append(sqlInfo.toString());
	}
	return info.toString();
    }

    private String getStackTrace(final Throwable e) {
	final StringWriter sWriter = new StringWriter();
	final PrintWriter writer = new PrintWriter(sWriter);
	try {
	    // The finally block closes the PrintWriter whether printing succeeds or throws.
	    e.printStackTrace(writer);
	    return sWriter.toString();
	} finally {
	    writer.close();
	}
    }

    /**
     * Reports idle time only after endConn. An open connection reports 0.
     */
    public long getFreeTime() {
	if (isClosed) {
	    return System.currentTimeMillis() - endTime;
	}
	return 0;
    }

    public Throwable getConnTrace() {
	return connTrace;
    }

    public void setConnTrace(final Throwable pConnTrace) {
	connTrace = pConnTrace;
    }
}
