package com.galmezo.jdbc;

/**
 * A column: type code (1 integer, 2 char, 3 float, 6 bool, 7 binary, 8 datetime), flags (2
 * nullable, 4 writable), 0-based index, maximum size and name.
 */
public class PolyDescr {

public int type;
public int flags;
public int index;
public long maxSize;
public String name;

public PolyDescr(int type, int flags, int index, long maxSize, String name) {
	this.type = type;
	this.flags = flags;
	this.index = index;
	this.maxSize = maxSize;
	this.name = name;
	}

} /* PolyDescr */
