/*
 * Decides whether a JDBC connection is usable by running the database's validation query from
 * ValidateQueryFactory, or, when there is none, by checking that the connection is not closed.
 */
package nc.bs.mw.sql.validator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import nc.bs.logging.Log;
import nc.bs.mw.ejbsql.IerpXADataSource;

public class ValidateTool {
	private static Log  log = Log.getInstance(ValidateTool.class);

	public static boolean validate(Connection con, int dbType)  {
		boolean valid = false;

		// When the global flag turns validation off, every connection counts as valid and is not
		// touched.
		if (!IerpXADataSource.isNeedValidated)
			return true;

		ValidateQuery validate = ValidateQueryFactory.getValidateQuery(dbType);
		if (validate.getQuery() != null){
			Statement vs = null;
			ResultSet rs = null;
			try {
				vs = con.createStatement();
				// Success only means that execute did not throw; the result is not read, and any
				// failure is logged and reported as false.
				vs.execute(validate.getQuery());
				valid = true;
			} catch (Exception e) {
				log.error("Failed to validate Connection using validation query: "+validate.getQuery(), e);
			} finally {
				closeStatement(vs);
				closeResultSet(rs);
			}
		} else {
			// 没有校验语句时只检查连接是否已关闭
			try{
				valid = ! con.isClosed();
			} catch(SQLException e){
				valid = false;
			}
		}

		return valid;
	}

	private static void closeStatement(Statement statement) {
		try {
			if (statement != null){
				statement.close();
			}
		} catch (SQLException e) {
		}
		statement = null;
	}

	private static void closeResultSet(ResultSet rs) {
		try {
			if (rs != null){
				rs.close();
			}
		} catch (SQLException e) {
		}
		rs = null;
	}
}
