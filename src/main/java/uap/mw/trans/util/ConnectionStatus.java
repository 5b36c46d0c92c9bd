package uap.mw.trans.util;

/**
 * uap trans manager depend connection status to do connection close or release
 * 
 */
public enum ConnectionStatus {

	/**
	 * INUSE_SUSPEND marks a connection still held while its transaction is suspended.
	 */
	INUSE, INUSE_SUSPEND, FREE, NEED_DESTROY;

}
