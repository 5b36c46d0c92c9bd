/*
 * Integer codes for container transaction attributes and for bean- versus container-managed
 * transactions; the codes are not in declaration order, since REQUIRED is 1 and SUPPORTS is 2, so
 * refer to them by name.
 */
package nc.bs.mw.tran;

import nc.bs.mw.naming.IMethodTransectionType;

public interface IIerpTransactionProp extends IMethodTransectionType {

	public static final int TRANSACTION_NOTSUPPORTED  = 0;
	public static final int TRANSACTION_SUPPORTS      = 2;
	public static final int TRANSACTION_REQUIRED      = 1;
	public static final int TRANSACTION_REQUIRESNEW   = 3;
	public static final int TRANSACTION_MANDATORY     = 4;
	public static final int TRANSACTION_NEVER         = 5;

	public static final int BEAN_MANAGE_TRANSACTION         = 7;
	public static final int CONTAINER_MANAGE_TRANSACTION    = 8;

	public static final int   TRANSACTION_NESTED	  		= 0xB;
}
