/*
 * Tests DatabaseMetaData through the driver: table, column and index listings with LIKE patterns
 * and type filters. It also unit-tests the LIKE matcher and filter parser behind them, and the
 * mapping of server column types to JDBC metadata values.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import org.junit.Test;

public class MetaDataTest extends StubTest {

/**
 * Joins the chosen columns of each row with ':' and the rows with spaces, then closes the result
 * set.
 */
static String rows(ResultSet r, int... columns) throws Exception {
	StringBuilder sb = new StringBuilder();
	while(r.next()) {
		for(int c : columns) sb.append(r.getString(c)).append(c == columns[columns.length - 1] ? " " : ":");
		}
	r.close();
	return sb.toString().trim();
	}

@Test
public void tablesColumnsAndIndexes() throws Exception {
	try(Connection c = connect()) {
		Statement s = c.createStatement();
		s.executeUpdate("create table T1 (ID integer primary key, NAME varchar(20) not null)");
		s.executeUpdate("create table T2 (ID integer, F float)");
		s.executeUpdate("create table T_X (ID integer)");
		s.executeUpdate("create view V as select ID from T1");
		s.executeUpdate("create index T1_NAME on T1 (NAME)");
		DatabaseMetaData m = c.getMetaData();
		assertEquals("T1:TABLE", rows(m.getTables(null, null, "T1", null), 3, 4));
		assertEquals("T1 T2 T_X", rows(m.getTables(null, null, "T%", null), 3));
		// ":TABLE" is stripped, so only the view keeps its type in the expected text.
		assertEquals("T1 T2 T_X V:VIEW", rows(m.getTables(null, null, null, null), 3, 4).replace(":TABLE", ""));
		assertEquals("V", rows(m.getTables(null, null, null, new String[]{"VIEW"}), 3));
		assertEquals("T1 T2 T_X", rows(m.getTables(null, null, null, new String[]{"TABLE"}), 3));
		// The backslash escapes the underscore, so only T_X matches; in the next call, T_ matches
		// names of exactly two characters.
		assertEquals("T_X", rows(m.getTables(null, null, "T\\_%", null), 3));
		assertEquals("T1 T2", rows(m.getTables(null, null, "T_", null), 3));
		// Columns 3, 4, 5, 6, 7, 11 and 18 are TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME,
		// COLUMN_SIZE, NULLABLE and IS_NULLABLE.
		assertEquals("T1:ID:4:integer:10:0:NO T1:NAME:12:varchar:20:0:NO",
			rows(m.getColumns(null, null, "T1", null), 3, 4, 5, 6, 7, 11, 18));
		assertEquals("T2:F:8:float:15:1:YES", rows(m.getColumns(null, null, "T2", "F"), 3, 4, 5, 6, 7, 11, 18));
		assertEquals("T1:ID T2:ID T_X:ID", rows(m.getColumns(null, null, "T%", "ID"), 3, 4));
		// Columns 3, 4, 6, 8 and 9 are TABLE_NAME, NON_UNIQUE, INDEX_NAME, ORDINAL_POSITION and
		// COLUMN_NAME. The primary key index has a generated suffix, so a regex is used.
		String index = rows(m.getIndexInfo(null, null, "T1", false, false), 3, 4, 6, 8, 9);
		assertTrue(index, index.matches("T1:false:PRIMARY_KEY_\\w+:1:ID T1:true:T1_NAME:1:NAME"));
		// With unique set to true, only the primary key index remains.
		assertTrue(rows(m.getIndexInfo(null, null, "T1", true, false), 6).matches("PRIMARY_KEY_\\w+"));
		assertEquals("05.01.0000", m.getDriverVersion());
		}
	}

@Test
public void likeAndFilterRules() throws Exception {
	assertTrue(MetaResultSet.like("abc", 0, "a%", 0, '\\'));
	assertTrue(MetaResultSet.like("abc", 0, "%c", 0, '\\'));
	assertTrue(MetaResultSet.like("a_c", 0, "a\\_c", 0, '\\'));
	assertFalse(MetaResultSet.like("abc", 0, "a\\_c", 0, '\\'));
	assertFalse(MetaResultSet.like("ab", 0, "a_c", 0, '\\'));
	assertFalse(MetaResultSet.like("abcd", 0, "a_c", 0, '\\'));
	// Each case gives a filter, the expected test value and the expected filterName. Null and
	// empty give 3, plain names give 2, and patterns give 1. An escape without a wildcard gives 2
	// with the backslash removed, while T\_% stays 1 unchanged.
	String[][] cases = {{null, "3", null}, {"", "3", ""}, {"T1", "2", "T1"}, {"T%", "1", "T%"}, {"T\\_X", "2", "T_X"}, {"T\\_%", "1", "T\\_%"}};
	MetaTables t = new MetaTables(new MetaStatement(new PolyConnection()), "", null, null, false);
	for(String[] c : cases) {
		t.parseFilter(c[0]);
		assertEquals(c[0], c[1], "" + t.test);
		assertEquals(c[2], t.filterName);
		}
	}

@Test
public void columnTypesMapToJdbc() throws Exception {
	MetaColumns c = new MetaColumns(new MetaStatement(new PolyConnection()), "", null, null, false);
	// Each row gives a column name, type name, length, a flag and a table. into(5, 6, 7, 9, 10)
	// reads DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS and NUM_PREC_RADIX. For example,
	// binary of length 16 is expected as size 128, and blob as OTHER with no type name.
	Object[][] cases = {
		{"binary", 16, Types.BINARY, "binary", 128, 0, 2},
		{"char", null, Types.VARCHAR, "varchar", 65536, 0, 10},
		{"datetime", null, Types.TIMESTAMP, "timestamp", 23, 3, 10},
		{"bool", null, Types.BIT, "bit", 1, 0, 2},
		{"blob", null, Types.OTHER, null, 0, 0, 0}};
	for(Object[] k : cases) {
		c.currRow = new PolyRow(1, new Object[]{"C", k[0], k[1], true, "T"});
		assertEquals(k[2], c.into(5));
		assertEquals(k[3], c.into(6));
		assertEquals(k[4], c.into(7));
		assertEquals(k[5], c.into(9));
		assertEquals(k[6], c.into(10));
		}
	}

}
