package nc.bs.mw.pm;

import nc.bs.mw.itf.CodeCreationRuleConstants;

/**
 * Maps a bean's full name to its package and the simple names of its remote and home interfaces.
 */
public class BSEJBMapper implements CodeCreationRuleConstants {
	private static final BSEJBMapper instance = new BSEJBMapper();

	public static BSEJBMapper getInstance() {
		return instance;
	}

	public String getEjbPackage(String ejbFullName) {
		int dot = ejbFullName.lastIndexOf('.');
		// A name without a dot is in the default package, so "Foo" gives "".
		return dot < 0 ? "" : ejbFullName.substring(0, dot);
	}

	public String getEJBObject(String ejbFullName) {
		return simpleName(ejbFullName) + EJB_OBJECT_SUFFIX;
	}

	public String getEJBHome(String ejbFullName) {
		return simpleName(ejbFullName) + EJB_HOME_SUFFIX;
	}

	private String simpleName(String ejbFullName) {
		// lastIndexOf gives -1 when there is no dot, so the whole name is kept: "a.b.Foo" gives
		// "Foo", and "Foo" gives "Foo".
		return ejbFullName.substring(ejbFullName.lastIndexOf('.') + 1);
	}
}
