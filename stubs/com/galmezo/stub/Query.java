// A stand-in for the database server, which can't be had: an open query, the rows it last gave,
// and the delta blocks that carry them. Rows are kept in wire form (Integer, String, Double,
// Boolean, byte[], long[]{hi, lo} of epoch millis).
package com.galmezo.stub;

import com.galmezo.jdbc.InMessage;
import com.galmezo.jdbc.OutMessage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

class Query {

final PreparedStatement ps;
final Object[] params;
final long client, id;
final int[] types;
/** The base table (quoted) and, for each selected column of it, the quoted name; else null. */
String table;
final String[] cols;
List<Object[]> rows = new ArrayList<>();

Query(PreparedStatement ps, Object[] params, long client, long id) throws SQLException {
	this.ps = ps;
	this.params = params;
	this.client = client;
	this.id = id;
	ResultSetMetaData md = ps.getMetaData();
	if(md == null) throw new SQLException("Not a query");
	types = new int[md.getColumnCount()];
	cols = new String[types.length];
	for(int i = 0; i < types.length; i++) {
		types[i] = code(md.getColumnType(i + 1));
		if(md.getTableName(i + 1).isEmpty()) continue;
		String t = quote(md.getSchemaName(i + 1)) + "." + quote(md.getTableName(i + 1));
		if(table == null) table = t;
		if(t.equals(table)) cols[i] = quote(md.getColumnName(i + 1));
		}
	}

/**
 * The wire type of a java.sql.Types code.
 */
static int code(int sqlType) {
	switch(sqlType) {
	case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
		return 1;
	case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
		return 3;
	case Types.BOOLEAN: case Types.BIT:
		return 6;
	case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
		return 7;
	case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
	case Types.TIME_WITH_TIMEZONE: case Types.TIMESTAMP_WITH_TIMEZONE:
		return 8;
		}
	return 2;
	}

static String quote(String name) {
	return '"' + name.replace("\"", "\"\"") + '"';
	}

/**
 * A wire value as H2 takes it: long[] becomes a Timestamp.
 */
static Object sql(Object v) {
	return v instanceof long[] ? new Timestamp(((long[])v)[0] << 32 | ((long[])v)[1]) : v;
	}

/**
 * The value after the descriptor just read, as H2 takes it.
 */
static Object value(InMessage in) {
	return sql(in.getValue(in.getType()));
	}

static void bind(PreparedStatement p, Object[] values) throws SQLException {
	for(int i = 0; i < values.length; i++) p.setObject(i + 1, sql(values[i]));
	}

static Object get(ResultSet rs, int c, int type) throws SQLException {
	Object v;
	switch(type) {
	case 1:
		v = (int)rs.getLong(c);
		break;
	case 3:
		v = rs.getDouble(c);
		break;
	case 6:
		v = rs.getBoolean(c);
		break;
	case 7:
		v = rs.getBytes(c);
		break;
	case 8:
		Timestamp t = rs.getTimestamp(c);
		v = t == null ? null : new long[]{t.getTime() >>> 32, t.getTime() & 0xffffffffL};
		break;
	default:
		v = rs.getString(c);
		}
	return rs.wasNull() ? null : v;
	}

List<Object[]> run() throws SQLException {
	bind(ps, params);
	List<Object[]> now = new ArrayList<>();
	try(ResultSet rs = ps.executeQuery()) {
		while(rs.next()) {
			Object[] row = new Object[types.length];
			for(int i = 0; i < row.length; i++) row[i] = get(rs, i + 1, types[i]);
			now.add(row);
			}
		}
	return now;
	}

/**
 * Writes the change from the last rows to now as a delta block (rows by 1-based position) and
 * keeps now as the last rows. With sub, a sub-header goes first, and nothing is written when
 * nothing changed; returns whether anything was written.
 */
boolean delta(OutMessage out, List<Object[]> now, boolean sub) {
	if(sub && Arrays.deepEquals(rows.toArray(), now.toArray())) return false;
	if(sub) out.putSubHdr(0, client, id, 0);
	out.putDescr(247, 0);
	for(int r = 0; r < now.size(); r++) {
		Object[] o = r < rows.size() ? rows.get(r) : null, n = now.get(r);
		if(o != null && Arrays.deepEquals(o, n)) continue;
		out.putDescr(o == null ? 249 : 250, 0);
		out.putU32(0);
		out.putU32(r + 1);
		for(int i = 0; i < n.length; i++)
			if(o == null || !Objects.deepEquals(o[i], n[i])) out.putValue(n[i], types[i], 0, i);
		}
	for(int r = now.size(); r < rows.size(); r++) {
		out.putDescr(251, 0);
		out.putU32(0);
		out.putU32(r + 1);
		}
	out.putDescr(248, 0);
	rows = now;
	return true;
	}

/**
 * Applies one record of a category-2 commit to the base table: 249 insert, 250 update or 251
 * delete of the row at that position of the last rows; set marks the values sent.
 */
void apply(Connection conn, int rec, long row, Object[] v, boolean[] set) throws SQLException {
	if(table == null) throw new SQLException("Result set is not updatable");
	if(rec != 249 && (row < 1 || row > rows.size())) throw new SQLException("No row " + row);
	Object[] last = rec == 249 ? null : rows.get((int)row - 1);
	StringJoiner names = new StringJoiner(", "), marks = new StringJoiner(", "), sets = new StringJoiner(", ");
	StringJoiner where = new StringJoiner(" and ", " where ", " fetch first row only");
	List<Object> args = new ArrayList<>(), keys = new ArrayList<>();
	for(int i = 0; i < cols.length; i++) {
		if(cols[i] == null) continue;
		if(set[i]) {
			names.add(cols[i]);
			marks.add("?");
			sets.add(cols[i] + " = ?");
			args.add(v[i]);
			}
		if(last != null) {
			where.add(cols[i] + " is not distinct from ?");
			keys.add(last[i]);
			}
		}
	String sql = rec == 249 ? "insert into " + table + " (" + names + ") values (" + marks + ")"
		: rec == 250 ? "update " + table + " set " + sets + where
		: "delete from " + table + where;
	if(rec == 251) args.clear();
	args.addAll(keys);
	try(PreparedStatement p = conn.prepareStatement(sql)) {
		bind(p, args.toArray());
		p.executeUpdate();
		}
	}

} /* Query */
