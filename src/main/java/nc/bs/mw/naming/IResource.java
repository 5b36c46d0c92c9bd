/*
 * Serializable handle that produces its underlying object on demand.
 */
package nc.bs.mw.naming;

import java.io.Serializable;

public interface IResource extends Serializable {
	public Object getResource() throws Exception;
}
