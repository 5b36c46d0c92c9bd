/*
 * Reads the prop file once, in the constructor, into a MiddleParameter through XmlUtil, skipping
 * unknown elements, and serves it through IMiddleProperty.
 */
package nc.bs.mw.pm;

import java.io.File;

import nc.bs.mw.itf.IMiddleProperty;
import nc.bs.mw.util.XmlUtil;

/**
 * The middleware parameters read from the prop file.
 */
public class MiddleProperty implements IMiddleProperty {
	private MiddleParameter middleParameter;

	public MiddleProperty(String propFile) throws Exception {
		middleParameter = (MiddleParameter) XmlUtil.getJavaObjectFromFile(new File(propFile),
				MiddleParameter.class, true);
	}

	@Override
	public ServiceProp[] getAllExternService() {
		// Returns the current array. addExternService replaces the array, so a caller keeping an
		// earlier result does not see services added later.
		return middleParameter.externServiceArray;
	}

	@Override
	public MiddleParameter getMiddleParameter() {
		return middleParameter;
	}
}
