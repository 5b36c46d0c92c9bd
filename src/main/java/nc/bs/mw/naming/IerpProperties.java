package nc.bs.mw.naming;

import java.util.Properties;

/**
 * The env parameters of a bean's home.
 */
public class IerpProperties extends Properties {
	/**
	 * Fixed, so serialized instances stay readable when this class is rebuilt.
	 */
	private static final long serialVersionUID = 1L;
}
