/*
 * Supplies the SQL Server query that ValidateTool runs to check a connection.
 */
package nc.bs.mw.sql.validator;

public class SQLServerValidateQuery implements ValidateQuery {
  
	public  String getQuery() {
			return "select GETDATE() value";
	}

}
