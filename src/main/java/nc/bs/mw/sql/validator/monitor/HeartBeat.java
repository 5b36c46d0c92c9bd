package nc.bs.mw.sql.validator.monitor;

/**
 * Called once per interval by the engine thread.
 */
public interface HeartBeat {
	/**
	 * 针对心跳的调用
	 * 
	 * 
	 * @return 如果返回false就关闭心跳
	 */
	public boolean beat();
}
