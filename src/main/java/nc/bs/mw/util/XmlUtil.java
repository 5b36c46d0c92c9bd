/*
 * getJavaObjectFromFile opens the file and hands the stream to getJavaObjectFromStream, which
 * parses it with DOM and maps the root element onto the given class through the recursive
 * toObject. For each element, toObject either turns a leaf into a value with toValue or builds a
 * new object, finding the target of each child with findField and then findSetter. An array field
 * gathers all its same-named siblings through childElements at the first one. Target classes need
 * an accessible no-argument constructor.
 */
package nc.bs.mw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an object from XML: each child element sets the public field (or the setter) of the same
 * name, repeated elements fill an array field, and an element with children becomes a nested
 * object. Unknown elements are skipped, or refused when skipUnknown is false.
 */
public class XmlUtil {

	public static Object getJavaObjectFromFile(File file, Class<?> c, boolean skipUnknown)
			throws Exception {
		InputStream is = new FileInputStream(file);
		try {
			return getJavaObjectFromStream(is, c, skipUnknown);
		} finally {
			// Closed in finally so that the file handle is released even when parsing or mapping
			// throws.
			is.close();
		}
	}

	public static Object getJavaObjectFromStream(InputStream is, Class<?> c, boolean skipUnknown)
			throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
				.getDocumentElement();
		return toObject(root, c, skipUnknown);
	}

	private static Object toObject(Element e, Class<?> c, boolean skipUnknown) throws Exception {
		// A leaf element is a value; for a String field, <name> Foo </name> gives "Foo" because
		// the text is trimmed.
		if (!hasChildElements(e)) {
			return toValue(e.getTextContent().trim(), c);
		}
		Object o = c.getDeclaredConstructor().newInstance();
		// Names of array elements already gathered, so that later siblings with the same name are
		// not mapped a second time.
		List<String> done = new ArrayList<String>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || done.contains(n.getNodeName())) {
				continue;
			}
			String name = n.getNodeName();
			Field f = findField(c, name);
			// A public field wins over a setter of the same name; the setter is looked up only
			// when there is no such field.
			Method m = f == null ? findSetter(c, name) : null;
			if (f == null && m == null) {
				if (!skipUnknown) {
					throw new Exception("unknown element " + name + " for " + c.getName());
				}
				continue;
			}
			Class<?> type = f != null ? f.getType() : m.getParameterTypes()[0];
			Object value;
			if (type.isArray()) {
				done.add(name);
				// All same-named children are collected at the first one, wherever they stand
				// among other elements: <server/><x/><server/> gives a two-element array.
				List<Element> items = childElements(e, name);
				value = Array.newInstance(type.getComponentType(), items.size());
				for (int i = 0; i < items.size(); i++) {
					Array.set(value, i, toObject(items.get(i), type.getComponentType(), skipUnknown));
				}
			} else {
				// A non-array element that appears more than once is mapped each time, and the
				// last one wins.
				value = toObject((Element) n, type, skipUnknown);
			}
			if (f != null) {
				f.set(o, value);
			} else {
				m.invoke(o, value);
			}
		}
		return o;
	}

	private static Object toValue(String s, Class<?> c) throws Exception {
		if (c == String.class) {
			return s;
		}
		if (c == int.class || c == Integer.class) {
			// Integer.valueOf throws NumberFormatException for text that is not a number, which
			// stops the whole read.
			return Integer.valueOf(s);
		}
		if (c == long.class || c == Long.class) {
			return Long.valueOf(s);
		}
		if (c == boolean.class || c == Boolean.class) {
			// Boolean.valueOf never throws: only "true", in any letter case, gives true, and any
			// other text gives false.
			return Boolean.valueOf(s);
		}
		// Any other type from a leaf, such as a nested class whose element has no children,
		// becomes a fresh default instance and the text is dropped.
		return c.getDeclaredConstructor().newInstance();
	}

	private static boolean hasChildElements(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return true;
			}
		}
		return false;
	}

	private static List<Element> childElements(Element e, String name) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private static Field findField(Class<?> c, String name) {
		try {
			// getField finds only public fields, inherited ones included, so a non-public field of
			// that name falls through to the setter search.
			return c.getField(name);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	private static Method findSetter(Class<?> c, String name) {
		// Capitalises the first letter: element keystoreFile looks for setKeystoreFile with one
		// parameter, and the first such public method found is used.
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : c.getMethods()) {
			if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		return null;
	}
}
