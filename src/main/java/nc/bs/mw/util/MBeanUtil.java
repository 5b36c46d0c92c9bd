package nc.bs.mw.util;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers MBeans on the platform MBean server; a name already taken is replaced.
 */
public class MBeanUtil {
	public static void registerMBean(Object mbean, ObjectName name) throws Exception {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// Unregistering first means a second registration under the same name replaces the first
		// instead of failing.
		if (mbs.isRegistered(name)) {
			mbs.unregisterMBean(name);
		}
		mbs.registerMBean(mbean, name);
	}

	public static void unregisterMBean(ObjectName name) throws Exception {
		// Does nothing when the name is not registered.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		if (mbs.isRegistered(name)) {
			mbs.unregisterMBean(name);
		}
	}
}
