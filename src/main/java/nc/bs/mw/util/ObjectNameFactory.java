/*
 * Builds a JMX ObjectName from a string. The checked MalformedObjectNameException becomes an
 * IllegalArgumentException that carries the name and the cause.
 */
package nc.bs.mw.util;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameFactory {
	public static ObjectName create(String name) {
		try {
			return new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			throw new IllegalArgumentException(name, e);
		}
	}
}
