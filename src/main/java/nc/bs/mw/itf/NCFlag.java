/*
 * Holds process-wide switches and thresholds for SQL timing, blocking and slow-method logging as
 * mutable static fields. The singleton instance carries no state of its own, so readers use the
 * static fields directly.
 */
package nc.bs.mw.itf;

public class NCFlag {

	private static NCFlag flg = new NCFlag();

	/** 是否取阻所所信息 **/
	public static boolean bHWflag = false;

	/** 
	 * SQL执行 耗时日志
	 */
	public static boolean bSqlOutput = false;
	
	/**
	 * SQL执行耗时的阀值，超过阀值记录所有SQL
	 */
	public static long lWarning = 500;
	
	/** 风暴阻塞信息需要记录的阀值 **/
	public static long lHWarning = 1000;
	
	/**
	 * 方法耗时阀值
	 * 单位 毫秒
	 */
	public static long lMethodTime = 10 * 1000;
	
	/**
	 * 慢方法日志
	 */
	public static boolean bMethodWarning = false;
	
	/**
	 * 参数记录 
	 */
	public static boolean bSqlObjLog = false;
	
	/**
	 * Private, so getInstance is the only way to obtain the object.
	 */
	private NCFlag() {
	}

	public static NCFlag getInstance() {
		if (flg == null)
			synchronized (NCFlag.class) {
				if (flg == null)
					flg = new NCFlag();
			}
		return flg;
	}

}
