package uap.mw.trans.util;

/**
 * transaction context type
 * 
 */
public enum TransactionContextType {
	/**
	 * joinded trans
	 */
	JOINED,
	/**
	 * source trans
	 */
	SOURCE,
	/**
	 * no trans context
	 */
	NULL
}
