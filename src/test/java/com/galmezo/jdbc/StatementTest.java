/*
 * Runs statements through the driver against the test server: plain updates and queries, update
 * counts, result set states and error codes, escape translation, scrollable navigation, and
 * prepared statements over every column type. It also unit-tests the SQL escape parser.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.Test;

public class StatementTest extends StubTest {

/**
 * Moves the result set one row forward or back and returns the SQLException error code, or 0 if
 * the move succeeds.
 */
static int code(ResultSet r, boolean previous) {
	try {
		if(previous) r.previous();
		else r.next();
	} catch(SQLException e) {
		return e.getErrorCode();
		}
	return 0;
	}

@Test
public void statementUpdatesAndQueries() throws Exception {
	try(Connection c = connect()) {
		Statement s = c.createStatement();
		s.executeUpdate("create table t (id integer primary key, name varchar(20), d date)");
		assertEquals(1, s.executeUpdate("insert into t values (1, 'ann', date '2019-05-01')"));
		assertEquals(1, s.executeUpdate("insert into t values (2, 'bob', date '2021-05-01')"));
		assertEquals(1, s.executeUpdate("insert into t values (3, 'cid', date '2022-05-01')"));
		assertEquals(3, s.executeUpdate("update t set name = name || '!'"));
		assertTrue(s.execute("select name from t order by id"));
		ResultSet r = s.getResultSet();
		// A query leaves no update count, so -1 is expected.
		assertEquals(-1, s.getUpdateCount());
		assertTrue(r.next());
		assertEquals("ann!", r.getString("NAME"));
		assertFalse(s.execute("delete from t where id = 0"));
		assertEquals(0, s.getUpdateCount());
		// Running another statement on s leaves the earlier result set r unusable, giving the same
		// code 3 that a closed set gives below.
		assertEquals(3, code(r, false));
		// nativeSQL rewrites the function and date escapes, so only rows after 2020 match, and bob
		// comes first.
		String sql = c.nativeSQL("select {fn ucase(name)} from t where d > {d '2020-01-01'} order by id");
		r = s.executeQuery(sql);
		assertTrue(r.next());
		assertEquals("BOB!", r.getString(1));
		// previous on the forward-only result set fails with code 33.
		assertEquals(33, code(r, true));
		r.close();
		assertEquals(3, code(r, false));
		try {
			s.executeQuery("selec name from t");
			fail();
		} catch(SQLException e) {
			// The server's syntax error text reaches the caller in the exception message.
			assertTrue(e.getMessage(), e.getMessage().contains("Syntax error"));
			}
		// Scrolling: last is row 3; absolute(1) then previous moves before the first row;
		// absolute(-1) returns to the last row, and relative(-1) steps back to row 2.
		r = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select id from t order by id");
		assertTrue(r.last());
		assertEquals(3, r.getRow());
		assertTrue(r.previous());
		assertEquals(2, r.getInt(1));
		assertTrue(r.absolute(1));
		assertFalse(r.previous());
		assertTrue(r.isBeforeFirst());
		assertTrue(r.absolute(-1));
		assertTrue(r.relative(-1));
		assertEquals(2, r.getInt(1));
		}
	}

@Test
public void preparedStatementRoundTripsEveryType() throws Exception {
	try(Connection c = connect()) {
		c.createStatement().executeUpdate("create table v (i integer, s varchar(9), f float, b boolean, d timestamp, x varbinary(9))");
		PreparedStatement p = c.prepareStatement("insert into v values (?, ?, ?, ?, ?, ?)");
		Timestamp ts = new Timestamp(1600000000123L);
		p.setInt(1, 7);
		p.setString(2, "caf\u00e9");
		p.setDouble(3, 2.25);
		p.setBoolean(4, true);
		p.setTimestamp(5, ts);
		p.setBytes(6, new byte[]{1, 2, 3});
		assertEquals(1, p.executeUpdate());
		// After clearParameters, only i is set; the second row is expected to read back NULL in
		// the other columns.
		p.clearParameters();
		p.setInt(1, 8);
		assertEquals(1, p.executeUpdate());
		ResultSet r = c.createStatement().executeQuery("select * from v order by i");
		ResultSetMetaData m = r.getMetaData();
		// The test expects float as DOUBLE, boolean as BIT and varbinary as BINARY.
		int[] types = {Types.INTEGER, Types.VARCHAR, Types.DOUBLE, Types.BIT, Types.TIMESTAMP, Types.BINARY};
		for(int i = 0; i < types.length; i++) assertEquals(types[i], m.getColumnType(i + 1));
		assertEquals("S", m.getColumnName(2));
		assertTrue(r.next());
		assertEquals(7, r.getInt("I"));
		assertEquals("caf\u00e9", r.getString(2));
		assertEquals(2.25, r.getDouble("F"), 0);
		assertTrue(r.getBoolean(4));
		assertEquals(ts, r.getTimestamp("D"));
		assertArrayEquals(new byte[]{1, 2, 3}, r.getBytes(6));
		assertTrue(r.next());
		assertNull(r.getString(2));
		assertTrue(r.wasNull());
		// getDouble on NULL returns 0, and wasNull confirms it.
		assertEquals(0, r.getDouble(3), 0);
		assertTrue(r.wasNull());
		PreparedStatement q = c.prepareStatement("select s from v where i = ?");
		q.setInt(1, 7);
		r = q.executeQuery();
		assertTrue(r.next());
		assertEquals("caf\u00e9", r.getString(1));
		// Binding a new value reuses the prepared query; i = 9 matches no row.
		q.setInt(1, 9);
		assertFalse(q.executeQuery().next());
		}
	}

/**
 * parseSql writes the translated SQL into buf and returns how many ? placeholders it counted; the
 * helper asserts that count.
 */
static String parse(String sql, boolean escapes, int count) {
	StringBuffer buf = new StringBuffer();
	assertEquals(count, PolyStatement.parseSql(buf, sql, escapes));
	return buf.toString();
	}

@Test
public void parseSqlTranslatesEscapesOutsideQuotes() {
	// Each escape brace is dropped, leaving a space where it opened. For example, {fn ucase(a)}
	// becomes " ucase(a)" and {d '...'} becomes DATE '...'; the SQL holds no placeholders.
	assertEquals("select  ucase(a) from t where d = DATE '2020-01-01' and t = TIME '10:00:00' and s = TIMESTAMP '2020-01-01 10:00:00'",
		parse("select {fn ucase(a)} from t where d = {d '2020-01-01'} and t = {t '10:00:00'} and s = {ts '2020-01-01 10:00:00'}", true, 0));
	// Nested oj and fn escapes are both translated, and the one ? outside quotes is counted.
	assertEquals("select * from  a left join b on  abs(x) = ?", parse("select * from {oj a left join b on {fn abs(x)} = ?}", true, 1));
	// Text inside single or double quotes, with its braces and ?, is copied untouched; {escape}
	// becomes ESCAPE.
	assertEquals("select '{fn x}?', \"a?\" from t where a = ? and b like 'x\\_%' ESCAPE '\\'",
		parse("select '{fn x}?', \"a?\" from t where a = ? and b like 'x\\_%' {escape '\\'}", true, 1));
	// With escapes off, braces stay as written, but placeholders are still counted.
	assertEquals("select {fn x} from t where a = ? and b = ?", parse("select {fn x} from t where a = ? and b = ?", false, 2));
	// A call escape is left as written, and its placeholder is counted.
	assertEquals("{call p(?)}", parse("{call p(?)}", true, 1));
	}

}
