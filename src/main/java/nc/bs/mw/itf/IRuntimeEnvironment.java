/*
 * Declares the runtime container contract: services are added by name with a class and a priority,
 * then looked up, listed, paused, restarted or removed by that name. A map of system properties is
 * read and written by key and is shared by every service that holds the environment.
 */
package nc.bs.mw.itf;

import java.io.File;

public interface IRuntimeEnvironment {
	public void addService(String theServiceName, Class<?> s, int priority) throws Exception;

	public IService findService(String theServiceName) throws Exception;

	public IMiddleProperty getMiddleProperty();

	public long getServiceStartTime();

	public Object getSystemProperty(String theKey);

	public String[] listService();

	public void removeService(String theServiceName) throws Exception;

	public void setSystemProperty(String theKey, Object value);

	public void pauseService(String theServiceName);

	public void restartService(String theServiceName);

	public void setServiceOptions(String theServiceName, String[] theOps);
	
	public File getBaseDir();
	
	public String getServerName();
}
