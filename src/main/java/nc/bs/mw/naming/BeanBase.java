package nc.bs.mw.naming;

import javax.ejb.SessionBean;

/**
 * The object a home creates for a bean: it ties the bean's home to the session bean that does
 * the work.
 */
public class BeanBase {
	/**
	 * Both stay null until their setters run.
	 */
	private HomeBase ejbLocalHome;

	private SessionBean sessionBean;

	public HomeBase getEJBLocalHome() {
		return ejbLocalHome;
	}

	public void setEJBLocalHome(HomeBase home) {
		this.ejbLocalHome = home;
	}

	public SessionBean getSessionBean() {
		return sessionBean;
	}

	public void setSessionBean(SessionBean sessionBean) {
		this.sessionBean = sessionBean;
	}
}
