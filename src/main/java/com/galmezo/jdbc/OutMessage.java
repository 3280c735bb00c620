/*
 * Serialises one outgoing message into a chain of packets obtained from PacketControl. Each packet
 * starts with a header: type, flags, a zero 16-bit field, and the client and server handles unless
 * the type is 2. The put methods write typed values and, when the current packet runs out, call
 * putNext. putNext marks that packet as continued and opens a new one, so a value can span
 * packets. Callers then call reset, which rewrites the last header and rewinds, and read the
 * packets back in order with next.
 */
package com.galmezo.jdbc;

import java.io.UnsupportedEncodingException;

public class OutMessage extends Message {
 
protected OutPacket outPacket;
protected PacketControl ctl;
protected int flags;

public OutMessage(PacketControl ctl, int type, long client, long server) {
	this(ctl, type, client, server, 0);
	}

public OutMessage(PacketControl ctl, int type, long client, long server, int flags) {
	this.ctl = ctl;
	hdrType = type;
	hdrClientHandle = client;
	hdrServerHandle = server;
	this.flags = flags;
	newOutPacket();
	}
	
protected void newOutPacket() {
	outPacket= ctl.newOutPacket();
	outPacket.writeU8(hdrType);
/* !!! control */
	outPacket.writeU8(flags);
	outPacket.writeU16(0);
	if(hdrType != 2) {
		outPacket.writeU32(hdrClientHandle);
		outPacket.writeU32(hdrServerHandle);
		}
	packets.addElement(outPacket);
	}

public OutPacket next() {
	OutPacket p;
	if(packetPtr < packets.size()) {
		p = (OutPacket)packets.elementAt(packetPtr++);
	} else {
		p = null;
		}
	return p;
	}

public void putDescr(int type, int len) {
	putDescr(type, len, 0);
	}

public void putDescr(int type, int len, int index) {
	putDescr(type, len, index, 4);
	}
	
/**
 * Reserving size bytes before the 4-byte descriptor keeps the descriptor and its fixed-size value
 * in one packet. For example, an integer reserves 8: 4 for the descriptor and 4 for the value.
 */
public void putDescr(int type, int len, int index, int size) {
	reserve(size);
	outPacket.writeU8(type);
	outPacket.writeU8(len);
	outPacket.writeU16(index);
	}

protected void putNext() {
	reset(true);
	newOutPacket();
	}
	
/**
 * A null is sent as a descriptor of type 0 followed by the real type and three zero bytes, 8 bytes
 * in all.
 */
public void putNull(int type, int len, int index) {
	putDescr(0, len, index, 8);
	outPacket.writeU8(type);
	outPacket.writeU8(0);
	outPacket.writeU16(0);
	}

public void putString(String v) {
	byte[] b;
	// Character set 0 uses the platform default encoding; any other set uses UTF-8.
	if(outPacket.getCharSet() == 0) {
		b = v.getBytes();
	} else try {
		b = v.getBytes("UTF-8");
	} catch(UnsupportedEncodingException e) {
		b = v.getBytes();
		}
	int len = b.length;
	// The byte count is written first, followed by the bytes, which may continue across packets,
	// then a terminating zero byte and alignment.
	putU32(len);
	int off = 0, done;
	while(len > 0) {
		done = outPacket.writeBytes(b, off, len);
		off += done;
		if((len -= done) > 0) putNext();
		}
	putU8(0);
	outPacket.align();
	}

/**
 * Reserves the 16-byte sub-header plus the body so both start in the same packet. The leading
 * length is written as 0.
 */
public void putSubHdr(int cat, long client, long server, int body) {
	reserve(16 + body);
	putU32(0); /* real length */
	putU8(cat);
	putU8(0);
	putU16(0);
	putU32(client);
	putU32(server);
	}

public void putU16(int v) {
	if(!outPacket.writeU16(v)) {
		putNext();
		outPacket.writeU16(v);
		}
	}

public void putU32(long v) {
	if(!outPacket.writeU32(v)) {
		putNext();
		outPacket.writeU32(v);
		}
	}

public void putU8(int v) {
	if(!outPacket.writeU8(v)) {
		putNext();
		outPacket.writeU8(v);
		}
	}

public void putValue(Object v, int type, int len, int index) {
	int i;
	switch(type) {
	case 1: 
		if(v instanceof Number) {
			i = ((Number)v).intValue();
			}
		else {
			putNull(type, len, index);
			return;
			}
		putDescr(type, len, index, 8);
		outPacket.writeS32(i);
		break;
	case 2:
		if(v instanceof String) {
			putDescr(type, len, index, 8);
			putString((String)v);
			}
		else {
			putNull(type, len, index);
			return;
			}
		break;
	case 3:
		if(v instanceof Number) {
			// The double's 64 bits are sent as two 32-bit words, high word first on big-endian
			// packets and low word first otherwise.
			long l = Double.doubleToLongBits(((Number)v).doubleValue());
			putDescr(type, len, index, 12);
			if(outPacket.isBigEndian()) {
				putU32(l>>32);
				putU32(l);
			} else { putU32(l);
				putU32(l>>32);
				}
			}
		else {
			putNull(type, len, index);
			return;
			}
		break;
	case 6:
		if(v instanceof Boolean) {
			putDescr(type, len, index, 8);
			reserve(4);
			// The Boolean takes one byte plus three zero bytes of padding to fill a 4-byte slot.
			outPacket.writeU8(((Boolean)v).booleanValue() ? 1 : 0);
			outPacket.writeU8(0);
			outPacket.writeU16(0);
			}
		else {
			putNull(type, len, index);
			return;
			}
		break;
	case 8:
		if(v instanceof long[]) {
			putDescr(type, len, index, 12);
			putU32(((long[])v)[0]);
			putU32(((long[])v)[1]);
			}
		else {
			putNull(type, len, index);
			return;
			}
		break;
	case 7:
		if(v instanceof byte[]) {
			putDescr(type, len, index, 8);
			byte[] b = (byte[]) v;
			int bl= b.length;
			putU32(bl);
			int bx = 0, done;
			while(bl > 0) {
				done = outPacket.writeBytes(b, bx, bl);
				bx += done;
				if((bl -= done) > 0) {
					putNext();
					}
				else {
				     	outPacket.align();
					}
				}
			}
		else {
			putNull(type, len, index);
			return;
			}
		break;
	default:
		putNull(type, 0, index);
		return;
		}
	}

public void reserve(int len) {
	if(outPacket.getRemaining() < len) putNext();
	}

public void reset() {
	packetPtr = 0;
	reset(false);
	}

protected void reset(boolean more) {
	// Bit 2 is set when the message has used more than one packet, and bit 1 when another packet
	// follows this one.
	outPacket.reset(hdrType, flags | (packets.size() > 1 ? 2 : 0) | (more ? 1 : 0));
	}
	
public String toString() {
	return new StringBuffer("Out:").append(super.toString()).toString();
	}
	
}
