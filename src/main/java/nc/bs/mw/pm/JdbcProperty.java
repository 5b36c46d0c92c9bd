package nc.bs.mw.pm;

/**
 * One property handed to the JDBC driver.
 */
public class JdbcProperty {
	/**
	 * Either stays null when its element is missing from prop.xml.
	 */
	public String propertyName;

	public String propertyValue;

	public String getPropertyName() {
		return propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}
}
