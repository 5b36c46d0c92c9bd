/*
 * Integer codes for database kinds, which ValidateQueryFactory uses to choose a validation query,
 * plus a major and minor version pair.
 */
package nc.bs.mw.sql;

public interface IDatabaseInfo {
	/**
	 * <b>变量:区分工程产品的版本号。</b> <br>
	 */
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;

	/**
	 * <b>变量: 标识是何种数据库。</b> <br>
	 */

	public static final int DB2 = 0;
	public static final int ORACLE = 1;
	public static final int SQLSERVER = 2;
	public static final int SYBASE = 3;
 
	public static final int UNKOWNDATABASE = -1;

	public static final int INFORMIX = 4;
}
