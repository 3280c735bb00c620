/*
 * Builds an outgoing packet in a fixed array, reusing the reader's cursor: pos counts bytes
 * written and end is the array size, so getRemaining is the free space. Each write checks room
 * first and returns false or a short count rather than overflowing.
 */
package com.galmezo.jdbc;

/**
 * Writes into a byte[size]; getLength is the count written so far.
 */
public class BytesOutPacket extends BytesInPacket implements OutPacket {

public BytesOutPacket(int size, boolean bigEndian, long charSet) {
	super(new byte[size], size, bigEndian, charSet);
	}

public int getLength() {
	return pos;
	}

public void reset(int message, int control) {
	bytes[0] = (byte)message;
	bytes[1] = (byte)control;
	}

public int writeBytes(byte[] b, int from, int len) {
	len = Math.min(len, getRemaining());
	System.arraycopy(b, from, bytes, pos, len);
	pos += len;
	return len;
	}

public boolean writeS32(int i) {
	return writeU32(i);
	}

public boolean writeU16(int i) {
	if(getRemaining() < 2) return false;
	writeU8(bigEndian ? i >> 8 : i);
	writeU8(bigEndian ? i : i >> 8);
	return true;
	}

public boolean writeU32(long i) {
	// Room for all four bytes is checked up front, so the two U16 writes never stop halfway.
	if(getRemaining() < 4) return false;
	writeU16((int)(bigEndian ? i >> 16 : i));
	writeU16((int)(bigEndian ? i : i >> 16));
	return true;
	}

public boolean writeU8(int i) {
	if(getRemaining() < 1) return false;
	bytes[pos++] = (byte)i;
	return true;
	}

public int writeString(String v, int off, int len) {
	byte[] b = v.substring(off, off + len).getBytes();
	return writeBytes(b, 0, b.length);
	}

} /* BytesOutPacket */
