/*
 * Implements the JTA TransactionSynchronizationRegistry as one shared instance that works on the
 * UAPTransaction of the calling thread, found through TransUtil. Each method first resolves that
 * transaction; a Transaction of another type raises SystemException, which is logged and then
 * handled per method: the getters and putResource act as if no transaction existed,
 * getTransactionStatus reports STATUS_ACTIVE, and registering a synchronization fails with
 * IllegalStateException.
 */
package uap.mw.trans.syn;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionSynchronizationRegistry;

import uap.mw.trans.UAPTransaction;
import uap.mw.trans.util.DBLogger;
import uap.mw.trans.util.TransUtil;

public class UAPTransSynchronizationRegistry implements
		TransactionSynchronizationRegistry {

	/**
	 * Created at class load behind a private constructor, so getInstance always returns this
	 * object; it has no instance fields, so sharing it across threads shares no state.
	 */
	private static UAPTransSynchronizationRegistry transReg = new UAPTransSynchronizationRegistry();

	private UAPTransSynchronizationRegistry() {

	}

	public static UAPTransSynchronizationRegistry getInstance() {
		return transReg;
	}

	/**
	 * Null means the thread has no manager or its manager has no transaction; only a foreign
	 * Transaction type counts as an error.
	 */
	private UAPTransaction getCurTransaction() throws SystemException {

		Transaction trans = TransUtil.getCurTransaction();
		if (trans == null) {
			return null;
		}

		if (!(trans instanceof UAPTransaction)) {
			throw new SystemException(
					"not supported transaction type");
		}
		return (UAPTransaction) trans;
	}

	@Override
	public Object getResource(Object key) {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
		}

		if (trans == null) {
			return null;
		}
		return trans.getResourceMap().get(key);

	}

	@Override
	public boolean getRollbackOnly() {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
			return false;
		}

		if (trans == null) {
			return false;
		}
		return trans.getRollbackOnly();
	}

	@Override
	public Object getTransactionKey() {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
			return null;
		}

		if (trans == null) {
			return null;
		}
		return trans.getKey();
	}

	@Override
	public int getTransactionStatus() {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
			// An unresolvable transaction is reported as active, not as STATUS_NO_TRANSACTION like
			// the null case below.
			return Status.STATUS_ACTIVE;
		}

		if (trans == null) {
			return Status.STATUS_NO_TRANSACTION;
		}
		return trans.getStatus();
	}

	@Override
	public void putResource(Object key, Object value) {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
		}
		if (trans == null) {
			return;
		}
		// With no transaction the value is silently dropped, so a later getResource for the same
		// key returns null.
		trans.getResourceMap().put(key, value);

	}

	@Override
	public void registerInterposedSynchronization(Synchronization sync) {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
		}

		// Here a missing transaction is an error rather than a quiet return, since the
		// synchronization has nothing to attach to.
		if (trans == null) {
			DBLogger.error("no Trans,registerInterposedSynchronization failed");
			throw new IllegalStateException(
					"uap mw error::no trans is active!!");
		}
		// A registration failure, such as a transaction marked rollback only, is logged and
		// thrown as an IllegalStateException.
		try {
			trans.registerSynchronization(sync);
		} catch (Exception e) {
			DBLogger.error("",e);
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

	@Override
	public void setRollbackOnly() {
		UAPTransaction trans = null;
		try {
			trans = this.getCurTransaction();
		} catch (SystemException e) {
			DBLogger.warn("get trans error!",e);
			return;
		}
		if (trans == null) {
			return;
		}
		// IllegalStateException is logged and rethrown as is, while SystemException is wrapped,
		// because the registry's setRollbackOnly declares no checked exceptions.
		try {
			trans.setRollbackOnly();
		} catch (IllegalStateException e) {
			DBLogger.error("",e);
			throw e;
		} catch (SystemException e) {
			DBLogger.error("",e);
			throw new IllegalStateException(e.getMessage(), e);
		}

	}

}
