/*
 * Runs one stub server per test class, started before its tests and stopped after them; the
 * helpers connect to its port with the same credentials it checks.
 */
package com.galmezo.jdbc;

import com.galmezo.stub.StubServer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts a server stand-in with a database of its own for each test class.
 */
public abstract class StubTest {

static StubServer server;

static Connection connect(String more) throws SQLException {
	return DriverManager.getConnection("jdbc:galmezo:localhost:" + server.getPort() + more, "user", "pw");
	}

static Connection connect() throws SQLException {
	return connect("");
	}

@BeforeClass
public static void startServer() throws Exception {
	// Port 0 takes a free port; a null URL gives a fresh in-memory database.
	server = new StubServer(0, "user", "pw", false, 0, null);
	server.start();
	}

@AfterClass
public static void stopServer() {
	server.stop();
	}

}
