/*
 * Reads a received packet in order from a byte array: pos advances with each read up to end, the
 * given length, and multi-byte values are put together in the byte order held in bigEndian.
 * Strings decode as UTF-8 unless charSet is 0.
 */
package com.galmezo.jdbc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A packet held in a byte array; U16 and U32 follow the packet's byte order. Charset 1 is UTF-8,
 * 0 the platform default encoding.
 */
public class BytesInPacket implements InPacket {

protected byte[] bytes;
protected int pos;
protected int end;
protected boolean bigEndian;
protected long charSet;

public BytesInPacket(byte[] bytes, int length, boolean bigEndian, long charSet) {
	this.bytes = bytes;
	end = length;
	this.bigEndian = bigEndian;
	this.charSet = charSet;
	}

public void align() {
	// Rounds pos up to a multiple of 4, capped at end: pos 5 becomes 8, and 8 stays 8.
	pos = Math.min((pos + 3) & ~3, end);
	}

static String decode(byte[] b, long charSet) {
	return new String(b, charSet == 0 ? Charset.defaultCharset() : StandardCharsets.UTF_8);
	}

public byte[] getBytes() {
	return bytes;
	}

public long getCharSet() {
	return charSet;
	}

public int getLength() {
	return end;
	}

public int getRemaining() {
	return end - pos;
	}

public boolean isBigEndian() {
	return bigEndian;
	}

public void readBytes(byte[] b, int off, int len) {
	System.arraycopy(bytes, pos, b, off, len);
	pos += len;
	}

public String readString(int len) {
	byte[] b = new byte[len];
	readBytes(b, 0, len);
	return decode(b, charSet);
	}

public int readU16() {
	int a = readU8(), b = readU8();
	return bigEndian ? a << 8 | b : b << 8 | a;
	}

public long readU32() {
	// Each half is already in packet order; halves 0x1234 then 0x5678 give 0x12345678 big-endian
	// and 0x56781234 little-endian.
	long a = readU16(), b = readU16();
	return bigEndian ? a << 16 | b : b << 16 | a;
	}

public int readU8() {
	return bytes[pos++] & 0xff;
	}

public void setBigEndian(boolean bigEndian) {
	this.bigEndian = bigEndian;
	}

} /* BytesInPacket */
