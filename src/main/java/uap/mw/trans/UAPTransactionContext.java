/*
 * Holds the per-transaction state that the transaction code reads and updates: the JTA
 * transaction, how this context joined it, named savepoints and a rollback-to-savepoint flag. The
 * object only stores these values; callers set the type, the savepoints and the flag after it is
 * built.
 */
package uap.mw.trans;

import java.sql.Savepoint;
import java.util.Map;

import javax.transaction.Transaction;

import uap.mw.trans.util.TransactionContextType;

public class UAPTransactionContext {
    private Transaction curTrans;
    private TransactionContextType transType;
    /**
     * Package-private and null until setSavePointMap is called, so readers must handle a missing
     * map.
     */
    Map<String, Savepoint> savePointMap = null;// save point
    private boolean needRBPoint = false;

    public UAPTransactionContext() {
    }

    public UAPTransactionContext(final Transaction tran) {
        this.curTrans = tran;
    }

    public Transaction getTransaction() {
        return curTrans;
    }

    /**
     * Both type checks return false while transType is still null, as it is after either
     * constructor.
     */
    public boolean isJoined() {
        return transType == TransactionContextType.JOINED;
    }

    public boolean isNullTrans() {
        return transType == TransactionContextType.NULL;
    }

    public TransactionContextType getTransType() {
        return transType;
    }

    public void setTransType(final TransactionContextType transType) {
        this.transType = transType;
    }

    public Map<String, Savepoint> getSavePointMap() {
        return savePointMap;
    }

    public void setSavePointMap(final Map<String, Savepoint> savePointMap) {
        this.savePointMap = savePointMap;
    }

    public boolean needRBPoint() {
        return needRBPoint;
    }

    public void setNeedRBPoint(final boolean needRBPoint) {
        this.needRBPoint = needRBPoint;
    }

}
