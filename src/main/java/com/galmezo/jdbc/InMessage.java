package com.galmezo.jdbc;

import java.util.Vector;

/**
 * Reads a received message across its packets; the getters give -1 past the end.
 */
public class InMessage extends Message {

protected InPacket packet;
protected int descrType = -1;
protected int descrIndex;

public InMessage(Vector packets) {
	this.packets = packets;
	nextPacket();
	}

/**
 * A U32 length, the bytes, with nul a NUL byte, then alignment.
 */
protected byte[] getBytes(boolean nul) {
	long len = getU32();
	if(len < 0) return null;
	byte[] b = new byte[(int)len];
	for(int off = 0, n; off < b.length && room(1); off += n) {
		n = Math.min(packet.getRemaining(), b.length - off);
		packet.readBytes(b, off, n);
		}
	if(nul && room(1)) packet.readU8();
	packet.align();
	return b;
	}

public int getDescr() {
	descrType = -1;
	if(room(4)) {
		descrType = packet.readU8();
		packet.readU8();
		descrIndex = packet.readU16();
		}
	return descrType;
	}

public int getIndex() {
	return descrIndex;
	}

public String getString() {
	byte[] b = getBytes(true);
	return b == null ? null : BytesInPacket.decode(b, packet.getCharSet());
	}

public int getType() {
	return descrType;
	}

public int getU16() {
	return room(2) ? packet.readU16() : -1;
	}

public long getU32() {
	return room(4) ? packet.readU32() : -1;
	}

public int getU8() {
	return room(1) ? packet.readU8() : -1;
	}

/**
 * The value after a descriptor of this type: Integer, String, Double, Boolean, byte[] or long[2];
 * null for a null or an unknown type.
 */
public Object getValue(int type) {
	switch(type) {
	case 0:
		getU32();
		break;
	case 1:
		return room(4) ? Integer.valueOf((int)packet.readU32()) : null;
	case 2:
		return getString();
	case 3:
		long a = getU32(), b = getU32();
		return Double.valueOf(Double.longBitsToDouble(packet.isBigEndian() ? a << 32 | b : b << 32 | a));
	case 6:
		return Boolean.valueOf(getU32() > 0);
	case 7:
		return getBytes(false);
	case 8:
		return new long[]{getU32(), getU32()};
		}
	return null;
	}

public boolean isValue() {
	return descrType >= 0 && descrType <= 8;
	}

/**
 * Moves to the next packet and reads past the header it repeats.
 */
protected boolean nextPacket() {
	if(packetPtr >= packets.size()) return false;
	packet = (InPacket)packets.elementAt(packetPtr++);
	hdrType = packet.readU8();
	packet.readU8();
	packet.readU16();
	if(hdrType != 1 && hdrType != 2) {
		hdrClientHandle = packet.readU32();
		hdrServerHandle = packet.readU32();
		}
	return true;
	}

protected boolean room(int len) {
	while(packet.getRemaining() < len) {
		if(!nextPacket()) return false;
		}
	return true;
	}

public String toString() {
	return new StringBuffer("In:").append(super.toString()).toString();
	}

} /* InMessage */
