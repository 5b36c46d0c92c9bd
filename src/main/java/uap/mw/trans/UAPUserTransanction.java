/*
 * Wraps a transaction manager as a user transaction that code begins, commits or rolls back
 * explicitly. begin obtains a manager from UAPTransactionManagerProxy and keeps its context.
 * commit and rollback delegate to that manager and then drop the context. The trsactionBegined
 * flag enforces the order: begin must come before commit or rollback, and a second begin is
 * refused.
 */
package uap.mw.trans;

import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionRequiredException;

import nc.bs.logging.Log;

import uap.mw.trans.itf.IUAPTransactionManager;
import uap.mw.trans.itf.IUAPUserTransaction;

public class UAPUserTransanction implements IUAPUserTransaction {
    private final static Log log = Log.getInstance(UAPUserTransanction.class);
    private IUAPTransactionManager m_tranManager;
    /**
     * True from begin until the next commit or rollback; destoryThisTransaction rolls back only
     * while it is set.
     */
    private boolean trsactionBegined = false;
    private UAPTransactionContext transContext = null;

    @Override
    public void begin() throws NotSupportedException, SystemException {
	if (trsactionBegined) {
	    throw new SystemException("Trsaction have begined");
	}
	// Set before the manager is obtained, so a failed begin still leaves the flag set and a later
	// begin is rejected until rollback or commit. The manager of an earlier transaction is dropped
	// first, so a failed begin leaves none.
	trsactionBegined = true;
	m_tranManager = null;
	try {
	    m_tranManager = UAPTransactionManagerProxy.getInstance().beginUserTransaction();
	} catch (final NamingException e) {
	    log.error(e.getMessage(), e);
	} catch (final TransactionRequiredException e) {
	    log.error(e.getMessage(), e);
	}
	if (m_tranManager == null) {
	    throw new SystemException("cann't create transaction manager");
	}
	// Keeps the manager's context for this transaction until commit or rollback clears it.
	transContext = m_tranManager.getTranContext();
    }

    @Override
    public void bindToCurrentThread() {
    }

    @Override
    public void commit() throws RollbackException, IllegalStateException, SystemException,
	    HeuristicRollbackException, SecurityException, HeuristicMixedException {
	if (!trsactionBegined) {
	    throw new SystemException("Trsacation not begin");
	}
	// Clearing the flag before the manager is used means that even a failed commit ends the begun
	// state, and a new begin is then allowed.
	trsactionBegined = false;
	if (m_tranManager == null) {
	    throw new SystemException("transaction don not exisist");
	}
	m_tranManager.commit();
	transContext = null;
    }

    @Override
    public void destoryThisTransaction() {
	// Errors from the rollback are logged and not rethrown, so this call can run during cleanup
	// without raising.
	if (trsactionBegined) {
	    try {
		rollback();
	    } catch (final Exception e) {
		log.error(e.getMessage(), e);
	    }
	}
    }

    public int getStatus() throws SystemException {
	// Reports STATUS_ACTIVE regardless of whether a transaction has begun.
	return Status.STATUS_ACTIVE;
    }

    @Override
    public void rollback() throws IllegalStateException, SystemException, SecurityException {

	if (!trsactionBegined) {
	    throw new SystemException("Trsacation not begin");
	}
	// Like commit, this clears the flag first, so a rollback that throws still allows a later
	// begin.
	trsactionBegined = false;
	if (m_tranManager == null) {
	    throw new SystemException("transaction don not exisist");
	}
	// Uses the manager's bean-managed rollback path rather than a plain rollback.
	m_tranManager.rollbackBMT();
	transContext = null;
    }

    @Override
    public void setTransactionTimeout(final int timeOut) throws SystemException {
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
    }

    @Override
    public void unbindCurrentThread() {
    }

}
