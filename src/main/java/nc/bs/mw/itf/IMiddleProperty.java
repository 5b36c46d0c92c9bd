/*
 * Exposes the configured external services and the middleware parameter set.
 */
package nc.bs.mw.itf;

import nc.bs.mw.pm.MiddleParameter;
import nc.bs.mw.pm.ServiceProp;

public interface IMiddleProperty {
	public ServiceProp[] getAllExternService();
	public MiddleParameter getMiddleParameter();
}
