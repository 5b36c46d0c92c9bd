/*
 * Supplies no query, so ValidateTool only checks whether the connection is closed.
 */
package nc.bs.mw.sql.validator;

public class NullValidateQuery implements ValidateQuery {
  
	public  String getQuery() {
			return null;
}

}
