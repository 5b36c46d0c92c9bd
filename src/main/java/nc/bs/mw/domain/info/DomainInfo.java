package nc.bs.mw.domain.info;

/**
 * The domain of prop.xml: its server processes, one server element each.
 */
public class DomainInfo {
	/**
	 * Starts empty, so a domain without server elements has no processes.
	 */
	public ServerProcessInfo[] server = new ServerProcessInfo[0];
}
