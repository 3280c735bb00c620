/*
 * Checks commit behaviour against the stub server. Two connections show when one connection's
 * changes become visible to the other. A failed commit is shown to undo its whole batch, and
 * TransactionVector is shown to hand counts back only when it holds a single update.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.Test;

public class TransactionTest extends StubTest {

static int count(Connection c, String table) throws SQLException {
	ResultSet r = c.createStatement().executeQuery("select count(*) from " + table);
	r.next();
	return r.getInt(1);
	}

@Test
public void commitShowsTheRowsAndRollbackDropsThem() throws Exception {
	try(Connection a = connect(); Connection b = connect()) {
		a.createStatement().executeUpdate("create table tx (id integer primary key)");
		a.setAutoCommit(false);
		a.createStatement().executeUpdate("insert into tx values (1)");
		PreparedStatement p = a.prepareStatement("insert into tx values (?)");
		p.setInt(1, 2);
		p.executeUpdate();
		p.setInt(1, 3);
		p.executeUpdate();
		// With auto-commit off, the inserts are held until commit, so the second connection still
		// counts none of them.
		assertEquals(0, count(b, "tx"));
		a.commit();
		assertEquals(3, count(b, "tx"));
		a.createStatement().executeUpdate("insert into tx values (4)");
		a.rollback();
		assertEquals(3, count(b, "tx"));
		a.createStatement().executeUpdate("insert into tx values (5)");
		a.setAutoCommit(true);
		// Turning auto-commit back on commits the pending row 5, giving 3 + 1 = 4.
		assertEquals(4, count(b, "tx"));
		}
	}

@Test
public void failedCommitLeavesNothing() throws Exception {
	try(Connection a = connect()) {
		a.createStatement().executeUpdate("create table ty (id integer primary key)");
		a.createStatement().executeUpdate("insert into ty values (1)");
		a.setAutoCommit(false);
		a.createStatement().executeUpdate("insert into ty values (2)");
		// Key 1 is duplicated, but the error only comes at commit. The stub applies every queued
		// insert in one H2 transaction and rolls all of them back on failure, so row 2 is lost
		// too.
		a.createStatement().executeUpdate("insert into ty values (1)");
		try {
			a.commit();
			fail();
		} catch(SQLException e) {
			assertEquals(22, e.getErrorCode());
			}
		assertEquals(1, count(a, "ty"));
		}
	}

@Test
public void vectorGivesCountsToALoneMemberOnly() {
	PolyConnection c = new PolyConnection();
	PolyStatement s1 = new PolyStatement(c, 0, 0), s2 = new PolyStatement(c, 0, 0);
	TransactionVector v = new TransactionVector(), inner = new TransactionVector();
	inner.add(new TransactionUpdate(s2));
	v.add(inner);
	assertTrue(v.contains(inner.get(0)));
	// With one update in all, even nested inside inner, closing hands row count 5 and actual count
	// 4 to its statement; with two members, neither statement gets them.
	v.closeTransaction(TransactionOperation.COMMIT, 5, 4, 0);
	assertEquals(5, s2.rowCount);
	assertEquals(4, s2.actualCount);
	assertTrue(v.isEmpty() && inner.isEmpty());
	v.add(new TransactionUpdate(s1));
	v.add(new TransactionUpdate(s2));
	v.closeTransaction(TransactionOperation.COMMIT, 5, 4, 0);
	assertEquals(0, s1.rowCount);
	assertEquals(0, s2.rowCount);
	}

}
