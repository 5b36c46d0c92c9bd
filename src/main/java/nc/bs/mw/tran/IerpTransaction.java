/*
 * Implements a JTA Transaction over a list of enlisted IerpXAResource branches, each paired by
 * index with the Xid it was started under. enlistResource creates that pair under one
 * transaction-wide random global id, delistResource ends branches, and commit or rollback finishes
 * them: one branch commits in one phase, several go through prepare and then a two-phase commit.
 * Both commit and rollback first call closeSafely on every branch's connection, then detach the
 * connections once the branches are finished. Status moves through javax.transaction.Status codes
 * as these steps run, and a rollback-only mark turns a later commit into a rollback.
 */
package nc.bs.mw.tran;

import java.util.Random;
import java.util.Vector;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import nc.bs.logging.Log;
import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.sql.IerpConnection;
import nc.bs.mw.tranxa.IerpXAResource;
import nc.bs.mw.tranxa.IerpXid;
import nc.middleware.tran.IerpTransactionContext;

public class IerpTransaction implements Transaction {
	private static Log log = Log.getInstance(IerpTransaction.class);

	/**
	 * Global transaction id shared by every branch; zero means not yet drawn, and the first enlist
	 * of a resource sets it from Random.nextInt.
	 */
	private int m_gid = 0;

	/**
	 * Stays STATUS_NO_TRANSACTION after the Thread constructor, while the no-argument constructor
	 * sets STATUS_ACTIVE.
	 */
	private int m_status =  Status.STATUS_NO_TRANSACTION;

	private IerpTransactionContext m_tranContext;

	/**
	 * Parallel to m_vecXid: index i of both lists holds one branch's resource and Xid, so every
	 * add and remove must touch both lists at the same index.
	 */
	private Vector<XAResource> m_vecXaResource = new Vector<XAResource>();

	private Vector<Xid> m_vecXid = new Vector<Xid>();

	private Synchronization m_ierpSynchronization;

	private Thread m_tranThread;

	/**
	 * Set by setRollbackOnly; when true, commit rolls back instead and throws nothing for that
	 * reason.
	 */
	private boolean m_bRollbackOnly = false;

	/**
	 * Chooses how rollback releases connections: true calls throwOffMe, false detaches each
	 * connection from its resource and transaction manager.
	 */
	private boolean m_ThrowOffAllConnection = false;

	public IerpTransaction() {    	
		m_status = Status.STATUS_ACTIVE;       
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction Over");			
	}

	public IerpTransaction(Thread newTranThread) {		
		this.m_tranThread = newTranThread;		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction Over");		
	}

	/**
	 * Calls closeSafely on the connection of each enlisted branch while leaving the branches in
	 * both lists; commit and rollback run this before touching any branch.
	 */
	private void closeAllConnection() {		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.closeAllConnection");
		IerpConnection ierpcon = null;		
		for(int i = 0; i < m_vecXaResource.size(); i++) {
			IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
			ierpcon = xaSource.getIerpConnection();
			ierpcon.closeSafely();
		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.closeAllConnection Over");			
	}

	/**
	 * With zero enlisted branches neither path runs, so status is left as it was and nothing is
	 * thrown. One branch commits in one phase; two or more are prepared first, and if any vote
	 * fails the whole transaction is rolled back and RollbackException is thrown.
	 */
	public void commit() throws SecurityException, SystemException,
	RollbackException, HeuristicMixedException, HeuristicRollbackException  {	

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.commit");
		this.closeAllConnection();

		if (m_bRollbackOnly) {
			rollback();
		} else {
			IerpConnection ierpcon = null;
			int count = 0;

			count = m_vecXid.size();

			if (count == 1) {
				IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(0);
				Xid xid = m_vecXid.elementAt(0);
				try {
					ierpcon = xaSource.getIerpConnection();
					xaSource.commit(xid, true);

					// The connection stays attached, and the branch stays in both lists, when
					// shouldResetconection finds an open, unjoined transaction on top of a user
					// transaction stack.
					if(shouldResetconection(ierpcon)) {
						ierpcon.setConnction(null);
						ierpcon.setConInuse(false);
						ierpcon.setResource(null);
						ierpcon.resetTransactionManager();
                        m_vecXid.remove(0);
                        m_vecXaResource.remove(0);
					}
					m_status = Status.STATUS_COMMITTED;
				} catch (XAException e) {
					log.error(e.getMessage(), e);
					// The branch is rolled back, which also releases its connection, and the
					// failed commit is thrown.
					rollback();
					throw (RollbackException) new RollbackException(e.getMessage()).initCause(e);
				}
			} else if (count > 1) {
				boolean prepareOk = false;
				XAException prepareError = null;

				try { 
					// A prepare that throws is treated like a failed vote; its exception becomes
					// the cause of the RollbackException below.
					prepareOk = this.prepare();
				} catch (XAException e) {
					prepareError = e;
				}    

				if (prepareOk) {
					m_status = Status.STATUS_COMMITTING;
					int i = 0;
					// Only the last failing branch's exception is kept, and it is later wrapped in
					// HeuristicMixedException.
					XAException commitError = null;
					try {
						// Two-phase commit: every branch voted OK or read-only before any branch
						// is committed here. A branch that fails to commit does not stop the
						// others; once every connection is released the partial commit is thrown.
						for (i = 0; i < count; i++) {                                
							IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
							Xid xid = m_vecXid.elementAt(i);                                
							try {
								xaSource.commit(xid, false);
							} catch (XAException e) {
								commitError = e;
							}
						}

						// Removed from the highest index down so each removal leaves the lower,
						// not yet visited indices in place; for count 3 it removes 2, 1, then 0,
						// whereas a forward pass would shift index 1 to 0 after the first removal.
						for (int index = count-1; index>=0; index--) {
							IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(index);
							ierpcon = xaSource.getIerpConnection();
							ierpcon.setConnction(null);
							ierpcon.setConInuse(false);
							ierpcon.setResource(null);
							ierpcon.resetTransactionManager();
							m_vecXid.remove(index);
							m_vecXaResource.remove(index);
						}
						// Status is set to committed even when a branch failed; the caller sees
						// that failure only through the HeuristicMixedException.
						m_status = Status.STATUS_COMMITTED;
						if (commitError != null) {
							throw commitError;
						}
					} catch (XAException e) {
						log.error(e.getMessage(), e);
						throw (HeuristicMixedException) new HeuristicMixedException(e.getMessage()).initCause(e);
					}
				} else {
					rollback();
					// When prepare returned false without throwing, prepareError is null and the
					// RollbackException has no cause; votes of XA_OK, XA_RDONLY and any third
					// value, for example, lead here.
					throw (RollbackException) new RollbackException("prepare failed, transaction rolled back").initCause(prepareError);
				}
			}
		}		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.commit Over");			
	}

	/**
	 * Ends the branch whose resource equals xaResource, or every branch when xaResource is null,
	 * passing flags to end; branches already at TMSUCCESS, TMFAIL or TMSUSPEND are skipped. An
	 * XAException is logged and reported as false, and a non-null resource that is not enlisted
	 * returns true without ending anything.
	 */
	public boolean delistResource(XAResource xaResource, int flags)
	throws IllegalStateException, SystemException {    	
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.delistResource");

		int i = 0;

		int status;
		int count = m_vecXid.size();

		try {
			if (xaResource != null) {
				for (i = 0; i < count; i++) {
					IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
					if (xaSource.equals(xaResource)) {
						Xid xid = m_vecXid.elementAt(i);

						status = xaSource.getStatus();
						if (status != IerpXAResource.TMSUCCESS
								&& status != IerpXAResource.TMFAIL
								&& status != IerpXAResource.TMSUSPEND) {
							xaSource.end(xid, flags);
						}
						// Only the first matching entry is ended.
						break;
					}
				}
			} else {
				for (i = 0; i < count; i++) {
					IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
					Xid xid = m_vecXid.elementAt(i);
					status = xaSource.getStatus();
					if (status != IerpXAResource.TMSUCCESS
							&& status != IerpXAResource.TMFAIL
							&& status != IerpXAResource.TMSUSPEND) {
						xaSource.end(xid, flags);
					}
				}
			}
		} catch (XAException e) {
			log.error(e.getMessage(), e);
			return false;
		}		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.delistResource Over");			
		return true;
	}

	/**
	 * With a null argument, every branch at TMSUSPEND is resumed with TMRESUME, and an XAException
	 * becomes a SystemException. Otherwise the resource must be an IerpXAResource; it gets a new
	 * Xid built from its database type, the shared global id and a fresh random branch id, and is
	 * started with TMNOFLAGS.
	 */
	public boolean enlistResource(XAResource xaResource)
	throws RollbackException, IllegalStateException, SystemException {
        		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.enlistResource");

		if (xaResource == null) {
			try {
				int status;
				int i = 0;
				int count = m_vecXid.size();
				for (i = 0; i < count; i++) {
					IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
					Xid xid = m_vecXid.elementAt(i);
					status = xaSource.getStatus();
					if (status == IerpXAResource.TMSUSPEND)
						xaSource.start(xid, IerpXAResource.TMRESUME);
				}
			} catch (XAException e) {
				log.error(e.getMessage(), e);
				throw (SystemException) new SystemException(e.getMessage()).initCause(e);
			}
		} else {
			IerpXAResource xaSource = (IerpXAResource) xaResource;

			int type = xaSource.getDatabaseType();

			Random random = new Random();
			// If nextInt returns zero, the global id stays unset and the next enlist draws it
			// again.
			if (m_gid == 0) {
				m_gid = random.nextInt() ;
			}

			int bid = random.nextInt();
			IerpXid ixid = new IerpXid();
			Xid xid = ixid.createXid(type, m_gid, bid);

			if (xid == null) {
				throw new SystemException("can not create xid");
			}
			// The pair is stored before start is called, so a start that fails returns false but
			// leaves the branch enlisted, and commit or rollback will still act on it.
			this.m_vecXaResource.add(xaSource);
			this.m_vecXid.add(xid);
			try {
				xaResource.start(xid, IerpXAResource.TMNOFLAGS);
			} catch (XAException e) {
				log.error(e.getMessage(), e);
				return false;
			}
		}		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.enlistResource Over");			
		return true;
	}

	public IerpTransactionContext getContext() {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getContext");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getContext Over");
		return m_tranContext;
	}

	public boolean getRollbackOnly() {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getRollbackOnly");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getRollbackOnly Over");
		return m_bRollbackOnly;
	}

	public int getStatus() throws SystemException {       

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getStatus");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getStatus Over");
		return m_status;
	}

	public Synchronization getSynchronization() {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getSynchronization");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getSynchronization Over");
		return m_ierpSynchronization;
	}

	public Thread getThread() {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getThread");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.getThread Over");
		return m_tranThread;
	}

	public boolean isThrowOffAllConnection() {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.isThrowOffAllConnection");
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.isThrowOffAllConnection Over");
		return m_ThrowOffAllConnection;
	}

	/**
	 * Every branch is prepared before any vote is checked, so one bad vote does not stop the
	 * others from preparing; it returns false if any vote is neither XA_OK nor XA_RDONLY and sets
	 * STATUS_PREPARED either way. An XAException from a branch propagates at once, leaving status
	 * at STATUS_PREPARING and the later branches unprepared.
	 */
	public boolean prepare() throws XAException {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.prepare");
		m_status = Status.STATUS_PREPARING;
		boolean perpareOk = true;
		int count = m_vecXid.size();    
		int[] preOk = new int[count];
		Xid xid;
		for (int i=0; i<count; i++) {
			IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
			xid = m_vecXid.elementAt(i);    		
			preOk[i] = xaSource.prepare(xid);				    					
		}

		for(int i = 0; i<count; i++){
			if(preOk[i] != IerpXAResource.XA_OK && preOk[i] != IerpXAResource.XA_RDONLY)
				perpareOk = false;
		}
		m_status = Status.STATUS_PREPARED;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.prepare Over");			
		return perpareOk;
	}

	/**
	 * Holds a single Synchronization: each call, like setSynchronization, replaces the one stored
	 * before.
	 */
	public void registerSynchronization(Synchronization newSynchronization)
	throws RollbackException, IllegalStateException, SystemException {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.registerSynchronization");
		m_ierpSynchronization = newSynchronization;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.registerSynchronization Over");			
	}

	/**
	 * Each branch is rolled back first, and only then are the connections released, either thrown
	 * off or detached depending on the throw-off flag. A branch that fails to roll back does not
	 * stop the others; its failure is thrown once every connection is released.
	 */
	public void rollback() throws IllegalStateException, SystemException {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.rollback");
		this.closeAllConnection();
		m_status = Status.STATUS_ROLLING_BACK;		
		IerpConnection ierpcon = null;
		XAException rollbackError = null;

		try {
			int count = m_vecXid.size();
			for (int i = 0; i < count; i++) {
				IerpXAResource xaSource = (IerpXAResource) m_vecXaResource.elementAt(i);
				Xid xid = m_vecXid.elementAt(i);
				try {
					xaSource.rollback(xid);       				
				} catch (XAException e) {
					rollbackError = e;
				}
			}
			// Both lists keep their entries after rollback; only the connections are released.
			for (int i = 0; i < count; i++){
				IerpXAResource xaResource = (IerpXAResource) m_vecXaResource.elementAt(i);				
				ierpcon = xaResource.getIerpConnection();

				if(this.isThrowOffAllConnection()) {
					ierpcon.throwOffMe();
				} else {				
					ierpcon.setConnction(null);
					ierpcon.setConInuse(false);
					ierpcon.setResource(null);
					ierpcon.resetTransactionManager();									
				}
			}
			// Set before the rethrow, so status reads rolled back even when a branch failed.
			m_status = Status.STATUS_ROLLEDBACK;
			if (rollbackError != null) {
				throw rollbackError;
			}
		} catch (XAException e) {
			log.error(e.getMessage(), e);
			// A failed branch rollback surfaces as SystemException with the XAException as its
			// cause.
			throw (SystemException) new SystemException(e.getMessage()).initCause(e);
		}		
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.rollback Over");			
	}

	public void setContext(IerpTransactionContext newContext) {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setContext");
		m_tranContext = newContext;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setContext Over");			
	}

	/**
	 * Sets both the flag that commit checks and the visible status; nothing in this class clears
	 * the flag once set.
	 */
	public void setRollbackOnly() throws IllegalStateException, SystemException {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setRollbackOnly");
		m_bRollbackOnly = true;
		m_status = Status.STATUS_MARKED_ROLLBACK;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setRollbackOnly Over");			
	}

	public void setSynchronization(Synchronization newSynchronization) {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setSynchronization");
		m_ierpSynchronization = newSynchronization;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setSynchronization Over");			
	}

	public void setThread(Thread newThread) {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setThread");
		m_tranThread = newThread;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setThread Over");			
	}

	public void setThrowOffAllConnection(boolean newThrowOffAllConnection) {

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setThrowOffAllConnection");
		m_ThrowOffAllConnection = newThrowOffAllConnection;
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.setThrowOffAllConnection Over");			
	}

	/**
	 * Returns false only when the connection's transaction manager is in user-transaction mode,
	 * its transaction stack is not empty, and the top context holds a transaction that is not
	 * joined; in every other case, including an empty stack, the caller detaches the connection.
	 */
	private boolean shouldResetconection(IerpConnection con) {		

		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.shouldResetconection");
		IerpTransactionManager tranManager = con.getTransactionManager();     
		if(tranManager.isUserTransaction()) {
			Vector<IerpTransactionContext> vecTran = tranManager.getVecTransaction();
			int count = vecTran.size();
			if(count > 0) {
				IerpTransactionContext tranContext = vecTran.lastElement();
				Transaction tran = tranContext.getTransaction();
				if(tran != null && !tranContext.isJoined()) {
					return false;
				}
			}
		}
		MwTookit.setThreadState("nc.bs.mw.tran.IerpTransaction.shouldResetconection Over");			
		return true;
	}
}
