/*
 * Turns server table rows into the standard table-listing layout: empty catalog and schema, then
 * name, type and remarks. currData[0] is the name, currData[1] a Number where 0 means a table, and
 * currData[2] a Boolean system flag.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;

public class MetaTables extends MetaResultSet {

public MetaTables(MetaStatement statement, String sqlString, String filter,
	PolyItem[] using, boolean live) throws SQLException {
	super(statement, sqlString, filter, using, live);
	}

void finalSet() {
	super.finalSet();
	intoDescr = new PolyDescr[]{
		new PolyDescr(2, 2, 0, 128, "TABLE_CAT"),
		new PolyDescr(2, 2, 1, 128, "TABLE_SCHEM"),
		new PolyDescr(2, 0, 2, 128, "TABLE_NAME"),
		new PolyDescr(2, 0, 3, 128, "TABLE_TYPE"),
		new PolyDescr(2, 0, 4, 254, "REMARKS") };
	}

protected Object into(int index) throws SQLException {
	intoValue = null;
	if(!statement.isActive(this)) throw PolyException.exception(3, "ResultSet is closed");
	if(currRow == null) throw PolyException.exception(5);
	switch(index) {
	case 1:		
	case 2:		
		intoValue = "";
		break;
	case 3:		
		intoValue = currRow.currData[0];
		break;
	case 4:		
		// The system flag wins over the table/view number, so a system view is still reported as a
		// system table.
		if(((Boolean)currRow.currData[2]).booleanValue()) {
			intoValue = "SYSTEM TABLE";
		} else {
			intoValue = ((Number)currRow.currData[1]).intValue() == 0 ? "TABLE" : "VIEW";
			}
		break;
	case 5:		
		if(((Boolean)currRow.currData[2]).booleanValue()) {
			intoValue = "Galmezo System Table";
		} else {
			intoValue = ((Number)currRow.currData[1]).intValue() == 0 ? "Galmezo Database Table" : "Galmezo Database View";
			}
		break;
	default:
		throw PolyException.exception(29);
		}
	return intoValue;
	}

}
