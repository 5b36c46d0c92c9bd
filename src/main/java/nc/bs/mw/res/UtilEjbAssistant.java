package nc.bs.mw.res;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilEjbAssistant {
	/**
	 * The declared fields of the class and of all its superclasses.
	 */
	public Field[] getAllFields(Class<?> c) {
		List<Field> fields = new ArrayList<Field>();
		// Subclass fields come before their superclasses' fields; fields of interfaces are not
		// included.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			fields.addAll(Arrays.asList(k.getDeclaredFields()));
		}
		return fields.toArray(new Field[0]);
	}
}
