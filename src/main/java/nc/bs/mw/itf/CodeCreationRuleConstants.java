package nc.bs.mw.itf;

/**
 * The naming rule that ties a bean's full name to the classes of its home and remote interface:
 * for a bean a.b.Foo the remote interface is a.b.FooEjbObject, the home interface a.b.FooEjbHome
 * and the home class that the container creates a.b.FooEjbHome_Local.
 */
public interface CodeCreationRuleConstants {
	public static final String EJB_OBJECT_SUFFIX = "EjbObject";

	public static final String EJB_HOME_SUFFIX = "EjbHome";

	/**
	 * Appended to the full home interface name: a.b.FooEjbHome becomes a.b.FooEjbHome_Local.
	 */
	public static final String HOME_LOCAL_SUFFIX = "_Local";
}
