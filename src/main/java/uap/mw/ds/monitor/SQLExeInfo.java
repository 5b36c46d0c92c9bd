/*
 * Describes one statement run on a connection: its SQL, its parameters and its timing. For batches
 * it also counts the added batch parameter sets. ConnectionExeInfo creates each entry when a
 * statement starts and ends the newest one later. toString renders one line for the connection
 * report.
 */
package uap.mw.ds.monitor;

import uap.mw.ds.util.DSUtil;

class SQLExeInfo {
    /**
     * A value of -1 means the time is not set; endTime stays -1 until endSql runs.
     */
    private long startTime = -1;
    private long endTime = -1;
    private String sql;
    private String params[];
    private boolean isPre = false;
    private int batchParams = 0;

    public SQLExeInfo(final String pSql, final String pParams[]) {
	sql = pSql;
	params = pParams;
	startTime = System.currentTimeMillis();
    }

    public void addBatch(final String parmas[]) {
	// Counts the calls only; the batch parameter values themselves are not stored.
	batchParams++;
    }

    public SQLExeInfo(final String pSql, final boolean pPre) {
	sql = pSql;
	isPre = true;
	startTime = System.currentTimeMillis();
    }

    public void endSql(final String pSql) {
	endTime = System.currentTimeMillis();
    }

    public long getSqlExecTime() {
	// An unfinished statement reports its time so far. For example, a start at 500 and a current
	// time of 900 give 400.
	return endTime < 0 ? System.currentTimeMillis() - startTime : endTime - startTime;
    }

    private String getSql() {
	return sql;
    }

    @Override
    public String toString() {
	final StringBuffer info = new StringBuffer("");
	info.append("sql:" + getSql() + "&&sqlTime:" + getSqlExecTime());
	if ((params != null) && (params.length > 0)) {
	    final StringBuffer paramList = new StringBuffer("[");
	    for (final String p : params) {
		paramList.append(p + ",");
	    }
	    paramList.append("]");
	    info.append("&&params:" + paramList.toString());
	}
	// The end value is true once endSql has set endTime to a real clock value.
	info.append("&&isPre:" + isPre + "&&end:" + (endTime > 0) + DSUtil.getBrTag());
	return info.toString();
    }

}
