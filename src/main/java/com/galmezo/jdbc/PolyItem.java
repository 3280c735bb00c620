package com.galmezo.jdbc;

/**
 * A parameter or updated column value as it goes on the wire (OutMessage.putValue): integers as
 * 1, floats as 3, booleans as 6, byte[] as 7, dates as 8 (milliseconds as high and low word) and
 * anything else, null included, as char (2).
 */
public class PolyItem {

public int type;
public int len;
public int index;
public Object value;

public PolyItem(int index, Object v) {
	this.index = index;
	value = v;
	if(v instanceof Integer || v instanceof Short || v instanceof Byte) type = 1;
	else if(v instanceof Double || v instanceof Float) type = 3;
	else if(v instanceof Boolean) type = 6;
	else if(v instanceof byte[]) type = 7;
	else if(v instanceof java.util.Date) {
		long ms = ((java.util.Date)v).getTime();
		type = 8;
		value = new long[]{ms >>> 32, ms & 0xffffffffL};
	} else {
		type = 2;
		value = v == null ? null : v.toString();
		}
	}

} /* PolyItem */
