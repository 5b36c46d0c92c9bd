package nc.bs.mw.util;

import java.lang.reflect.Array;
import java.util.Vector;

public class Convertor {
	/**
	 * The elements of the vector in an array of the given component class.
	 */
	public static Object[] convertVectorToArray(Vector<?> v, Class<?> c) {
		// c must not be primitive, and an element that is not a c makes toArray throw
		// ArrayStoreException.
		Object[] ret = (Object[]) Array.newInstance(c, v.size());
		return v.toArray(ret);
	}
}
