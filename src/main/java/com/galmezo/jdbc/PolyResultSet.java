/*
 * Holds a query's rows on the client and keeps them current from the server's delta blocks.
 * execute sends message 34 and feeds the reply to deltaData, which fills resultSet in server order
 * and serverRows by row id with the same PolyRow objects. The cursor methods move currPtr and
 * setRow picks currRow from it; the getters read currRow through into, which also records
 * intoValue for wasNull. The update methods collect PolyItems in updates, change queues them in
 * changes and joins the connection's transaction, putCommit writes the queue at commit and
 * closeTransaction empties it.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The rows of a query, kept in resultSet in server order and in serverRows by server row id; the
 * server's delta blocks insert, change and delete them. An updatable set sends its changes as a
 * transaction member (category 2).
 */
public class PolyResultSet implements ResultSet, TransactionQuery {

protected PolyStatement statement;
protected PolyConnection connect;
protected int fetchSize;
/**
 * Rows in server order; currPtr indexes into it.
 */
protected Vector resultSet = new Vector();
/**
 * Long server row id to the PolyRow also held in resultSet.
 */
protected Hashtable serverRows = new Hashtable();
/**
 * -1 is before the first row and resultSet.size() after the last; setRow clamps to that range.
 */
protected int currPtr = -1;
/**
 * null off the rows or once a delta deletes the current row; on the insert row it is a fresh
 * PolyRow with id 0.
 */
protected PolyRow currRow;
protected PolyDescr[] intoDescr;
/**
 * Value of the last into call, for wasNull; into clears it first, so a read that throws leaves it
 * null.
 */
protected Object intoValue;
protected long clientId;
/**
 * Server handle from the execute reply; 0 when not open, which makes close send nothing to the
 * server.
 */
protected long serverId;
/**
 * Parameters of the last execute, reused by resync.
 */
protected PolyItem[] parms;
/**
 * Pending values for the current or insert row, 0-based by column; null when nothing is pending.
 */
protected PolyItem[] updates;
protected boolean onInsertRow;
/**
 * Queued changes, each Object[]{Integer op, Long row id, PolyItem[] values}, in the order they
 * were made.
 */
protected Vector changes = new Vector();
protected long transClientId;
/**
 * transServerId 0 means there is no server transaction for endTransaction to end.
 */
protected long transServerId;

public PolyResultSet(PolyStatement statement, int fetchSize) {
	this.statement = statement;
	connect = statement.connect;
	this.fetchSize = fetchSize;
	// The column descriptions are taken from the statement once, here.
	intoDescr = statement.intoDescr;
	}

public boolean absolute(int row) throws SQLException {
	// JDBC rows are 1-based and currPtr is 0-based: absolute(1) gives 0, absolute(-1) with 5 rows
	// gives 4, absolute(0) gives -1, before the first row.
	return moveTo(row >= 0 ? row - 1 : resultSet.size() + row);
	}

public void afterLast() throws SQLException {
	moveTo(resultSet.size());
	}

public void beforeFirst() throws SQLException {
	moveTo(-1);
	}

public void cancelRowUpdates() throws SQLException {
	// Only the pending values are dropped; changes already queued by insertRow, updateRow or
	// deleteRow stay.
	updates = null;
	}

/**
 * Keeps a change (249 insert, 250 update, 251 delete) of the current or insert row; with autocommit
 * it is committed at once, else at the connection's commit.
 */
protected void change(int op) throws SQLException {
	synchronized(connect) {
	check();
	// Only CONCUR_UPDATABLE sets take changes, else code 34.
	if(statement.concurrency != CONCUR_UPDATABLE) throw PolyException.exception(34);
	// An insert needs the insert row, an update or delete a real current row off the insert row;
	// anything else gives code 5, No current row.
	if(currRow == null || onInsertRow != (op == 249)) throw PolyException.exception(5);
	// With nothing pending an update or delete sends no values and an insert sends every column.
	PolyItem[] values = updates != null ? updates : new PolyItem[op == 249 ? intoDescr.length : 0];
	// An insert fills its gaps with null items: with 3 columns and only column 2 set, items 0 and
	// 2 go as null char items.
	if(op == 249) for(int i = 0; i < values.length; i++) {
		if(values[i] == null) values[i] = new PolyItem(i, null);
		}
	// The insert row's id is 0; update and delete carry the server id of the row.
	changes.addElement(new Object[]{Integer.valueOf(op), Long.valueOf(currRow.rowId), values});
	// Cleared so the next row starts with nothing pending.
	updates = null;
	long timeend = statement.getTimeend();
	// Commits at once only when connect.startTransaction returns true and autoCommit is on;
	// otherwise the change stays queued for the connection's commit.
	if(connect.startTransaction(this, timeend) && connect.autoCommit) endTransaction(COMMIT, timeend, true);
	}
	}

protected void check() throws SQLException {
	// The set counts as open only while its statement reports it active; else code 3.
	if(!statement.isActive(this)) throw PolyException.exception(3, "ResultSet is closed");
	}

protected void checkScroll() throws SQLException {
	check();
	// next needs no scrolling, but every move through moveTo throws code 33 on a forward-only set.
	if(statement.type == TYPE_FORWARD_ONLY) throw PolyException.exception(33, "ResultSet is forward only");
	}

public void clearWarnings() throws SQLException {
	}

public void close() throws SQLException {
	synchronized(connect) {
	try {
		// serverId 0 means never opened or already closed, so no message goes to the server.
		if(serverId != 0) {
			connect.remove(this);
			// The set leaves the connection's list before message 36 goes out with its client and
			// server ids.
			connect.request(connect.reply, connect.newMessage(36, clientId, serverId), 37, 37, 22, statement.getTimeend(), false);
			}
	} finally {
		// In finally, so the client id is freed and the statement drops this set even when the
		// request fails; a second close then finds serverId 0.
		connect.deleteClientId(clientId);
		clientId = serverId = 0;
		statement.remove(this);
		}
	}
	}

public void closeTransaction(int reason, long count, long rows, long id) {
	// Queued changes are dropped whatever the reason, and the transaction ids are forgotten.
	changes.removeAllElements();
	transClientId = transServerId = 0;
	}

public void deleteRow() throws SQLException {
	change(251);
	}

/**
 * Reads a delta block (247, records, 248): 249 adds a row, 250 sets the columns it carries, 251
 * removes the row; 252 to 255 are read past.
 */
void deltaData(InMessage in, boolean delta) {
	// Anything but 247 first leaves the set unchanged, with that one descriptor read.
	if(in.getDescr() != 247) return;
	// The descriptor after 247 is read and not used.
	in.getDescr();
	// The loop stops at the first type outside 249 to 251, such as the closing 248.
	for(int op; (op = in.getType()) >= 249 && op <= 251; ) {
		// Two U32s, high word first, as Java evaluates left to right: 1 then 5 gives id
		// 4294967301.
		Long id = Long.valueOf(in.getU32() << 32 | in.getU32());
		PolyRow row = (PolyRow)serverRows.get(id);
		if(op == 249) {
			row = new PolyRow(id.longValue(), new Object[intoDescr.length]);
			resultSet.addElement(row);
			serverRows.put(id, row);
		} else if(op == 251 && row != null) {
			int i = resultSet.indexOf(row);
			resultSet.removeElementAt(i);
			serverRows.remove(id);
			// Keeps the cursor on the same row or the gap it leaves: with currPtr 3, deleting the
			// row at 1 gives 2, and deleting the row at 3 gives 2 with currRow null, so next lands
			// on the row that followed.
			if(i <= currPtr) currPtr--;
			if(row == currRow) currRow = null;
			}
		// Runs while descriptors are value types 0 to 8 or 252 and up; 252 and 253 carry one U32
		// that is skipped, 254 and 255 nothing.
		for(int t; (t = in.getDescr()) >= 0 && t <= 8 || t >= 252; ) {
			if(t == 252 || t == 253) in.getU32();
			else if(t <= 8) {
				Object v = in.getValue(t);
				// Values for a row not held are read and dropped, which keeps the reader in step.
				if(row != null) row.currData[in.getIndex()] = v;
				}
			}
		}
	}

public void endTransaction(int reason, long timeend, boolean wait) throws SQLException {
	// Nothing happens without a server transaction id.
	if(transServerId != 0) connect.endTransaction(transClientId, transServerId, this, reason, timeend, wait);
	}

/**
 * Opens the prepared statement's rows on the server (34/35) with these parameters.
 */
boolean execute(String sql, PolyItem[] using, long timeend) throws SQLException {
	connect.trace("execute " + sql);
	parms = using;
	clientId = connect.newClientId();
	// The message names this set's new client id and the statement's server id, then the type and
	// concurrency as U32s, then the parameters if any.
	OutMessage out = connect.newMessage(34, clientId, statement.serverId);
	out.putU32(statement.type);
	out.putU32(statement.concurrency);
	if(using != null) statement.usingSql(out, using);
	InMessage in;
	try {
		in = statement.request(out, 35, timeend);
	} catch(SQLException e) {
		// On failure the new client id is freed and cleared before the exception passes on.
		connect.deleteClientId(clientId);
		clientId = 0;
		throw e;
		}
	// The reply's header handle becomes serverId; the first rows arrive in the same reply.
	serverId = in.getHdrServerHandle();
	deltaData(in, false);
	// The set joins the connection's list only after the reply has been read.
	connect.add(this);
	// True when the first reply carried at least one row.
	return resultSet.size() > 0;
	}

public int findColumn(String name) throws SQLException {
	// Case-insensitive linear search; the first match wins when names repeat, e.g. "ID" finds
	// column "id".
	for(int i = 0; i < intoDescr.length; i++) {
		if(intoDescr[i].name.equalsIgnoreCase(name)) return i + 1;
		}
	throw PolyException.exception(29, "Column not found: " + name);
	}

public boolean first() throws SQLException {
	return moveTo(0);
	}

public BigDecimal getBigDecimal(int i) throws SQLException {
	Number n = number(i);
	// A null column gives null, not 0; the value goes through its text, so a Double 0.1 gives 0.1.
	return intoValue == null ? null : new BigDecimal(n.toString());
	}

public boolean getBoolean(int i) throws SQLException {
	Object v = into(i);
	// A Boolean is used as is and null gives false; any other value is true when its number is
	// non-zero, so "0.0" is false and "2" true.
	return v instanceof Boolean ? ((Boolean)v).booleanValue() : v != null && number(i).doubleValue() != 0;
	}

public byte getByte(int i) throws SQLException {
	return number(i).byteValue();
	}

public byte[] getBytes(int i) throws SQLException {
	Object v = into(i);
	// Other values are given as the bytes of their text in the platform's default charset.
	return v == null || v instanceof byte[] ? (byte[])v : v.toString().getBytes();
	}

public long getClientTransId() {
	return transClientId;
	}

public int getConcurrency() throws SQLException {
	return statement.concurrency;
	}

public Date getDate(int i) throws SQLException {
	Timestamp t = getTimestamp(i);
	// Read as a Timestamp and cut back to a Date with the same milliseconds.
	return t == null ? null : new Date(t.getTime());
	}

public double getDouble(int i) throws SQLException {
	return number(i).doubleValue();
	}

public int getFetchDirection() throws SQLException {
	return FETCH_FORWARD;
	}

public int getFetchSize() throws SQLException {
	return fetchSize;
	}

public float getFloat(int i) throws SQLException {
	return number(i).floatValue();
	}

public int getInt(int i) throws SQLException {
	return number(i).intValue();
	}

public long getLong(int i) throws SQLException {
	return number(i).longValue();
	}

public ResultSetMetaData getMetaData() throws SQLException {
	return new PolyResultSetMetaData(this);
	}

public Object getObject(int i) throws SQLException {
	Object v = into(i);
	// Date values are kept as long[]{high, low} and are handed back as a Timestamp; others come
	// back as stored.
	return v instanceof long[] ? getTimestamp(i) : v;
	}

public int getRow() throws SQLException {
	check();
	// 1-based, or 0 before the first row, after the last, on the insert row or after the current
	// row is deleted.
	return currRow != null ? currPtr + 1 : 0;
	}

public long getServerTransId() {
	return transServerId;
	}

public short getShort(int i) throws SQLException {
	return number(i).shortValue();
	}

public Statement getStatement() {
	return statement;
	}

public String getString(int i) throws SQLException {
	Object v = getObject(i);
	// byte[] is decoded in the default charset and dates print as Timestamp text.
	return v == null ? null : v instanceof byte[] ? new String((byte[])v) : v.toString();
	}

public Time getTime(int i) throws SQLException {
	Timestamp t = getTimestamp(i);
	return t == null ? null : new Time(t.getTime());
	}

public Timestamp getTimestamp(int i) throws SQLException {
	long[] t = (long[])into(i);
	// The words are joined again: {1, 5} gives 4294967301 ms.
	return t == null ? null : new Timestamp(t[0] << 32 | t[1]);
	}

public int getType() throws SQLException {
	return statement.type;
	}

public SQLWarning getWarnings() throws SQLException {
	return null;
	}

public void insertRow() throws SQLException {
	change(249);
	}

/**
 * The value of the current row's column index (1-based).
 */
protected Object into(int index) throws SQLException {
	// Cleared before any check, so a read that throws leaves wasNull true.
	intoValue = null;
	check();
	if(currRow == null) throw PolyException.exception(5);
	// Columns are 1 to intoDescr.length, else code 29.
	if(index < 1 || index > intoDescr.length) throw PolyException.exception(29);
	return intoValue = currRow.currData[index - 1];
	}

public boolean isAfterLast() throws SQLException {
	check();
	// An empty set never reports after-last or before-first, even after afterLast or beforeFirst.
	return currPtr >= resultSet.size() && resultSet.size() > 0;
	}

public boolean isBeforeFirst() throws SQLException {
	check();
	return currPtr < 0 && resultSet.size() > 0;
	}

public boolean isClosed() throws SQLException {
	return !statement.isActive(this);
	}

public boolean isFirst() throws SQLException {
	check();
	return currRow != null && currPtr == 0;
	}

public boolean isLast() throws SQLException {
	check();
	return currRow != null && currPtr == resultSet.size() - 1;
	}

public boolean isWrapperFor(Class iface) throws SQLException {
	return false;
	}

public boolean last() throws SQLException {
	return moveTo(resultSet.size() - 1);
	}

/**
 * Scrolls to the 0-based row ptr, held between before the first and after the last row.
 */
protected boolean moveTo(int ptr) throws SQLException {
	// Any ptr is taken; setRow clamps it, so moveTo(-5) gives -1 and moveTo(size + 3) gives size.
	synchronized(connect) {
	checkScroll();
	currPtr = ptr;
	return setRow();
	}
	}

public void moveToCurrentRow() throws SQLException {
	// The insert row never moved currPtr, so setRow brings back the row that was current; pending
	// values are not cleared here.
	onInsertRow = false;
	setRow();
	}

public void moveToInsertRow() throws SQLException {
	check();
	onInsertRow = true;
	updates = null;
	// A fresh all-null row with id 0; currPtr stays where it was.
	currRow = new PolyRow(0, new Object[intoDescr.length]);
	}

public boolean next() throws SQLException {
	synchronized(connect) {
	check();
	// Past the end currPtr stays at size, so repeated next calls keep returning false.
	currPtr++;
	return setRow();
	}
	}

protected Number number(int i) throws SQLException {
	Object v = into(i);
	if(v instanceof Number) return (Number)v;
	// A Boolean counts as 1 or 0 and null as 0.
	if(v instanceof Boolean) return Integer.valueOf(((Boolean)v).booleanValue() ? 1 : 0);
	// Other values are trimmed and read as a BigDecimal: " 12 " gives 12.
	return v == null ? Integer.valueOf(0) : new BigDecimal(v.toString().trim());
	}

public boolean previous() throws SQLException {
	// Goes through moveTo, so a forward-only set throws code 33.
	return moveTo(currPtr - 1);
	}

public void putCommit(OutMessage out) {
	// With nothing queued this set adds nothing to the commit.
	if(changes.isEmpty()) return;
	// A sub-header of category 2 with this set's client and server ids, then one 247 ... 248 block
	// holding the changes in queue order.
	out.putSubHdr(2, clientId, serverId, 4);
	out.putDescr(247, 0);
	for(int i = 0; i < changes.size(); i++) {
		Object[] change = (Object[])changes.elementAt(i);
		long id = ((Long)change[1]).longValue();
		out.putDescr(((Integer)change[0]).intValue(), 0, 0, 12);
		// The row id goes high word first, the order deltaData reads it.
		out.putU32(id >>> 32);
		out.putU32(id);
		PolyItem[] values = (PolyItem[])change[2];
		for(int j = 0; j < values.length; j++) {
			// null entries, columns an update never set, are left out; an insert has none after
			// change fills them.
			if(values[j] != null) out.putValue(values[j].value, values[j].type, values[j].len, values[j].index);
			}
		}
	out.putDescr(248, 0);
	}

public void putServerId(OutMessage out) {
	out.putU32(serverId);
	}

public void refreshRow() throws SQLException {
	check();
	// Asks the connection to refresh rather than fetching this row alone.
	connect.refresh();
	}

public boolean relative(int rows) throws SQLException {
	// relative(0) stays put; relative(-2) from 3 gives 1.
	return moveTo(currPtr + rows);
	}

/**
 * After failover: opens again on the new server under a new server id, keeping its rows.
 */
void resync(long timeend) throws SQLException {
	// The current rows are set aside so execute fills empty lists with the new server's first
	// reply; finally puts the old rows back whether execute succeeds or throws, so rows in that
	// reply are dropped and the cursor keeps its place.
	Vector rows = resultSet;
	Hashtable ids = serverRows;
	connect.remove(this);
	connect.deleteClientId(clientId);
	resultSet = new Vector();
	serverRows = new Hashtable();
	try {
		execute(null, parms, timeend);
	} finally {
		resultSet = rows;
		serverRows = ids;
		}
	}

public boolean rowDeleted() throws SQLException {
	return false;
	}

public boolean rowInserted() throws SQLException {
	return false;
	}

public boolean rowUpdated() throws SQLException {
	return false;
	}

public void setFetchSize(int rows) throws SQLException {
	fetchSize = rows;
	}

protected boolean setRow() {
	// Clamps currPtr to -1 through size: with 3 rows, 7 becomes 3, currRow is null and the result
	// is false.
	currPtr = Math.max(-1, Math.min(currPtr, resultSet.size()));
	currRow = currPtr >= 0 && currPtr < resultSet.size() ? (PolyRow)resultSet.elementAt(currPtr) : null;
	return currRow != null;
	}

public void setTransactionIds(long clientId, long serverId) {
	transClientId = clientId;
	transServerId = serverId;
	}

public void startTransaction() {
	}

public Object unwrap(Class iface) throws SQLException {
	// Always code 6.
	throw PolyException.exception(6);
	}

protected void update(int i, Object value) throws SQLException {
	check();
	// Works on the current row or the insert row; without either, code 5.
	if(currRow == null) throw PolyException.exception(5);
	if(i < 1 || i > intoDescr.length) throw PolyException.exception(29);
	// Made on first use, one slot per column; column i goes to slot i - 1.
	if(updates == null) updates = new PolyItem[intoDescr.length];
	// The value's Java class picks the wire type, as in the prepared statement's setters.
	updates[i - 1] = new PolyItem(i - 1, value);
	}

public void updateRow() throws SQLException {
	change(250);
	}

public boolean wasNull() throws SQLException {
	// Only the last into call counts, including one that threw.
	return intoValue == null;
	}

public Array getArray(String name) throws SQLException {
	// The array, stream, LOB, ref, row id, XML, URL, N-string, holdability and Calendar accessors
	// throw code 6.
	throw PolyException.exception(6);
	}

public Array getArray(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public InputStream getAsciiStream(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public InputStream getAsciiStream(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public BigDecimal getBigDecimal(String name) throws SQLException {
	// Name forms resolve through findColumn, so an unknown name throws code 29 before any value is
	// read.
	return getBigDecimal(findColumn(name));
	}

public BigDecimal getBigDecimal(String name, int scale) throws SQLException {
	throw PolyException.exception(6);
	}

public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
	throw PolyException.exception(6);
	}

public InputStream getBinaryStream(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public InputStream getBinaryStream(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public Blob getBlob(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public Blob getBlob(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public boolean getBoolean(String name) throws SQLException {
	return getBoolean(findColumn(name));
	}

public byte getByte(String name) throws SQLException {
	return getByte(findColumn(name));
	}

public byte[] getBytes(String name) throws SQLException {
	return getBytes(findColumn(name));
	}

public Reader getCharacterStream(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public Reader getCharacterStream(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public Clob getClob(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public Clob getClob(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public String getCursorName() throws SQLException {
	throw PolyException.exception(6);
	}

public Date getDate(String name) throws SQLException {
	return getDate(findColumn(name));
	}

public Date getDate(String name, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public Date getDate(int i, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public double getDouble(String name) throws SQLException {
	return getDouble(findColumn(name));
	}

public float getFloat(String name) throws SQLException {
	return getFloat(findColumn(name));
	}

public int getHoldability() throws SQLException {
	throw PolyException.exception(6);
	}

public int getInt(String name) throws SQLException {
	return getInt(findColumn(name));
	}

public long getLong(String name) throws SQLException {
	return getLong(findColumn(name));
	}

public Reader getNCharacterStream(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public Reader getNCharacterStream(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public NClob getNClob(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public NClob getNClob(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public String getNString(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public String getNString(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public Object getObject(String name) throws SQLException {
	return getObject(findColumn(name));
	}

public Object getObject(String name, Class type) throws SQLException {
	throw PolyException.exception(6);
	}

public Object getObject(String name, Map map) throws SQLException {
	throw PolyException.exception(6);
	}

public Object getObject(int i, Class type) throws SQLException {
	throw PolyException.exception(6);
	}

public Object getObject(int i, Map map) throws SQLException {
	throw PolyException.exception(6);
	}

public Ref getRef(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public Ref getRef(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public RowId getRowId(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public RowId getRowId(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public SQLXML getSQLXML(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public SQLXML getSQLXML(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public short getShort(String name) throws SQLException {
	return getShort(findColumn(name));
	}

public String getString(String name) throws SQLException {
	return getString(findColumn(name));
	}

public Time getTime(String name) throws SQLException {
	return getTime(findColumn(name));
	}

public Time getTime(String name, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public Time getTime(int i, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public Timestamp getTimestamp(String name) throws SQLException {
	return getTimestamp(findColumn(name));
	}

public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public Timestamp getTimestamp(int i, Calendar cal) throws SQLException {
	throw PolyException.exception(6);
	}

public URL getURL(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public URL getURL(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public InputStream getUnicodeStream(String name) throws SQLException {
	throw PolyException.exception(6);
	}

public InputStream getUnicodeStream(int i) throws SQLException {
	throw PolyException.exception(6);
	}

public void setFetchDirection(int direction) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateArray(String name, Array x) throws SQLException {
	// The array, stream, LOB, ref, row id, XML, N-string and scale update forms throw code 6.
	throw PolyException.exception(6);
	}

public void updateArray(int i, Array x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateAsciiStream(String name, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateAsciiStream(String name, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateAsciiStream(String name, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateAsciiStream(int i, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateAsciiStream(int i, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateAsciiStream(int i, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBigDecimal(String name, BigDecimal x) throws SQLException {
	// Name forms resolve through findColumn first, so an unknown name throws code 29 and nothing
	// is kept.
	update(findColumn(name), x);
	}

public void updateBigDecimal(int i, BigDecimal x) throws SQLException {
	update(i, x);
	}

public void updateBinaryStream(String name, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBinaryStream(String name, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBinaryStream(String name, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBinaryStream(int i, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBinaryStream(int i, InputStream x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBinaryStream(int i, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBlob(String name, Blob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBlob(String name, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBlob(String name, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBlob(int i, Blob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBlob(int i, InputStream x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBlob(int i, InputStream x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateBoolean(String name, boolean x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateBoolean(int i, boolean x) throws SQLException {
	update(i, x);
	}

public void updateByte(String name, byte x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateByte(int i, byte x) throws SQLException {
	update(i, x);
	}

public void updateBytes(String name, byte[] x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateBytes(int i, byte[] x) throws SQLException {
	update(i, x);
	}

public void updateCharacterStream(String name, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateCharacterStream(String name, Reader x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateCharacterStream(String name, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateCharacterStream(int i, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateCharacterStream(int i, Reader x, int length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateCharacterStream(int i, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateClob(String name, Clob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateClob(String name, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateClob(String name, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateClob(int i, Clob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateClob(int i, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateClob(int i, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateDate(String name, Date x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateDate(int i, Date x) throws SQLException {
	update(i, x);
	}

public void updateDouble(String name, double x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateDouble(int i, double x) throws SQLException {
	update(i, x);
	}

public void updateFloat(String name, float x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateFloat(int i, float x) throws SQLException {
	update(i, x);
	}

public void updateInt(String name, int x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateInt(int i, int x) throws SQLException {
	update(i, x);
	}

public void updateLong(String name, long x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateLong(int i, long x) throws SQLException {
	// A long boxes to Long, which goes as char text, type 2.
	update(i, x);
	}

public void updateNCharacterStream(String name, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNCharacterStream(String name, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNCharacterStream(int i, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNCharacterStream(int i, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNClob(String name, NClob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNClob(String name, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNClob(String name, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNClob(int i, NClob x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNClob(int i, Reader x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNClob(int i, Reader x, long length) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNString(String name, String x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNString(int i, String x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateNull(String name) throws SQLException {
	// The column's slot becomes a null char item, which the commit sends as a value, not skipped.
	update(findColumn(name), null);
	}

public void updateNull(int i) throws SQLException {
	update(i, null);
	}

public void updateObject(String name, Object x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateObject(String name, Object x, int scale) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateObject(int i, Object x) throws SQLException {
	update(i, x);
	}

public void updateObject(int i, Object x, int scale) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateRef(String name, Ref x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateRef(int i, Ref x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateRowId(String name, RowId x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateRowId(int i, RowId x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateSQLXML(String name, SQLXML x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateSQLXML(int i, SQLXML x) throws SQLException {
	throw PolyException.exception(6);
	}

public void updateShort(String name, short x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateShort(int i, short x) throws SQLException {
	update(i, x);
	}

public void updateString(String name, String x) throws SQLException {
	// A String goes as char, type 2.
	update(findColumn(name), x);
	}

public void updateString(int i, String x) throws SQLException {
	update(i, x);
	}

public void updateTime(String name, Time x) throws SQLException {
	update(findColumn(name), x);
	}

public void updateTime(int i, Time x) throws SQLException {
	update(i, x);
	}

public void updateTimestamp(String name, Timestamp x) throws SQLException {
	// A Timestamp goes as type 8 in milliseconds, split into high and low words.
	update(findColumn(name), x);
	}

public void updateTimestamp(int i, Timestamp x) throws SQLException {
	update(i, x);
	}

} /* PolyResultSet */
