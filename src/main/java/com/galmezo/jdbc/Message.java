package com.galmezo.jdbc;

import java.util.Vector;

/**
 * A message: the header that every one of its packets repeats, and the packets.
 */
public class Message {

public int hdrType;
public long hdrClientHandle;
public long hdrServerHandle;
protected Vector packets = new Vector();
protected int packetPtr;

public long getHdrServerHandle() {
	return hdrServerHandle;
	}

public String toString() {
	return hdrType + "(" + Long.toHexString(hdrClientHandle) + "," + Long.toHexString(hdrServerHandle) + ")";
	}

} /* Message */
