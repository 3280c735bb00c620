/*
 * Exercises result sets that write back to or follow the table. An updatable set changes rows that
 * a second connection sees at once, or only after commit. A scroll-sensitive set picks up other
 * connections' commits, a read-only connection refuses updatable statements, and a hand-built
 * delta block is applied to a PolyResultSet.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import org.junit.Test;

public class UpdatableTest extends StubTest {

static String rows(ResultSet r) throws SQLException {
	StringBuilder sb = new StringBuilder();
	// Rewinds first so a set can be reread after moving; each row becomes its two columns joined,
	// such as 2 and "B" giving "2B".
	for(r.beforeFirst(); r.next(); ) sb.append(r.getString(1)).append(r.getString(2)).append(' ');
	return sb.toString().trim();
	}

static ResultSet open(Connection c, int type, String sql) throws SQLException {
	return c.createStatement(type, ResultSet.CONCUR_UPDATABLE).executeQuery(sql);
	}

@Test
public void updatableSetChangesTheTable() throws Exception {
	try(Connection a = connect(); Connection b = connect()) {
		Statement s = a.createStatement();
		s.executeUpdate("create table u (id integer primary key, name varchar(9))");
		s.executeUpdate("insert into u values (1, 'a'), (2, 'b'), (3, 'c')");
		ResultSet r = open(a, ResultSet.TYPE_SCROLL_INSENSITIVE, "select id, name from u order by id");
		r.absolute(2);
		r.updateString("NAME", "B");
		r.updateRow();
		assertEquals("2B", r.getString(1) + r.getString(2));
		r.moveToInsertRow();
		r.updateInt(1, 4);
		r.updateString(2, "d");
		r.insertRow();
		r.moveToCurrentRow();
		r.absolute(1);
		r.deleteRow();
		// Row 2 was renamed, row 4 added and row 1 deleted; b then reads the same rows, so each
		// change reached the table under auto-commit.
		assertEquals("2B 3c 4d", rows(r));
		ResultSet other = b.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select * from u order by id");
		assertEquals("2B 3c 4d", rows(other));
		r = open(a, ResultSet.TYPE_FORWARD_ONLY, "select id, name from u order by id");
		int visits = 0;
		// A forward-only updatable set; each row gets the visit counter appended, 0 to 2 for ids
		// 2, 3 and 4.
		while(r.next()) {
			r.updateString(2, r.getString(2) + visits++);
			r.updateRow();
			}
		assertEquals(3, visits);
		assertEquals("2B0 3c1 4d2", rows(b.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select * from u order by id")));
		a.setAutoCommit(false);
		r = open(a, ResultSet.TYPE_SCROLL_INSENSITIVE, "select id, name from u order by id");
		r.first();
		r.updateString(2, "x");
		r.updateRow();
		// With auto-commit off, the update waits for commit, so b still reads the old name of the
		// first row.
		assertEquals("2B0 3c1 4d2", rows(other = b.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select * from u order by id")));
		a.commit();
		assertEquals("2x 3c1 4d2", rows(b.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select * from u order by id")));
		}
	}

static void await(String expect, ResultSet r) throws Exception {
	// Pushed changes arrive asynchronously, so this polls up to 50 times at 100 ms, about five
	// seconds, before asserting.
	for(int i = 0; i < 50 && !expect.equals(rows(r)); i++) Thread.sleep(100);
	assertEquals(expect, rows(r));
	}

@Test
public void liveSetFollowsOtherConnections() throws Exception {
	try(Connection a = connect(); Connection b = connect()) {
		b.createStatement().executeUpdate("create table l (id integer, name varchar(9))");
		b.createStatement().executeUpdate("insert into l values (1, 'a'), (2, 'b')");
		// A scroll-sensitive set stays registered on the server, which reruns it after another
		// session commits and sends what changed.
		ResultSet live = a.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select * from l order by id");
		b.createStatement().executeUpdate("insert into l values (3, 'c')");
		await("1a 2b 3c", live);
		b.createStatement().executeUpdate("delete from l where id = 1");
		await("2b 3c", live);
		}
	}

@Test
public void readOnlyConnectionRefusesUpdatableSets() throws Exception {
	try(Connection a = connect()) {
		a.setReadOnly(true);
		a.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		fail();
	} catch(SQLException e) {
		assertEquals(41, e.getErrorCode());
		}
	}

@Test
public void deltaRecordsInsertUpdateAndDelete() {
	PolyStatement s = new PolyStatement(new PolyConnection(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	s.intoDescr = new PolyDescr[]{new PolyDescr(1, 0, 0, 0, "ID"), new PolyDescr(2, 2, 1, 9, "NAME")};
	PolyResultSet r = new PolyResultSet(s, 0);
	// Type 35, the answer to an open: block start 247, an insert record 249 at position i with id
	// i and "r" + i in columns 0 and 1, then block end 248.
	OutMessage out = new OutMessage(() -> new BytesOutPacket(40, true, 1), 35, 0, 0);
	out.putDescr(247, 0);
	for(int i = 1; i <= 3; i++) {
		out.putDescr(249, 0, 0, 12);
		out.putU32(0);
		out.putU32(i);
		out.putValue(i, 1, 0, 0);
		out.putValue("r" + i, 2, 0, 1);
		}
	out.putDescr(248, 0);
	r.deltaData(MessageTest.roundTrip(out, true), false);
	r.currPtr = 2;
	// Type 7: row 2 gets "new" in column 1 only, row 1 is deleted, and row 4 is inserted with id 4
	// and a null name.
	out = new OutMessage(() -> new BytesOutPacket(40, true, 1), 7, 0, 0);
	out.putDescr(247, 0);
	out.putDescr(250, 0, 0, 12);
	out.putU32(0);
	out.putU32(2);
	out.putValue("new", 2, 0, 1);
	out.putDescr(251, 0, 0, 12);
	out.putU32(0);
	out.putU32(1);
	out.putDescr(249, 0, 0, 12);
	out.putU32(0);
	out.putU32(4);
	out.putValue(4, 1, 0, 0);
	out.putNull(2, 0, 1);
	out.putDescr(248, 0);
	r.deltaData(MessageTest.roundTrip(out, true), true);
	Vector rows = r.resultSet;
	assertEquals(3, rows.size());
	assertArrayEquals(new Object[]{2, "new"}, ((PolyRow)rows.get(0)).currData);
	assertArrayEquals(new Object[]{4, null}, ((PolyRow)rows.get(2)).currData);
	// Deleting row 1, before the current row 2, moves the pointer back to 1, and nothing stays
	// stored under 1.
	assertEquals(1, r.currPtr);
	assertNull(r.serverRows.get(1L));
	}

}
