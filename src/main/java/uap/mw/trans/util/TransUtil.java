/*
 * Finds the calling thread's transaction by asking UAPTransactionManagerProxy for the current
 * manager and taking its Transaction. Both methods return null when there is no manager or the
 * manager has no transaction; getCurTransaction also logs a debug message then and declares
 * SystemException, while getCurTransactionInfo stays silent.
 */
package uap.mw.trans.util;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

import nc.bs.logging.Logger;

import uap.mw.trans.UAPTransactionManagerProxy;
import uap.mw.trans.itf.IUAPTransactionManager;

public class TransUtil {

	public static Transaction getCurTransaction() throws SystemException {

		Transaction trans = null;

		IUAPTransactionManager transManager = UAPTransactionManagerProxy
				.getCurTransManager();

		if (transManager != null) {
			trans = transManager.getTransaction();
		}
		if (trans == null) {
			Logger.debug("no transaction");
		}
		return trans;

	}

	public static Transaction getCurTransactionInfo() {

		Transaction trans = null;

		IUAPTransactionManager transManager = UAPTransactionManagerProxy
				.getCurTransManager();

		if (transManager != null) {
			trans = transManager.getTransaction();
		} else {
			return null;
		}

		return trans;

	}

}
