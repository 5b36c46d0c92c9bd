/*
 * Supplies the DB2 query that ValidateTool runs to check a connection.
 */
package nc.bs.mw.sql.validator;

public class DB2ValidateQuery implements ValidateQuery {
  
	public  String getQuery() {
			return "select current timestamp from (values 1) as value";
}

}
