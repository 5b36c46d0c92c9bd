/*
 * Wraps a JDBC PreparedStatement so that executing it is timed and so that a pooled instance can
 * be handed out again after close. executeQuery, executeUpdate and executeBatch bracket the driver
 * call with runTimeInfo.startPreSQL and endPreSQL. Every other method passes its arguments
 * unchanged to the wrapped statement returned by getRealStatement. close marks the wrapper free,
 * removes it from its DBConnection's index under num, and clears its batch and parameters. It
 * closes the driver statement only when isPooled is false, so a pooled statement stays open for
 * reuse.
 */
package uap.mw.ds;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

import uap.mw.ds.monitor.ConnectionExeInfo;

/**
 * this class is a adapter pattern,through this class,we can transparently monitor the the via connections
 * of PreparedStatement
 * @see UAPStatementSkelecton
 * @see UAPStatement 
 */
public class UAPPreparedStatement extends UAPStatementSkelecton implements
		PreparedStatement {
	/**
	 * Both constructors set this monitor. The timed execute methods call startPreSQL before the
	 * driver call and endPreSQL in a finally block, so a call that throws still ends its timing.
	 */
	ConnectionExeInfo runTimeInfo=null;
	public boolean isPooled(){
		return isPooled;
	}
	public void setPooled(boolean isPooled){
		this.isPooled=isPooled;
	}
	public boolean isInUse() {
		return inUse;
	}
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
	/**
	 * Decides in close whether the driver statement is really closed. It defaults to false, so a
	 * wrapper built with the two-argument constructor is always closed for real.
	 */
	boolean isPooled=false;
	/**
	 * close sets this to false; no method in this class sets it to true, so whoever hands the
	 * statement out sets it through setInUse.
	 */
	boolean inUse =false;
	/**
	 * Key under which conn indexes this statement and under which close removes it. It stays 0 for
	 * the two-argument constructor, where conn is null and the key is never used.
	 */
	Integer num=0;
	/**
	 * Null when the two-argument constructor is used, which makes removeFormConnIndex do nothing.
	 */
	DBConnection conn;

	/**
	 * Builds a wrapper that no connection tracks; isPooled stays false, so close always closes ps.
	 */
	UAPPreparedStatement(PreparedStatement ps,ConnectionExeInfo runTimeInfo) {
		super(ps);
		this.runTimeInfo=runTimeInfo;
	}

	/**
	 * Builds a wrapper that conn tracks under num; passing isPooled true keeps ps open across
	 * close calls so it can be reused.
	 */
	UAPPreparedStatement(DBConnection conn,PreparedStatement ps,
			ConnectionExeInfo runTimeInfo,boolean isPooled,Integer num) {
		super(ps);
		this.conn=conn;
		this.runTimeInfo=runTimeInfo;
		this.isPooled=isPooled;
		this.num=num;
	}

	/**
	 * Both constructors give the superclass a PreparedStatement, so this cast matches the
	 * statement they were given.
	 */
	private PreparedStatement getRealPreparedStatement() {
		return (PreparedStatement) getRealStatement();
	}

	public ResultSet executeQuery() throws SQLException {
		// If the driver throws, the finally block still calls endPreSQL, and the exception reaches
		// the caller instead of a null result.
		runTimeInfo.startPreSQL();
		ResultSet rs=null;
		try{
			rs= getRealPreparedStatement().executeQuery();
		}finally{
			runTimeInfo.endPreSQL();
		}
		return rs;
	}

	public int executeUpdate() throws SQLException {
		runTimeInfo.startPreSQL();
		// This local num hides the field num; it holds the driver's update count, and the field's
		// index key is not changed.
		int num=0;
		try{
			num=getRealPreparedStatement().executeUpdate();
		}finally{
			runTimeInfo.endPreSQL();
		}
		return num;
	}

	public void addBatch() throws SQLException {
		getRealPreparedStatement().addBatch();
	}

	/**
	 * The return sits inside try, so endPreSQL runs after the driver returns its count array but
	 * before the caller receives it.
	 */
	public int[] executeBatch() throws SQLException {
		runTimeInfo.startPreSQL();
		try{
			return getRealPreparedStatement().executeBatch();
		}finally{
			runTimeInfo.endPreSQL();
		}
	}
	
	/**
	 * State is reset before the driver calls. If clearBatch or clearParameters throws, the wrapper
	 * is already marked not in use and removed from the index, but realClose is skipped.
	 */
	public void close() throws SQLException {
		setInUse(false);
		removeFormConnIndex();
		// Clearing the batch and the bindings means a pooled statement handed out again starts
		// with no leftover batched rows or parameter values.
		getRealPreparedStatement().clearBatch();
		getRealPreparedStatement().clearParameters();
		// For a pooled statement, the driver statement stays open and only the wrapper state above
		// is reset.
		if(!isPooled)
			realClose();
	}

	/**
	 * Uses num as the key, so it must match the value the connection registered; a statement built
	 * without a connection has no index to leave.
	 */
	private void removeFormConnIndex() {
		if (conn != null)
			conn.removeStatementFromIndex(num);
	}
	/**
	 * Closes the driver statement itself; close calls it only for unpooled wrappers.
	 */
	private void realClose() throws SQLException {
		getRealPreparedStatement().close();
	}

	/**
	 * Unlike executeQuery and executeUpdate, this call goes to the driver without startPreSQL or
	 * endPreSQL.
	 */
	public boolean execute() throws SQLException {
		return getRealPreparedStatement().execute();
	}

	/**
	 * This setter and the ones after it pass the index and value straight through; JDBC parameter
	 * indexes start at 1, and the driver does any checking.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		getRealPreparedStatement().setNull(parameterIndex, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		getRealPreparedStatement().setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		getRealPreparedStatement().setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		getRealPreparedStatement().setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		getRealPreparedStatement().setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		getRealPreparedStatement().setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		getRealPreparedStatement().setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		getRealPreparedStatement().setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		getRealPreparedStatement().setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		getRealPreparedStatement().setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		getRealPreparedStatement().setBytes(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		getRealPreparedStatement().setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		getRealPreparedStatement().setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		getRealPreparedStatement().setTimestamp(parameterIndex, x);
	}

	
	/**
	 * The int-length and long-length stream overloads each go to the matching driver overload, so
	 * the length type the caller picks reaches the driver unchanged.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		getRealPreparedStatement().setAsciiStream(parameterIndex, x, length);
	}
	
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		getRealPreparedStatement().setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		getRealPreparedStatement().setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Same driver call that close makes, so a caller can reset bindings without giving the
	 * statement back.
	 */
	public void clearParameters() throws SQLException {
		getRealPreparedStatement().clearParameters();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		getRealPreparedStatement().setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		getRealPreparedStatement().setObject(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader,
			int length) throws SQLException {
		getRealPreparedStatement().setCharacterStream(parameterIndex, reader, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		getRealPreparedStatement().setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		getRealPreparedStatement().setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		getRealPreparedStatement().setClob(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		getRealPreparedStatement().setArray(parameterIndex, x);
	}

	/**
	 * Comes from the driver statement, so the metadata describes the real query and not this
	 * wrapper.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return getRealPreparedStatement().getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		getRealPreparedStatement().setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		getRealPreparedStatement().setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		getRealPreparedStatement().setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		getRealPreparedStatement().setNull(parameterIndex, sqlType, typeName);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		getRealPreparedStatement().setURL(parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return getRealPreparedStatement().getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		getRealPreparedStatement().setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String value)
			throws SQLException {
		getRealPreparedStatement().setNString(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		getRealPreparedStatement().setNCharacterStream(parameterIndex, value, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		getRealPreparedStatement().setNClob(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		getRealPreparedStatement().setClob(parameterIndex, reader, length);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		getRealPreparedStatement().setBlob(parameterIndex, inputStream, length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		getRealPreparedStatement().setNClob(parameterIndex, reader, length);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		getRealPreparedStatement().setSQLXML(parameterIndex, xmlObject);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		getRealPreparedStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		getRealPreparedStatement().setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		getRealPreparedStatement().setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		getRealPreparedStatement().setCharacterStream(parameterIndex, reader, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		getRealPreparedStatement().setAsciiStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		getRealPreparedStatement().setBinaryStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		getRealPreparedStatement().setCharacterStream(parameterIndex, reader);
	}

	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		getRealPreparedStatement().setNCharacterStream(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		getRealPreparedStatement().setClob(parameterIndex, reader);
	}

	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		getRealPreparedStatement().setBlob(parameterIndex, inputStream);
		
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		getRealPreparedStatement().setNClob(parameterIndex, reader);
	}
	/**
	 * Exposes the index key that close passes to conn.removeStatementFromIndex; it is 0 for a
	 * wrapper without a connection.
	 */
	public Integer getNum() {
		return num;
	}
}
