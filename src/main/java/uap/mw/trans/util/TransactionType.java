package uap.mw.trans.util;

/**
 * Transaction type;
 * 
 */
public enum TransactionType {
	/**
	 * No transaction, container-managed and bean-managed.
	 */
	NOTX, CMT, BMT
}
