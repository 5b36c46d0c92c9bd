/*
 * Holds one bean's entry of the EJB configuration as public fields that XmlUtil fills by element
 * name, with getters for the container. The home implementation class name is derived from
 * HomeClassName, and env parameters can be appended one at a time.
 */
package nc.bs.mw.pm;

import nc.bs.mw.itf.CodeCreationRuleConstants;

/**
 * One bean of the EJB configuration, registered at java:comp/env/ejb/beanName.
 */
public class EJBBeanDescriptor implements CodeCreationRuleConstants {
	public String beanName;

	public String ejb_ref_name;

	public String HomeClassName;

	public String PrimaryKeyClassName;

	public String RemoteInterfaceClassName;

	public boolean beSession;

	public boolean beStatelessSession;

	public String Description;

	public int maxInstance;

	public boolean beCmt;

	public boolean beCmp;

	/**
	 * Starts as an empty array instead of null, so a bean without env parameters can be iterated
	 * at once; XmlUtil replaces the whole array when such elements are present.
	 */
	public EMVParameter[] envParameter = new EMVParameter[0];

	public MethodTransectionType[] methodTransectionType = new MethodTransectionType[0];

	public void addEMVParameter(EMVParameter p) {
		// Copies into an array one longer and puts the new parameter last: with 2 parameters the
		// new one lands at index 2. Each call allocates a fresh array, so a reference to the old
		// array keeps the old contents.
		EMVParameter[] ps = new EMVParameter[envParameter.length + 1];
		System.arraycopy(envParameter, 0, ps, 0, envParameter.length);
		ps[envParameter.length] = p;
		envParameter = ps;
	}

	public String getEjb_ref_name() {
		return ejb_ref_name;
	}

	public String getHomeClassName() {
		return HomeClassName;
	}

	/**
	 * The class that implements the home: the home interface's name with the local suffix.
	 */
	public String getHome_LocalClassName() {
		// For HomeClassName a.b.FooEjbHome this gives a.b.FooEjbHome_Local.
		return HomeClassName + HOME_LOCAL_SUFFIX;
	}

	public String getPrimaryKeyClassName() {
		return PrimaryKeyClassName;
	}

	public String getRemoteInterfaceClassName() {
		return RemoteInterfaceClassName;
	}

	public boolean isSession() {
		return beSession;
	}

	public boolean isStatelessSession() {
		return beStatelessSession;
	}

	public void setStatelessSession(boolean beStatelessSession) {
		this.beStatelessSession = beStatelessSession;
	}
}
