package com.galmezo.jdbc;

/**
 * A row of a result set and its server row id.
 */
public class PolyRow {

public long rowId;
public Object[] currData;

public PolyRow(long rowId, Object[] currData) {
	this.rowId = rowId;
	this.currData = currData;
	}

} /* PolyRow */
