package nc.bs.mw.start;

import javax.ejb.EJBLocalHome;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import nc.bs.mw.naming.BeanBase;
import nc.bs.mw.naming.HomeBase;

/**
 * Beans of the tests, named by the container's rule: for a bean X the remote interface is
 * XEjbObject, the home XEjbHome and the home class XEjbHome_Local.
 */
public class ProbeBeans {
	public interface HelloEjbObject {
		String hello();

		String bye();
	}

	public interface HelloEjbHome extends EJBLocalHome {
	}

	/**
	 * Each bean object is a HelloBean holding a new HelloSession; the container looks these up by
	 * the Hello names in hello.xml.
	 */
	public static class HelloEjbHome_Local extends HomeBase implements HelloEjbHome {
		@Override
		protected Object _createNewObject() {
			return createEjb(HelloBean.class, HelloSession.class);
		}
	}

	public static class HelloBean extends BeanBase {
	}

	public static class HelloSession implements SessionBean {
		private static final long serialVersionUID = 1L;

		public void setSessionContext(SessionContext ctx) {
		}

		public void ejbRemove() {
		}

		public void ejbActivate() {
		}

		public void ejbPassivate() {
		}
	}

	public interface DynEjbObject {
		void run();
	}

	public interface DynEjbHome extends EJBLocalHome {
	}

	/**
	 * No ejbXMLs file declares this bean. The start test looks up ProbeBeans$Dyn by name, expects
	 * this home class, and expects the same instance both times.
	 */
	public static class DynEjbHome_Local extends HomeBase implements DynEjbHome {
		@Override
		protected Object _createNewObject() {
			return null;
		}
	}
}
