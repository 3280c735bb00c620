// A stand-in for the database server, which can't be had: one client connection, served by its own
// thread on its own H2 connection. Requests are handled under the session's lock.
package com.galmezo.stub;

import com.galmezo.jdbc.BytesInPacket;
import com.galmezo.jdbc.BytesOutPacket;
import com.galmezo.jdbc.InMessage;
import com.galmezo.jdbc.OutMessage;
import com.galmezo.jdbc.OutPacket;
import com.galmezo.jdbc.PacketControl;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

class Session extends Thread {

static final PacketControl CTL = () -> new BytesOutPacket(StubServer.MSG_SIZE, true, 1);

final StubServer server;
final Socket socket;
final DataInputStream in;
final DataOutputStream out;
final Connection conn;
final Map<Long, PreparedStatement> statements = new HashMap<>();
/** Registered (live or updatable) queries by result set id. */
final Map<Long, Query> queries = new LinkedHashMap<>();
long lastId;
boolean loggedIn;

Session(StubServer server, Socket socket) throws IOException, SQLException {
	this.server = server;
	this.socket = socket;
	socket.setTcpNoDelay(true);
	in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	conn = server.h2();
	setDaemon(true);
	}

public void run() {
	try {
		hello();
		server.sessions.add(this);
		if(server.listener.isClosed()) close();
		while(true) {
			InMessage m = read();
			boolean committed;
			synchronized(this) {
				committed = handle(m);
				}
			if(committed) server.refresh(this);
			}
	} catch(IOException e) {
		// the client or stop() closed the socket
	} finally {
		server.sessions.remove(this);
		close();
		synchronized(this) {
			try {
				conn.close();
			} catch(SQLException ignor) {
				}
			}
		}
	}

void close() {
	try {
		socket.close();
	} catch(IOException ignor) {
		}
	}

/**
 * The hello, a raw packet: 4-byte header, U8 big endian and 3 zero bytes, then U32 expected and
 * accepted version, message size, database version, mode and the count of features; each feature
 * is U8 1 (integer), U8 0, U16 code, U32 value.
 */
void hello() throws IOException {
	BytesOutPacket p = new BytesOutPacket(StubServer.MSG_SIZE, true, 1);
	p.writeU32(0x01000000L);
	p.writeU32(0x01000000L);
	for(long v : new long[]{3, 3, StubServer.MSG_SIZE, StubServer.DB_VERSION, server.mode, 2,
			0x01000001L, server.sha1 ? 1 : 0, 0x01000003L, 1})
		p.writeU32(v);
	synchronized(out) {
		write(p);
		out.flush();
		}
	}

InMessage read() throws IOException {
	Vector<BytesInPacket> packets = new Vector<>();
	byte[] b;
	do {
		b = new byte[in.readInt()];
		in.readFully(b);
		packets.add(new BytesInPacket(b, b.length, true, 1));
	} while((b[1] & 1) != 0);
	return new InMessage(packets);
	}

void write(BytesInPacket p) throws IOException {
	out.writeInt(p.getLength());
	out.write(p.getBytes(), 0, p.getLength());
	}

void send(OutMessage m) throws IOException {
	synchronized(out) {
		m.reset();
		for(OutPacket p; (p = m.next()) != null;) write((BytesInPacket)p);
		out.flush();
		}
	}

static OutMessage msg(int type, long client, long server) {
	return new OutMessage(CTL, type, client, server);
	}

/**
 * Answers one request; true when it committed.
 */
boolean handle(InMessage m) throws IOException {
	long c = m.hdrClientHandle, s = m.hdrServerHandle;
	OutMessage a;
	boolean commit = false;
	try {
		if(!loggedIn && m.hdrType > 5 && m.hdrType != 16 && m.hdrType != 18) throw new SQLException("Not logged in");
		switch(m.hdrType) {
		case 2:
			return false;
		case 4:
			a = msg(5, 0, 0);
			break;
		case 16:
			loggedIn = server.user.equals(m.getString()) && server.password.equals(m.getString());
			if(!loggedIn) throw new SQLException("Invalid user or password");
			a = msg(17, 0, 0);
			break;
		case 18:
			a = msg(19, 0, 0);
			break;
		case 32:
			a = prepare(m, c);
			break;
		case 34:
			a = open(m, c, s);
			break;
		case 36:
			queries.remove(s);
			a = msg(37, c, s);
			break;
		case 38:
			PreparedStatement p = statements.remove(s);
			if(p != null) p.close();
			a = msg(39, c, s);
			break;
		case 48:
			while(m.getU32() >= 0);
			a = msg(49, c, ++lastId);
			break;
		case 50:
			a = commit(m, c, s);
			commit = true;
			break;
		case 53:
			a = msg(54, c, s);
			break;
		default:
			throw new SQLException("Unknown message type " + m.hdrType);
			}
	} catch(SQLException | RuntimeException e) {
		a = msg(3, c, s);
		a.putU32(1);
		a.putString(String.valueOf(e.getMessage()));
		}
	send(a);
	return commit;
	}

PreparedStatement statement(long id) throws SQLException {
	PreparedStatement p = statements.get(id);
	if(p == null) throw new SQLException("Unknown statement " + id);
	return p;
	}

/**
 * 32: U32 numUsing, string sql; answers 33 with the result columns (none for a statement
 * without a result set).
 */
OutMessage prepare(InMessage m, long c) throws SQLException {
	m.getU32();
	PreparedStatement p = conn.prepareStatement(m.getString());
	long id = ++lastId;
	statements.put(id, p);
	OutMessage a = msg(33, c, id);
	ResultSetMetaData md = p.getMetaData();
	int n = md == null ? 0 : md.getColumnCount();
	a.putU32(n);
	for(int i = 1; i <= n; i++) {
		a.putU32(Query.code(md.getColumnType(i)));
		a.putU32((md.isNullable(i) != ResultSetMetaData.columnNoNulls ? 2 : 0) | (baseTable(md, i) ? 4 : 0));
		a.putU32(Math.max(0, md.getPrecision(i)));
		a.putString(md.getColumnLabel(i));
		}
	return a;
	}

boolean baseTable(ResultSetMetaData md, int i) throws SQLException {
	try(PreparedStatement p = conn.prepareStatement("select 1 from INFORMATION_SCHEMA.TABLES"
			+ " where TABLE_SCHEMA = ? and TABLE_NAME = ? and TABLE_TYPE = 'BASE TABLE'")) {
		p.setString(1, md.getSchemaName(i));
		p.setString(2, md.getTableName(i));
		try(ResultSet rs = p.executeQuery()) {
			return rs.next();
			}
		}
	}

/**
 * 34: U32 result set type, U32 concurrency, then the parameter values; answers 35 with every
 * row. Live or updatable queries stay registered.
 */
OutMessage open(InMessage m, long c, long s) throws SQLException {
	PreparedStatement p = statement(s);
	int type = (int)m.getU32(), concurrency = (int)m.getU32();
	Object[] params = new Object[p.getParameterMetaData().getParameterCount()];
	while(m.getDescr() >= 0) {
		int i = m.getIndex();
		Object v = Query.value(m);
		if(i < params.length) params[i] = v;
		}
	Query q = new Query(p, params, c, ++lastId);
	OutMessage a = msg(35, c, q.id);
	q.delta(a, q.run(), false);
	if(type == ResultSet.TYPE_SCROLL_SENSITIVE || concurrency == ResultSet.CONCUR_UPDATABLE) queries.put(q.id, q);
	return a;
	}

/**
 * 50: sub-headers to the end, all applied in one H2 transaction; answers 51 with the row count
 * twice and this session's deltas.
 */
OutMessage commit(InMessage m, long c, long s) throws SQLException {
	long count = 0;
	conn.setAutoCommit(false);
	try {
		while(m.getU32() >= 0) {
			int cat = m.getU8();
			m.getU8();
			m.getU16();
			m.getU32();
			long id = m.getU32();
			if(cat == 1) count += update(m, id);
			else if(cat == 2) count += change(m, id);
			else throw new SQLException("Unknown commit category " + cat);
			}
		conn.commit();
	} catch(SQLException | RuntimeException e) {
		conn.rollback();
		throw e;
	} finally {
		conn.setAutoCommit(true);
		}
	OutMessage a = msg(51, c, s);
	a.putU32(count);
	a.putU32(count);
	deltas(a);
	return a;
	}

/**
 * Category 1: U32 count of parameter sets, U32 values per set, the values; one execution per set.
 */
long update(InMessage m, long id) throws SQLException {
	PreparedStatement p = statement(id);
	long sets = m.getU32(), per = m.getU32(), n = 0;
	for(long i = 0; i < sets; i++) {
		for(long j = 0; j < per; j++) {
			m.getDescr();
			p.setObject(m.getIndex() + 1, Query.value(m));
			}
		n += p.executeUpdate();
		}
	return n;
	}

/**
 * Category 2: a delta block of changes through a registered result set; each record counts 1.
 */
long change(InMessage m, long id) throws SQLException {
	Query q = queries.get(id);
	if(q == null) throw new SQLException("Unknown result set " + id);
	long n = 0;
	m.getDescr();
	for(int rec = m.getDescr(); rec >= 249 && rec <= 251; n++) {
		m.getU32();
		long row = m.getU32();
		Object[] v = new Object[q.types.length];
		boolean[] set = new boolean[v.length];
		int t;
		for(t = m.getDescr(); m.isValue(); t = m.getDescr()) {
			int i = m.getIndex();
			Object o = Query.value(m);
			if(i < v.length) {
				v[i] = o;
				set[i] = true;
				}
			}
		q.apply(conn, rec, row, v, set);
		rec = t;
		}
	return n;
	}

/**
 * Re-runs the registered queries and writes the deltas of those that changed; true if any did.
 * A query that can no longer run is dropped.
 */
boolean deltas(OutMessage a) {
	boolean any = false;
	for(Iterator<Query> i = queries.values().iterator(); i.hasNext();) {
		Query q = i.next();
		try {
			any |= q.delta(a, q.run(), true);
		} catch(SQLException e) {
			i.remove();
			}
		}
	return any;
	}

/**
 * After another session's commit: sends 7 with the deltas, if any.
 */
synchronized void push() {
	OutMessage a = msg(7, 0, 0);
	try {
		if(deltas(a)) send(a);
	} catch(IOException ignor) {
		}
	}

} /* Session */
