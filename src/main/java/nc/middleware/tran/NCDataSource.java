package nc.middleware.tran;

import nc.bs.mw.pm.EJBDataSource;

/**
 * IERP环境的连接池管理标准接口
 * <p>  
 * 功能描述：  
 * <p>
 * 根据数据源定义初始化连接池
 */
public interface NCDataSource {
	/**
	 * Builds the pool from the given definition; any failure surfaces as a plain Exception.
	 */
	public void init(EJBDataSource dsDef) throws Exception;
}
