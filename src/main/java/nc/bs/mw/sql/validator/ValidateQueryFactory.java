/*
 * Picks a validation query by database code and returns a new instance on each call; Sybase,
 * Informix, unknown or any other code gets NullValidateQuery.
 */
package nc.bs.mw.sql.validator;

import nc.bs.mw.sql.IDatabaseInfo;

public class ValidateQueryFactory {

	public static ValidateQuery getValidateQuery(int type) {
		if (type == IDatabaseInfo.SQLSERVER)
			return new SQLServerValidateQuery();
		else if (type == IDatabaseInfo.ORACLE)
			return new OracleValidateQuery();
		else if (type == IDatabaseInfo.DB2)
			return new DB2ValidateQuery();
		return new NullValidateQuery();
	}
    
}
