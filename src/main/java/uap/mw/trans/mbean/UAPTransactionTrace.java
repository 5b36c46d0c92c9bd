/*
 * Builds a text report of every transaction manager in UAPTransactionManagerProxy's thread map and
 * exposes it as an MBean. For each manager holding a UAPTransaction it writes the key, status and
 * thread, then one entry per data source with that connection's execution info, ending lines with
 * DSUtil's break tag. printTransTrace writes the same report to a file, and the other two getters
 * return it unchanged.
 */
package uap.mw.trans.mbean;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.Transaction;

import uap.mw.ds.DBConnection;
import uap.mw.ds.util.DSUtil;
import uap.mw.trans.UAPTransaction;
import uap.mw.trans.UAPTransactionManagerProxy;
import uap.mw.trans.itf.IUAPTransactionManager;
import uap.mw.trans.util.DBLogger;

public class UAPTransactionTrace implements UAPTransactionTraceMBean {

	@Override
	public String getTransTrace() {

		// Iterating a ConcurrentHashMap's values never throws while other threads add or remove
		// managers, but the report is a snapshot that may miss or include entries changing
		// meanwhile.
		ConcurrentHashMap<Thread,IUAPTransactionManager> tmMap = UAPTransactionManagerProxy.getTransactionMap();

		Collection<IUAPTransactionManager> coll = tmMap.values();

		StringBuffer result = new StringBuffer("");
		if (coll != null && coll.size() > 0) {
		for (IUAPTransactionManager tm:coll) {
			Transaction trans = tm.getTransaction();
			// A manager with no transaction or another Transaction type adds nothing, since
			// instanceof is false for null.
			if (trans instanceof UAPTransaction) {
				UAPTransaction uapTrans = (UAPTransaction) trans;
				result.append("UAPTransaction::" + uapTrans.getKey()
						+ DSUtil.getBrTag());
				result.append("UAPTransaction STATUS::"
						+ uapTrans.getStatus() + DSUtil.getBrTag());
				// Prints the thread owning the transaction.
				result.append("Thread::" + tm.getThread()
						+ DSUtil.getBrTag());
				Map<String, DBConnection> map = uapTrans.getConnectionMap();

				Set<String> dsSet = map.keySet();

				for (String dsName : dsSet) {
					result.append("datasource:" + dsName + DSUtil.getBrTag());
					DBConnection conn = map.get(dsName);
					// A data source mapped to null still gets its datasource line, just without
					// execution info.
					if (conn != null) {
						result.append(conn.getCurConnectionExeInfoInfo());
					}
				}
			}
		}
		}
		return result.toString();
	}

	@Override
	public void printTransTrace(String filePath) {

		// PrintWriter truncates an existing file, so each call replaces the previous report; if
		// creation fails the error is only logged and the write is still attempted.
		File file = new File(filePath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				DBLogger.error("file create error!  " + e);
			}
		}
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(file);
			pw.write(getTransTrace());

		} catch (FileNotFoundException e) {
			DBLogger.error("file not exists!  " + e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	@Override
	public String getTransactionTrace() {
		return getTransTrace();
	}

	@Override
	public String transactionTrace() {
		return getTransTrace();
	}

}
