/*
 * Maps each server row describing a table's indexes into the standard index-info layout, deriving
 * every column from the current row when it is read. The numeric value in currData[1] decides the
 * row kind: 0 is reported as a statistics row and anything above 0 as an index row. Name-bearing
 * columns are filled only for index rows.
 */
package com.galmezo.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class MetaIndexInfo extends MetaResultSet {

public MetaIndexInfo(MetaStatement statement,
	String sqlString, String filter, 
	PolyItem[] using, boolean live) throws SQLException 
	{
	super(statement, sqlString, filter, using, live);
	}

void finalSet() {
	super.finalSet();
	intoDescr = new PolyDescr[]{
		new PolyDescr(2, 2, 0, 128, "TABLE_CAT"),
		new PolyDescr(2, 2, 1, 128, "TABLE_SCHEM"),
		new PolyDescr(2, 0, 2, 128, "TABLE_NAME"),
		new PolyDescr(6, 0, 3, 1, "NON_UNIQUE"),
		new PolyDescr(2, 2, 4, 128, "INDEX_QUALIFIER"),
		new PolyDescr(2, 2, 5, 128, "INDEX_NAME"),
		new PolyDescr(1, 0, 6, 10, "TYPE"),
		new PolyDescr(1, 0, 7, 10, "ORDINAL_POSITION"),
		new PolyDescr(2, 2, 8, 128, "COLUMN_NAME"),
		new PolyDescr(2, 2, 9, 128, "ASC_OR_DESC"),
		new PolyDescr(1, 2, 10, 10, "CARDINALITY"),
		new PolyDescr(1, 2, 11, 10, "PAGES"),
		new PolyDescr(2, 2, 12, 128, "FILTER_CONDITION") };
	}

protected Object into(int index) throws SQLException {
	intoValue = null;
	if(!statement.isActive(this)) throw PolyException.exception(3, "ResultSet is closed");
	if(currRow == null) throw PolyException.exception(5);
	// currData[1] must hold a Number, and is read before the index is checked, so every column
	// read depends on it.
	int type = ((Number)currRow.currData[1]).intValue();
	switch(index) {
	case 1:		
	case 2:		
		intoValue = "";
		break;
	case 3:		
		// The table name comes from the shared tableName field, not from the row.
		intoValue = tableName;
		break;
	case 4:		
		intoValue = currRow.currData[3];
		// NON_UNIQUE is true only for an index row whose currData[3] is Boolean false; a
		// statistics row or a non-Boolean value gives false.
		intoValue = new Boolean(type > 0 && intoValue instanceof Boolean && !((Boolean)intoValue).booleanValue());
		break;
	case 5:	
		break;		
	case 6:		
		if(type > 0) intoValue = currRow.currData[0];
		break;
	case 7:
		int appType;
		switch(type) {
		case 0:
			appType = DatabaseMetaData.tableIndexStatistic;
			break;
		default:
			appType = DatabaseMetaData.tableIndexOther;
			}
		intoValue = new Integer(appType);
		break;
	case 8:		
		// ORDINAL_POSITION reports the same number that selects the row kind.
		intoValue = currRow.currData[1];
		break;
	case 9:		
		if(type > 0) intoValue = currRow.currData[2];
		break;
	case 10:	
	case 11:		
	case 12:
	case 13:		
		break;
	default:
		throw PolyException.exception(29);
		}
	return intoValue;
	}

}
