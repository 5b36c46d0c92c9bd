/*
 * Checks whether the current thread holds a requested privilege bit, and throws
 * IerpSecutityException with an error code when it does not; only ServiceThread instances can pass
 * a nonzero request.
 */
package nc.bs.mw.security;

/**
 * <b>描述:系统安全管理类，该类为final类，用来实现底层各种安全特权的分层管理。 安全管理的资源范围包括在：线程，存取设备等等</b> <br>
 */
public final class InternalSecutityManager {
	private InternalSecutityManager() {
	}

	/**
	 * <b>描述: 检查当前线程是否具备指定级别的访问权限 </b> <br>
	 */
	private static boolean checkRequest(int rightRequest) {
		// 不要求任何权限时直接返回成功
		if (rightRequest == 0)
			return true;
		Thread t = Thread.currentThread();
		if (t instanceof ServiceThread) {

			// Bitwise test: level 3 passes a request of 2 (3 & 2 = 2) but fails a request of 4 (3
			// & 4 = 0); a request with several bits passes if any one of them matches.
			return (((ServiceThread) t).getPrivilegeLevel() & rightRequest) > 0;
		}
		return false;
	}

	/**
	 * <b>描述: 申请指定级别特权的权限 </b> <br>
	 */
	public static void requestPrivilege(int privilege) throws Exception {
		if (!checkRequest(privilege)) {
			throw new IerpSecutityException(MiddleWireSecuityError.ISE_HAVE_NO_RIGHT);
		}
	}

	/**
	 * <b>描述: 申请系统级别特权的权限 </b> <br>
	 */
	public static void requestSystemPrivilege() throws SecurityException {
		if (!checkRequest(IPrivilegeLevel.SYSTEM_ACCESS)) {
			

			throw new IerpSecutityException(MiddleWireSecuityError.ISE_HAVE_NO_SYSTEM_RIGHT);

		}
	}

}
