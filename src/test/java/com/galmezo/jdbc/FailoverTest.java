/*
 * Runs two StubServers over one shared in-memory H2 database, so either server sees the same
 * tables, and checks failover. With ft.enable, losing the current server moves the connection to
 * the next one in the list and keeps open result sets usable; without it, the connection closes.
 * Server modes decide which server accepts a login and which one a live connection follows.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import com.galmezo.stub.StubServer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.After;
import org.junit.Test;

public class FailoverTest {

StubServer p1, p2;
String db;

void start(int mode1, int mode2) throws Exception {
	// nanoTime gives each test its own database name; DB_CLOSE_DELAY=-1 keeps the in-memory
	// database alive while no connection is open.
	db = "jdbc:h2:mem:failover" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
	(p1 = new StubServer(0, "user", "pw", false, mode1, db)).start();
	(p2 = new StubServer(0, "user", "pw", false, mode2, db)).start();
	}

Connection connect(String list) throws SQLException {
	// The P1 and P2 placeholders in the list become localhost with each server's real port.
	return DriverManager.getConnection("jdbc:galmezo:" + list.replace("P1", "localhost:" + p1.getPort()).replace("P2", "localhost:" + p2.getPort()), "user", "pw");
	}

@After
public void stop() {
	// The servers exist only if start ran, hence the null checks.
	if(p1 != null) p1.stop();
	if(p2 != null) p2.stop();
	}

@Test
public void lostServerFailsOverToTheNext() throws Exception {
	start(1, 1);
	Connection c = connect("P1,P2;ft.enable=y");
	Statement s = c.createStatement();
	s.executeUpdate("create table f (id integer)");
	s.executeUpdate("insert into f values (1), (2)");
	// A scrollable result set opened before the loss must still give row 2 and return to the first
	// row after the switch.
	ResultSet r = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("select id from f order by id");
	assertTrue(r.next());
	p1.stop();
	// This pause gives the connection time to notice that p1 is gone before the next request.
	Thread.sleep(500);
	ResultSet q = s.executeQuery("select count(*) from f");
	assertTrue(q.next());
	assertEquals(2, q.getInt(1));
	// The active service now points at p2's port.
	assertEquals(p2.getPort(), ((PolyConnection)c).connectService.port);
	assertTrue(r.next());
	assertEquals(2, r.getInt(1));
	assertTrue(r.first());
	c.close();
	}

@Test
public void withoutFtTheConnectionCloses() throws Exception {
	start(0, 0);
	Connection c = connect("P1,P2");
	Statement s = c.createStatement();
	p1.stop();
	Thread.sleep(500);
	// Without ft.enable, losing the only used server closes the connection, and later calls fail
	// with code 28.
	assertTrue(c.isClosed());
	try {
		s.executeQuery("select 1");
		fail();
	} catch(SQLException e) {
		assertEquals(28, e.getErrorCode());
		}
	}

@Test
public void modesChooseTheServer() throws Exception {
	// p1 starts in mode 2 and p2 in mode 1. A plain P1 login is refused, P1[standby] is accepted,
	// and a P1,P2 list lands on p2.
	start(2, 1);
	Connection h2 = DriverManager.getConnection(db, "sa", "");
	String count = "select count(*) from information_schema.sessions";
	ResultSet n = h2.createStatement().executeQuery(count);
	n.next();
	// This baseline session count lets the test check that the refused login leaves no extra H2
	// session.
	int sessions = n.getInt(1);
	try {
		connect("P1");
		fail();
	} catch(SQLException e) {
		assertEquals(12, e.getErrorCode());
		}
	// the refused connection closes its socket, so the stand-in ends that session and its H2 connection
	for(int i = 0; i < 50 && (n = h2.createStatement().executeQuery(count)).next() && n.getInt(1) > sessions; i++) Thread.sleep(100);
	assertEquals(sessions, n.getInt(1));
	h2.close();
	connect("P1[standby]").close();
	PolyConnection c = (PolyConnection)connect("P1,P2;ft.enable=y");
	assertEquals(p2.getPort(), c.connectService.port);
	// Swapping the modes must move the live connection to p1; the loop polls for up to about five
	// seconds.
	p1.setMode(1);
	p2.setMode(2);
	for(int i = 0; i < 50 && c.connectService.port != p1.getPort(); i++) Thread.sleep(100);
	assertEquals(p1.getPort(), c.connectService.port);
	assertTrue(c.createStatement().executeQuery("select 1").next());
	c.close();
	}

@Test
public void ftModeFollowsTheOptionMasks() {
	PolyConnection c = new PolyConnection();
	// Each connect pairs an rwMode with an ftMode mask. Per mode 0 to 3, plain accepts 0 and 1, ro
	// only 0, and rw 0, 1 and 3. A null connect and mode 5 are rejected.
	ServiceConnect plain = new ServiceConnect("", "h", 1, 0, 3), ro = new ServiceConnect("", "h", 1, 1, 3), rw = new ServiceConnect("", "h", 1, 2, 15);
	boolean[][] expect = {{true, true, false, false}, {true, false, false, false}, {true, true, false, true}};
	ServiceConnect[] connects = {plain, ro, rw};
	for(int i = 0; i < connects.length; i++) {
		for(int mode = 0; mode < 4; mode++) assertEquals(i + ":" + mode, expect[i][mode], c.checkFtMode(connects[i], mode));
		}
	assertFalse(c.checkFtMode(null, 0));
	assertFalse(c.checkFtMode(plain, 5));
	}

}
