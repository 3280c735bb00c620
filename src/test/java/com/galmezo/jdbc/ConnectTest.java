/*
 * Tests logging in through DriverManager: independent connections, a wrong password refused with
 * error code 12, a SHA-1 login server, malformed URLs refused with code 1, parsing of a server
 * list with options, and the trace file.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import com.galmezo.stub.StubServer;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.Test;

public class ConnectTest extends StubTest {

/**
 * Returns the SQLException from a failed login; if the login succeeds, the connection is closed
 * and the test fails.
 */
static SQLException failure(String url, String password) {
	try {
		DriverManager.getConnection(url, "user", password).close();
	} catch(SQLException e) {
		return e;
		}
	throw new AssertionError("connected to " + url);
	}

@Test
public void connectsLogsInAndCloses() throws Exception {
	// Closing one connection must leave the other open and able to run a query.
	Connection a = connect(), b = connect();
	assertFalse(a.isClosed());
	a.close();
	assertTrue(a.isClosed());
	assertFalse(b.isClosed());
	assertTrue(b.createStatement().executeQuery("select 1").next());
	b.close();
	}

@Test
public void wrongPasswordIsRefused() {
	SQLException e = failure("jdbc:galmezo:localhost:" + server.getPort(), "bad");
	assertEquals(12, e.getErrorCode());
	assertEquals("Invalid user or password", e.getMessage());
	}

@Test
public void sha1PasswordLogsIn() throws Exception {
	// This second server is built with true as its fourth argument and is stopped in finally even
	// if an assertion fails.
	StubServer secure = new StubServer(0, "user", "pw", true, 0, null);
	secure.start();
	try {
		String url = "jdbc:galmezo:localhost:" + secure.getPort();
		DriverManager.getConnection(url, "user", "pw").close();
		assertEquals(12, failure(url, "bad").getErrorCode());
	} finally {
		secure.stop();
		}
	}

@Test
public void badUrlsGiveCodeOne() {
	// Each URL breaks one rule: a non-numeric port, an unknown option, text after the option
	// brackets, or an unknown transport. Each case expects code 1 and its exact message.
	String[][] cases = {
		{"jdbc:galmezo:localhost:abc", "Invalid Port Number: \"abc\""},
		{"jdbc:galmezo:9000[fast]", "Invalid Option: \"fast\""},
		{"jdbc:galmezo:9000[rw]x", "Invalid Option Format"},
		{"jdbc:galmezo:udp/9000", "Transport driver not found for \"udp\""}};
	for(String[] c : cases) {
		SQLException e = failure(c[0], "pw");
		assertEquals(c[0], 1, e.getErrorCode());
		assertEquals(c[1], e.getMessage());
		}
	// A URL with another prefix is not taken by this driver, so DriverManager reports no suitable
	// driver.
	assertTrue(failure("jdbc:other:9000", "pw").getMessage().contains("No suitable driver"));
	}

@Test
public void urlListsServersWithOptions() throws Exception {
	PolyConnection c = new PolyConnection();
	// The first entry names transport, host and port; the second gives only a port. The test
	// expects localhost, tcp for the second entry, ftMode 4 from standby and rwMode 1 from ro.
	c.parseConnectList("tcp/hostA:1000,2000[standby, ro]");
	assertEquals(2, c.connectList.size());
	ServiceConnect a = (ServiceConnect)c.connectList.get(0), b = (ServiceConnect)c.connectList.get(1);
	assertEquals("hostA", a.host);
	assertEquals(1000, a.port);
	assertEquals("localhost", b.host);
	assertEquals(2000, b.port);
	assertEquals(4, b.ftMode);
	assertEquals(1, b.rwMode);
	assertEquals("tcp", b.transportName);
	}

@Test
public void traceWritesPacketDump() throws Exception {
	// trace=y is expected to write poly.out in the working directory; the file is read, deleted,
	// and must hold a session line and a hex dump row at offset 0000.
	File trace = new File("poly.out");
	connect(";trace=y").close();
	String text = new String(Files.readAllBytes(trace.toPath()));
	trace.delete();
	assertTrue(text.contains("session created"));
	assertTrue(text.contains("0000   01 00 00 00"));
	}

}
