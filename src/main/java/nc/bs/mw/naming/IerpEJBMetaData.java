/*
 * Holds the description of one EJB as a serializable bean: its local home, its home, remote and
 * primary-key interface classes, and whether it is a session bean. Each getter returns exactly
 * what the matching setter stored, with no checks. The local home field is transient, so a
 * deserialized copy has it null until setEJBLocalHome is called again. The class fields and the
 * session flag survive serialization.
 */
package nc.bs.mw.naming;

import java.io.Serializable;

import javax.ejb.EJBLocalHome;

public class IerpEJBMetaData implements Serializable {

	private static final long serialVersionUID = 97867781651157009L;


	private transient EJBLocalHome EJBHome = null;
	private Class<?> HomeInterfaceClass;
	/**
	 * Defaults to false, so isSession reports a non-session bean until setSession(true) is called.
	 */
	private boolean beSession;
	private Class<?> PrimaryKeyClass;
	private Class<?> RemoteInterfaceClass;

	/**
	 * <b>描述:获得EJB本地Home</b> <br>
	 */

	public EJBLocalHome getEJBHome() {
		return EJBHome;
	}

	/**
	 * <b>描述:获得Home接口类</b> <br>
	 */

	public Class<?> getHomeInterfaceClass() {
		return HomeInterfaceClass;
	}

	public Class<?> getPrimaryKeyClass() {
		return PrimaryKeyClass;
	}

	public Class<?> getRemoteInterfaceClass() {
		return RemoteInterfaceClass;
	}


	public boolean isSession() {
		return beSession;
	}

	/**
	 * <b>描述:设置EJB本地Home</b> <br>
	 */
	public void setEJBLocalHome(EJBLocalHome newEJBHome) {
		this.EJBHome = newEJBHome;
	}

	/**
	 * <b>描述:设置Home接口类</b> <br>
	 */
	public void setHomeInterfaceClass(Class<?> newHomeInterfaceClass) {
		this.HomeInterfaceClass = newHomeInterfaceClass;
	}



	public void setPrimaryKeyClass(Class<?> newPrimaryKeyClass) {
		PrimaryKeyClass = newPrimaryKeyClass;
	}

	public void setRemoteInterfaceClass(Class<?> newRemoteInterfaceClass) {
		RemoteInterfaceClass = newRemoteInterfaceClass;
	}

	public void setSession(boolean newBeSession) {
		this.beSession = newBeSession;
	}

}
