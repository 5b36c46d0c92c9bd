package nc.bs.mw.security;

import java.security.Permission;

/**
 * Permits everything, except that a service thread other than the manager's own may not end the
 * JVM.
 */
public class MiddleSecurityManager extends SecurityManager {
	private final Thread managerThread;

	public MiddleSecurityManager(Thread managerThread) {
		this.managerThread = managerThread;
	}

	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}

	@Override
	public void checkExit(int status) {
		Thread t = Thread.currentThread();
		// Threads that are not ServiceThreads may still exit, and so may the manager's own thread.
		if (t instanceof ServiceThread && t != managerThread) {
			throw new IerpSecutityException(MiddleWireSecuityError.ISE_CANT_EXIT_SYSTEM);
		}
	}
}
