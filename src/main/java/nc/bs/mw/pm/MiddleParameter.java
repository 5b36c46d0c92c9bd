/*
 * Holds the parsed parameters of prop.xml: config directories, data sources, extension services
 * and EJB beans, each array starting empty. Beans can be found by reference name, appended, or
 * replaced in place, and services can be appended.
 */
package nc.bs.mw.pm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parameters of prop.xml; the EJB and extension-service files have the same form.
 */
public class MiddleParameter {
	public String ejbConfigDir;

	public String extServiceConfigDir;

	public EJBDataSource[] dataSource = new EJBDataSource[0];

	public ServiceProp[] externServiceArray = new ServiceProp[0];

	public EJBBeanDescriptor[] ejbBeans = new EJBBeanDescriptor[0];

	public EJBBeanDescriptor[] getEjbBeans() {
		return ejbBeans;
	}

	public EJBBeanDescriptor getEjbBeansByRefName(String refName) {
		// A linear scan that returns the first bean whose ejb_ref_name equals refName. Beans
		// without a reference name are skipped, and no match or a null refName gives null.
		for (EJBBeanDescriptor bd : ejbBeans) {
			if (bd.ejb_ref_name != null && bd.ejb_ref_name.equals(refName)) {
				return bd;
			}
		}
		return null;
	}

	public void addEJBBean(EJBBeanDescriptor bd) {
		// Arrays.asList gives a fixed-size list, so the beans are copied into an ArrayList before
		// adding. The field then gets a new array one longer.
		List<EJBBeanDescriptor> l = new ArrayList<EJBBeanDescriptor>(Arrays.asList(ejbBeans));
		l.add(bd);
		ejbBeans = l.toArray(new EJBBeanDescriptor[0]);
	}

	/**
	 * Replaces the bean that has the same ejb_ref_name.
	 */
	public void resetEJBBean(EJBBeanDescriptor bd) {
		// Every bean with the same reference name is replaced, not only the first. When none
		// matches, the array stays unchanged and bd is not added.
		for (int i = 0; i < ejbBeans.length; i++) {
			if (bd.ejb_ref_name.equals(ejbBeans[i].ejb_ref_name)) {
				ejbBeans[i] = bd;
			}
		}
	}

	public void addExternService(ServiceProp sp) {
		List<ServiceProp> l = new ArrayList<ServiceProp>(Arrays.asList(externServiceArray));
		l.add(sp);
		externServiceArray = l.toArray(new ServiceProp[0]);
	}
}
