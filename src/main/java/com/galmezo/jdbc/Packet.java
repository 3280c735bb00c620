/*
 * Declares a packet's byte order, charset, alignment and remaining-space calls.
 */
package com.galmezo.jdbc;

public interface Packet {

void align();
long getCharSet();
int getRemaining();
boolean isBigEndian();
void setBigEndian(boolean bigEndian);

} /* Packet */
