package nc.bs.mw.pm;

/**
 * One extension service: the name it is registered under, its class, the right a caller needs,
 * whether it is a key service (started after the base services) and whether it is started at all.
 */
public class ServiceProp {
	public String name;

	public String serviceClassName;

	public int accessDemandRight;

	public boolean keyService;

	/**
	 * Defaults to true, so a service without a startService element is started.
	 */
	public boolean startService = true;
}
