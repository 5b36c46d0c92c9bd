/*
 * Gives the SQL that ValidateTool runs to test a connection; null means there is no query.
 */
package nc.bs.mw.sql.validator;

public interface ValidateQuery {
	public String getQuery();

}
