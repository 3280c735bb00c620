package com.galmezo.jdbc;

import java.util.BitSet;

/**
 * Client ids: alloc gives the lowest free id from 1.
 */
public class BitMap {

protected BitSet used = new BitSet();

public synchronized int alloc() {
	int id = used.nextClearBit(1);
	used.set(id);
	return id;
	}

public synchronized void free(int id) {
	used.clear(id);
	}

} /* BitMap */
