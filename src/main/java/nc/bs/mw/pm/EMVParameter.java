package nc.bs.mw.pm;

/**
 * One environment parameter of a bean, found in its home's env.
 */
public class EMVParameter {
	/**
	 * XmlUtil sets these public fields directly; a public field wins over its setter.
	 */
	public String parameterName;

	public String parameterValue;

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}
}
