package uap.mw.ds;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import uap.mw.ds.monitor.ConnectionExeInfo;

/**
 * this class is a adapter pattern,through this class,we can transparently monitor the the via connections
 * of Statement
 * @see UAPStatementSkelecton
 * @see UAPPreparedStatement 
 */
public class UAPStatement extends UAPStatementSkelecton {
	private ConnectionExeInfo runTimeInfo=null;
	
	/**
	 * The monitor passed in receives each SQL text this wrapper runs.
	 */
	UAPStatement(Statement stmt,ConnectionExeInfo runTimeInfo) {
		super(stmt);
		this.runTimeInfo=runTimeInfo;
	}

	/**
	 * The same sql is passed to start and end so the monitor can pair them. The end call runs in
	 * finally, even when execution throws.
	 */
	public int executeUpdate(String sql) throws SQLException {
		runTimeInfo.startSQL(sql,null);
		int num=0;
		try{
			num=super.executeUpdate(sql);
		}finally{
			runTimeInfo.endSQL(sql,null);
		}
		return num;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		runTimeInfo.startSQL(sql,null);
		ResultSet result=null;
		try{
			result=super.executeQuery(sql);
		}finally{
			runTimeInfo.endSQL(sql,null);
		}
		return result;
	}

}
