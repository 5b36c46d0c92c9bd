/*
 * Static helpers that resolve the runtime environment from the current thread. They fall back to
 * the default service manager when the thread is not a ServiceThread.
 */
package nc.bs.mw.itf;

import nc.bs.logging.Logger;
import nc.bs.mw.fm.ServiceManager;
import nc.bs.mw.security.ServiceThread;

public class MwTookit {

	protected static boolean noreport = false;

	public static IRuntimeEnvironment getRuntimeEnviroment() {
		Thread t = Thread.currentThread();
		if (t instanceof ServiceThread)
			return ((ServiceThread) t).getRuntimeEnvironment();
		else
			return ServiceManager.getDefaultServiceManager();
	}

	/**
	 * Returns null when the caller is not running on a ServiceThread.
	 */
	public static String getThreadState() {
		if (Thread.currentThread() instanceof ServiceThread)
			return ((ServiceThread) Thread.currentThread()).strState;
		return null;
	}

	public static void setThreadState(String state) {
		Logger.setThreadState(state);
	}

}
