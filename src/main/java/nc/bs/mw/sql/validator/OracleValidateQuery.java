/*
 * Supplies the Oracle query that ValidateTool runs to check a connection.
 */
package nc.bs.mw.sql.validator;

public class OracleValidateQuery implements ValidateQuery {

	public String getQuery() {
		return "select sysdate value from dual";

	}

}
