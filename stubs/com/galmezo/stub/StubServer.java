// A stand-in for the database server, which can't be had: it speaks the driver's own wire protocol
// on a TCP port and runs the SQL in H2.
package com.galmezo.stub;

import com.galmezo.jdbc.OutMessage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

static final int MSG_SIZE = 1024;
static final long DB_VERSION = 0x05010000L;
static final List<String> MODES = Arrays.asList("standalone", "active", "standby", "replica");
static final String NOT_OURS = " where TABLE_SCHEMA not in ('INFORMATION_SCHEMA', 'POLY')";
/** The catalog views that the driver's metadata reads. */
static final String[] CATALOG = {
	"create schema if not exists POLY",
	"create or replace view POLY.TABLES as select TABLE_NAME,"
		+ " case when TABLE_TYPE = 'VIEW' then 1 else 0 end TABLE_TYPE, false IS_SYSTEM"
		+ " from INFORMATION_SCHEMA.TABLES" + NOT_OURS,
	"create or replace view POLY.COLUMNS as select TABLE_NAME, COLUMN_NAME, case"
		+ " when DATA_TYPE = 'CHARACTER' then 'char'"
		+ " when DATA_TYPE in ('INTEGER', 'SMALLINT', 'TINYINT', 'BIGINT') then 'integer'"
		+ " when DATA_TYPE in ('DOUBLE PRECISION', 'REAL', 'NUMERIC', 'DECFLOAT') then 'float'"
		+ " when DATA_TYPE = 'BOOLEAN' then 'bool'"
		+ " when DATA_TYPE = 'DATE' or DATA_TYPE like 'TIME%' then 'datetime'"
		+ " when DATA_TYPE in ('BINARY', 'BINARY VARYING', 'BINARY LARGE OBJECT') then 'binary'"
		+ " else 'varchar' end TYPE_NAME,"
		+ " cast(least(CHARACTER_MAXIMUM_LENGTH, 2147483647) as integer) WIDTH,"
		+ " IS_NULLABLE = 'NO' NOT_NULL, ORDINAL_POSITION ORDINAL"
		+ " from INFORMATION_SCHEMA.COLUMNS" + NOT_OURS,
	"create or replace view POLY.INDEXES as select TABLE_NAME, INDEX_NAME,"
		+ " ORDINAL_POSITION ORDINAL, COLUMN_NAME, IS_UNIQUE"
		+ " from INFORMATION_SCHEMA.INDEX_COLUMNS" + NOT_OURS };
static final AtomicInteger databases = new AtomicInteger();

final String user, password, url;
final boolean sha1;
volatile int mode;
final List<Session> sessions = new CopyOnWriteArrayList<>();
private final int port;
ServerSocket listener;
/** Held open so that a private in-memory database lives until stop(). */
private Connection catalog;

/**
 * port 0 takes a free port; h2Url null makes a private in-memory database.
 */
public StubServer(int port, String user, String password, boolean sha1, int mode, String h2Url) {
	this.port = port;
	this.user = user;
	this.password = sha1 ? sha1(password) : password;
	this.sha1 = sha1;
	this.mode = mode;
	url = h2Url != null ? h2Url : "jdbc:h2:mem:stub" + databases.incrementAndGet();
	}

static String sha1(String s) {
	try {
		byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.US_ASCII));
		return HexFormat.of().withUpperCase().formatHex(d);
	} catch(NoSuchAlgorithmException e) {
		throw new IllegalStateException(e);
		}
	}

Connection h2() throws SQLException {
	org.h2.Driver.load();
	return DriverManager.getConnection(url, "sa", "");
	}

public void start() throws Exception {
	catalog = h2();
	try(Statement s = catalog.createStatement()) {
		for(String sql : CATALOG) s.execute(sql);
		}
	listener = new ServerSocket(port);
	Thread t = new Thread(this::accept, "StubServer " + getPort());
	t.setDaemon(true);
	t.start();
	}

void accept() {
	try {
		while(true) {
			Socket s = listener.accept();
			try {
				new Session(this, s).start();
			} catch(SQLException e) {
				s.close();
				}
			}
	} catch(IOException e) {
		// stop() closed the listening socket
		}
	}

public int getPort() {
	return listener.getLocalPort();
	}

/**
 * Changes the mode and sends 6 to every session.
 */
public void setMode(int mode) {
	this.mode = mode;
	for(Session s : sessions) {
		OutMessage m = Session.msg(6, 0, 0);
		m.putU32(mode);
		try {
			s.send(m);
		} catch(IOException ignor) {
			}
		}
	}

/**
 * After a commit by from: every other session re-runs its registered queries and gets a 7 with
 * what changed.
 */
void refresh(Session from) {
	for(Session s : sessions) if(s != from) s.push();
	}

/**
 * Closes the listening socket and every session's socket.
 */
public void stop() {
	try {
		listener.close();
	} catch(IOException ignor) {
		}
	for(Session s : sessions) s.close();
	try {
		catalog.close();
	} catch(SQLException ignor) {
		}
	}

static void usage() {
	System.err.println("usage: StubServer PORT USER PASSWORD [--sha1] [--mode standalone|active|standby|replica] [--db H2URL]");
	System.exit(1);
	}

/**
 * Serves until killed; console lines "active" and "standby" change the mode.
 */
public static void main(String[] args) throws Exception {
	if(args.length < 3) usage();
	boolean sha1 = false;
	int mode = 0;
	String db = null;
	for(int i = 3; i < args.length; i++) {
		if(args[i].equals("--sha1")) sha1 = true;
		else if(args[i].equals("--mode") && i + 1 < args.length) mode = MODES.indexOf(args[++i]);
		else if(args[i].equals("--db") && i + 1 < args.length) db = args[++i];
		else usage();
		}
	if(mode < 0) usage();
	StubServer server = new StubServer(Integer.parseInt(args[0]), args[1], args[2], sha1, mode, db);
	server.start();
	System.out.println("StubServer listening on port " + server.getPort() + ", mode " + MODES.get(mode) + ", database " + server.url);
	BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
	for(String line; (line = console.readLine()) != null;) {
		int m = MODES.indexOf(line.trim());
		if(m == 1 || m == 2) server.setMode(m);
		}
	Thread.currentThread().join();
	}

} /* StubServer */
