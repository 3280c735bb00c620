package com.galmezo.jdbc;

import java.util.Vector;

/**
 * Answers waiting for a request; once closed, a waiting request gets null.
 */
public class Queue extends Vector {

boolean closed;

public synchronized void close() {
	closed = true;
	notifyAll();
	}

} /* Queue */
