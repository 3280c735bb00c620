/*
 * Reads bytes, strings and unsigned values from a packet in order.
 */
package com.galmezo.jdbc;

public interface InPacket extends Packet {

void readBytes(byte[] b, int off, int len);
String readString(int len);
int readU16();
long readU32();
int readU8();

} /* InPacket */
