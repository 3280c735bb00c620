package com.galmezo.jdbc;

/**
 * Flag 1: timed out; 0: the transport failed.
 */
public class PacketException extends Exception {

protected int flag;

public PacketException(String message, int flag) {
	super(message);
	this.flag = flag;
	}

public int getExceptionFlag() {
	return flag;
	}

} /* PacketException */
