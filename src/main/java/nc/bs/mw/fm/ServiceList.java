/*
 * Keeps the registry of services by name in two groups, base and key, each held in a name-keyed
 * table for lookup and in a vector that keeps registration order, plus an access privilege per
 * name. Adding puts a service into one group's table and vector and records its privilege;
 * removing stops it and clears all three entries. The add methods do no duplicate check: a table
 * entry is overwritten while the vector gains a second element.
 */
package nc.bs.mw.fm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import nc.bs.mw.itf.IService;
import nc.bs.mw.security.IPrivilegeLevel;

public class ServiceList implements IPrivilegeLevel {

	/**
	 * Maps each service name to the Integer privilege given at registration.
	 */
	Properties rightProperty = new Properties();

	public Hashtable<String, IService> htBaseServices = new Hashtable<String, IService>();

	public Hashtable<String, IService> htKeyServices = new Hashtable<String, IService>();

	public Vector<IService> vecBaseService = new Vector<IService>();

	public Vector<IService> vecKeyService = new Vector<IService>();

	/**
	 * Throws for a name never registered or already removed, so a privilege check on an unknown
	 * service fails before any lookup.
	 */
	public int getAccessPrivilege(String serviceName) throws Exception {
		Object obj = rightProperty.get(serviceName);
		if (obj == null) {
			throw new Exception("not find service: " + serviceName);
		}
		return (Integer) obj;

	}

	/**
	 * Key services come first, then base services, each group in registration order.
	 */
	public IService[] getAllService() {
		Vector<IService> allService = new Vector<IService>();
		allService.addAll(vecKeyService);
		allService.addAll(vecBaseService);
		IService[] ret = new IService[allService.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = allService.elementAt(i);
		}
		return ret;
	}
	protected boolean isInternalService(String name){
		return false;
	}
	public void stopService(String name) {
		IService service =  getService(name);
		service.stopService();
	}

	public void addBaseService(String name, IService s, int right) {
		htBaseServices.put(name, s);
		vecBaseService.add(s);
		rightProperty.put(name, right);
		s.setName(name);
	}

	public void addKeyService(String name, IService s, int right) {
		htKeyServices.put(name, s);
		vecKeyService.add(s);
		rightProperty.put(name, right);
		s.setName(name);
	}

	public IService[] getBaseService() {
		IService[] ret = new IService[vecBaseService.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = vecBaseService.elementAt(i);
		}
		return ret;
	}

	public IService[] getKeyService() {
		IService[] ret = new IService[vecKeyService.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = vecKeyService.elementAt(i);
		}
		return ret;

	}

	/**
	 * Base services are searched before key services; returns null when neither group holds the
	 * name.
	 */
	public IService getService(String name) {
		IService obj = htBaseServices.get(name);
		if (obj == null) {
			obj = htKeyServices.get(name);
		}
		return obj;
	}

	/**
	 * Unknown names are ignored. The service is stopped before its entries leave both groups and
	 * the privilege table.
	 */
	public void removeService(String name) {
		IService s = getService(name);
		if (s == null)
			return;
		s.stopService();
		if (vecBaseService.contains(s)) {
			vecBaseService.remove(s);
		}
		if (vecKeyService.contains(s)) {
			vecKeyService.remove(s);
		}
		htBaseServices.remove(name);
		htKeyServices.remove(name);
		rightProperty.remove(name);
	}

	/**
	 * Base names precede key names; order within each group follows the hash tables, not
	 * registration.
	 */
	public String[] getAllServiceNames() {
		ArrayList<String> allList = new ArrayList<String>();
		allList.addAll(htBaseServices.keySet());
		allList.addAll(htKeyServices.keySet());
		return allList.toArray(new String[0]);
	}
}
