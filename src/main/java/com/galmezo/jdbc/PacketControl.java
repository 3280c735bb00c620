/*
 * Supplies new outgoing packets; PacketDriver builds them from its msgSize, byte order and
 * charset.
 */
package com.galmezo.jdbc;

public interface PacketControl {

OutPacket newOutPacket();

} /* PacketControl */
