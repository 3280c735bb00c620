/*
 * Write operations for one outgoing packet. The boolean writers return false when the value does
 * not fit.
 */
package com.galmezo.jdbc;

public interface OutPacket extends Packet {

void reset(int message, int control);
int writeBytes(byte[] b, int from, int len);
boolean writeS32(int i);
boolean writeU16(int i);
boolean writeU32(long i);
boolean writeU8(int i);
int writeString(String v, int off, int len);


} /* OutPacket */
