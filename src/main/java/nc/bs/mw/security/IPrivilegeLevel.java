package nc.bs.mw.security;

/**
 * Each level is a distinct bit, so a thread's level can be an OR of several and is tested with a
 * bitwise AND.
 */
public interface IPrivilegeLevel {
	/**
	 * 内部存取权限
	 * 在中间件内部或者在Server中的特权代码相关。<br>
	 * 例如 外部调用中间件，中间件内部使用外部的资源。
	 */
	public static final int INTERAL_ACCESS = 1;
	/**
	 * SYSTEM级别权限。
	 * 系统的监控，管理类相关。<br>
	 * 例如 实时管理，权限管理，栈管理中的的特权
	 */
	public static final int SYSTEM_ACCESS = 2;
	/**
	 * 高级访问数据权限。
	 * 访问底层的数据相关。<br>
	 * 例如真实的数据访问。
	 */
	public static final int HEIGHT_RIGHT_ACCESS_DATA = 4;
	/**
	 * 普遍访问数据权限。
	 * 访问底层的数据相关。<br>
	 * 例如远程的bank实现。
	 */
	public static final int NOMAL_RIGHT_ACCESS_DATA = 8;
	/**
	 * 手动登陆权限。
	 * 登陆系统具备的最小权限。<br>
	 * 在没有特殊的外部证书（例如cookie，session）情况下，默认的外部权限。
	 */
	public static final int ONLY_LOGON = 16;
}
