package uap.mw.trans.monitor;

import java.util.List;

/***
 * trans context info which target sql trace
 */
public interface TransRunInfo {
	/**
	 * get use trans time
	 */
	public  long getExecuteTime();
	/**
	 * trans sql traces
	 */
	public List<String> getsqlTrace();
}
