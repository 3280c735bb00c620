/*
 * Holds one parameter slot per placeholder and sends the slots as they stand at each execute. Each
 * setter wraps its value in a PolyItem, which picks the wire type from the Java class of the
 * value, so the SQL type arguments of setNull and setObject play no part. The slots exist from
 * construction as null char items, and clearParameters resets them to that. The stream, LOB,
 * array, URL, Calendar and some other setters throw code 6, Not supported.
 */
package com.galmezo.jdbc;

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

/**
 * Prepared once when made, and stays prepared: each execute sends the parameters of the moment.
 */
public class PolyPreparedStatement extends PolyStatement implements PreparedStatement {

/**
 * One PolyItem per placeholder, 0-based; JDBC index n lives at using[n - 1].
 */
protected PolyItem[] using;

public PolyPreparedStatement(PolyConnection connect, String sql, int type, int concurrency) throws SQLException {
	super(connect, type, concurrency);
	// prepare runs before the array is sized from numUsing.
	prepare(sql);
	using = new PolyItem[numUsing];
	clearParameters();
	}

public void clearParameters() throws SQLException {
	// A null value becomes a char item (type 2) with a null value, which is what an unset
	// parameter sends.
	for(int i = 0; i < using.length; i++) using[i] = new PolyItem(i, null);
	}

PolyItem[] copyUsing() {
	// The array is new but the PolyItems are shared; set and clearParameters replace items rather
	// than changing them, so a copy keeps the values of the moment.
	return using.clone();
	}

public boolean execute() throws SQLException {
	// Each execute form locks the connection and calls reopen before sending, so other threads
	// that lock the same connection wait until the reply is in.
	synchronized(connect) {
	reopen();
	return executeCurrent();
	}
	}

public ResultSet executeQuery() throws SQLException {
	synchronized(connect) {
	reopen();
	return open();
	}
	}

public int executeUpdate() throws SQLException {
	synchronized(connect) {
	reopen();
	return update();
	}
	}

public ResultSetMetaData getMetaData() throws SQLException {
	// Backed by a PolyResultSet with fetch size 0 that is never executed; it only carries the
	// statement's intoDescr, so the metadata describes the columns without any rows.
	return new PolyResultSetMetaData(new PolyResultSet(this, 0));
	}

boolean isPrepared() {
	// True for every instance of this class.
	return true;
	}

protected void set(int index, Object value) throws SQLException {
	// Range is 1 to the placeholder count: with 2 placeholders set(2, x) fills using[1] and set(3,
	// x) or set(0, x) throws code 8, Column index out of range.
	if(index < 1 || index > using.length) throw PolyException.exception(8);
	using[index - 1] = new PolyItem(index - 1, value);
	}

public void addBatch() throws SQLException {
	// Batches are refused with code 6.
	throw PolyException.exception(6);
	}

public ParameterMetaData getParameterMetaData() throws SQLException {
	throw PolyException.exception(6);
	}

public void setArray(int index, Array x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setAsciiStream(int index, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setAsciiStream(int index, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBigDecimal(int index, BigDecimal x) throws SQLException {
	set(index, x);
	}

public void setBinaryStream(int index, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBinaryStream(int index, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBlob(int index, Blob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBlob(int index, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBlob(int index, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setBoolean(int index, boolean x) throws SQLException {
	set(index, x);
	}

public void setByte(int index, byte x) throws SQLException {
	set(index, x);
	}

public void setBytes(int index, byte[] x) throws SQLException {
	set(index, x);
	}

public void setCharacterStream(int index, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setCharacterStream(int index, Reader x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setCharacterStream(int index, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setClob(int index, Clob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setClob(int index, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setClob(int index, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setDate(int index, Date x) throws SQLException {
	set(index, x);
	}

public void setDate(int index, Date x, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public void setDouble(int index, double x) throws SQLException {
	set(index, x);
	}

public void setFloat(int index, float x) throws SQLException {
	set(index, x);
	}

public void setInt(int index, int x) throws SQLException {
	set(index, x);
	}

public void setLong(int index, long x) throws SQLException {
	set(index, x);
	}

public void setNCharacterStream(int index, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setNCharacterStream(int index, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setNClob(int index, NClob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setNClob(int index, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setNClob(int index, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void setNString(int index, String x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setNull(int index, int sqlType) throws SQLException {
	set(index, null);
	}

public void setNull(int index, int sqlType, String typeName) throws SQLException {
	set(index, null);
	}

public void setObject(int index, Object x) throws SQLException {
	set(index, x);
	}

public void setObject(int index, Object x, int targetSqlType) throws SQLException {
	set(index, x);
	}

public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException {
	throw PolyException.exception(6);
	}

public void setRef(int index, Ref x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setRowId(int index, RowId x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setSQLXML(int index, SQLXML x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setShort(int index, short x) throws SQLException {
	set(index, x);
	}

public void setString(int index, String x) throws SQLException {
	set(index, x);
	}

public void setTime(int index, Time x) throws SQLException {
	set(index, x);
	}

public void setTime(int index, Time x, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public void setTimestamp(int index, Timestamp x) throws SQLException {
	set(index, x);
	}

public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public void setURL(int index, URL x) throws SQLException {
	throw PolyException.exception(6);
	}

public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

} /* PolyPreparedStatement */
