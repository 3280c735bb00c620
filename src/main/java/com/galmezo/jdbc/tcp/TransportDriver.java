/*
 * Carries packets over one TCP socket. open connects and wraps the socket streams, send frames
 * each packet, and recv reads one frame into a BytesInPacket using the inherited byte order and
 * charset. Every I/O failure surfaces as a PacketException with code 0, and a missed deadline as
 * one with code 1.
 */
package com.galmezo.jdbc.tcp;

import com.galmezo.jdbc.BytesInPacket;
import com.galmezo.jdbc.InPacket;
import com.galmezo.jdbc.OutPacket;
import com.galmezo.jdbc.PacketDriver;
import com.galmezo.jdbc.PacketException;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Properties;

/**
 * The tcp transport: each packet goes as a 4-byte big-endian length, then the packet.
 */
public class TransportDriver extends PacketDriver {

protected Socket socket;
protected DataInputStream in;
protected DataOutputStream out;

public void close() {
	try {
		if(socket != null) socket.close();
	} catch(IOException ignor) {
		}
	}

public void open(String host, int port, Properties prop) throws PacketException {
	try {
		socket = new Socket(host, port);
		// Nagle is turned off so small request packets go out at once instead of waiting to be
		// coalesced.
		socket.setTcpNoDelay(true);
		in = new DataInputStream(socket.getInputStream());
		// Output is buffered, so send must flush after each packet or it may never leave.
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	} catch(IOException e) {
		throw new PacketException(e.toString(), 0);
		}
	}

public InPacket recv(long timeend) throws PacketException {
	try {
		// timeend is an absolute deadline in epoch milliseconds; 0 means none, and setSoTimeout(0)
		// then blocks without limit.
		long wait = timeend > 0 ? timeend - System.currentTimeMillis() : 0;
		// A deadline that has already passed throws before reading and is reported like a read
		// timeout.
		if(timeend > 0 && wait <= 0) throw new SocketTimeoutException();
		socket.setSoTimeout((int)wait);
		int len = in.readInt();
		byte[] b = new byte[len];
		in.readFully(b);
		return new BytesInPacket(b, len, bigEndian, charSet);
	} catch(SocketTimeoutException e) {
		throw new PacketException("timed out", 1);
	} catch(IOException e) {
		throw new PacketException(e.toString(), 0);
		}
	}

/**
 * Synchronized so two senders cannot interleave one packet's length with another's bytes.
 */
public synchronized void send(OutPacket packet) throws PacketException {
	// The packet must be a BytesInPacket, or the cast throws ClassCastException.
	BytesInPacket p = (BytesInPacket)packet;
	try {
		out.writeInt(p.getLength());
		out.write(p.getBytes(), 0, p.getLength());
		out.flush();
	} catch(IOException e) {
		throw new PacketException(e.toString(), 0);
		}
	}

} /* TransportDriver */
