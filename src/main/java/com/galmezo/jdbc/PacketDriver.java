package com.galmezo.jdbc;

import java.util.Properties;

/**
 * A transport: carries whole packets to and from one server. setParms takes the hello's packet
 * size, byte order and charset.
 */
public abstract class PacketDriver implements PacketControl {

protected int msgSize = 4096;
protected boolean bigEndian = true;
protected long charSet;

public abstract void close();

public OutPacket newOutPacket() {
	return new BytesOutPacket(msgSize, bigEndian, charSet);
	}

public abstract void open(String host, int port, Properties prop) throws PacketException;

public abstract InPacket recv(long timeend) throws PacketException;

public abstract void send(OutPacket packet) throws PacketException;

public void setParms(int msgSize, boolean bigEndian, long charSet) {
	this.msgSize = msgSize;
	this.bigEndian = bigEndian;
	this.charSet = charSet;
	}

} /* PacketDriver */
