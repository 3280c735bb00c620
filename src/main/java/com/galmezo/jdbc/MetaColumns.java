/*
 * Builds the column-description rows for database metadata by reading each server row in currData
 * and turning it into the standard column layout on demand. finalSet, run after the inherited row
 * gathering, installs the column descriptors that readers see. into then works out one column at a
 * time from the current row. The type key in currData[1] goes through the types table, and every
 * type-dependent column (data type, type name, size, digits, radix, octet length) is derived from
 * the resulting java.sql.Types code.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

public class MetaColumns extends MetaResultSet {

public MetaColumns(MetaStatement statement,
	String sqlString, String filter, 
	PolyItem[] using, boolean live) throws SQLException 
	{
	super(statement, sqlString, filter, using, live);
	}

void finalSet() {
	super.finalSet();
	// Replaces the descriptors taken from the server statement with the eighteen result columns;
	// into answers indexes 1 to 18 to match.
	intoDescr = new PolyDescr[]{
		new PolyDescr(2, 2, 0, 128, "TABLE_CAT"),
		new PolyDescr(2, 2, 1, 128, "TABLE_SCHEM"),
		new PolyDescr(2, 0, 2, 128, "TABLE_NAME"),
		new PolyDescr(2, 0, 3, 128, "COLUMN_NAME"),
		new PolyDescr(1, 0, 4, 10, "DATA_TYPE"),
		new PolyDescr(2, 0, 5, 128, "TYPE_NAME"),
		new PolyDescr(1, 0, 6, 10, "COLUMN_SIZE"),
		new PolyDescr(1, 2, 7, 10, "BUFFER_LENGTH"),
		new PolyDescr(1, 0, 8, 10, "DECIMAL_DIGITS"),
		new PolyDescr(1, 0, 9, 10, "NUM_PREC_RADIX"),
		new PolyDescr(1, 0, 10, 10, "NULLABLE"),
		new PolyDescr(2, 2, 11, 254, "REMARKS"),
		new PolyDescr(2, 2, 12, 254, "COLUMN_DEF"),
		new PolyDescr(1, 2, 13, 10, "SQL_DATA_TYPE"),
		new PolyDescr(1, 2, 14, 10, "SQL_DATETIME_SUB"),
		new PolyDescr(1, 0, 15, 10, "CHAR_OCTET_LENGTH"),
		new PolyDescr(1, 0, 16, 10, "ORDINAL_POSITION"),
		new PolyDescr(2, 0, 17, 128, "IS_NULLABLE") };
	}

/**
 * Keys are the server's type spellings and are matched exactly, so a differently cased key such as
 * "CHAR" is not found. "char" and "varchar" both map to VARCHAR.
 */
static public final Hashtable types = new Hashtable();

static { 
	types.put("char", new Integer(java.sql.Types.VARCHAR));
	types.put("varchar", new Integer(java.sql.Types.VARCHAR));
	types.put("integer", new Integer(java.sql.Types.INTEGER));
	types.put("float", new Integer(java.sql.Types.DOUBLE));
	types.put("bool", new Integer(java.sql.Types.BIT));
	types.put("datetime", new Integer(java.sql.Types.TIMESTAMP));
	types.put("binary", new Integer(java.sql.Types.BINARY));
	}

/**
 * Any key not in the table gives Types.OTHER. Every type-dependent switch in into falls to its
 * default for OTHER: type name null, size 0, digits 0, radix 0.
 */
protected int getJavaType(Object type) {
	Object jType = types.get(type);
	return jType != null ? ((Integer)jType).intValue() : java.sql.Types.OTHER;
	}
	
/**
 * Row layout used here: currData[0] is the column name, [1] the type key, [2] the declared width,
 * [3] a Boolean whose true value means the column is not nullable, and [4] the table name.
 * intoValue is cleared first so that cases which only break return null.
 */
protected Object into(int index) throws SQLException {
	intoValue = null;
	if(!statement.isActive(this)) throw PolyException.exception(3, "ResultSet is closed");
	if(currRow == null) throw PolyException.exception(5);
	String type;
	switch(index) {
	case 1:		
	case 2:		
		intoValue = "";
		break;
	case 3:		
		intoValue = currRow.currData[4];
		break;
	case 4:		
		intoValue = currRow.currData[0];	/* name */
		break;
	case 5:		
		// DATA_TYPE is the mapped code itself, so "bool" yields Types.BIT and an unknown key
		// yields Types.OTHER.
		intoValue = new Integer(getJavaType(currRow.currData[1]));
		break;
	case 6:		
		// The name comes back from the mapped code rather than the raw key, so "char" reports
		// "varchar", "bool" reports "bit" and "datetime" reports "timestamp".
		switch(getJavaType(currRow.currData[1])) {
		case java.sql.Types.BIT: type = "bit"; break;
		case java.sql.Types.BINARY: type = "binary"; break;
		case java.sql.Types.VARCHAR: type = "varchar"; break;
		case java.sql.Types.INTEGER: type = "integer"; break;
		case java.sql.Types.DOUBLE: type = "float"; break;
		case java.sql.Types.TIMESTAMP: type = "timestamp"; break;
		default: type = null;
			}
		intoValue = type;
		break;
	case 7:		
		int columnSize = 0;
		switch(getJavaType(currRow.currData[1])) {
		case java.sql.Types.BIT: columnSize = 1; break;
		case java.sql.Types.INTEGER: columnSize = 10; break;
		case java.sql.Types.DOUBLE: columnSize = 15; break;
		case java.sql.Types.TIMESTAMP: columnSize = 23; break;
		case java.sql.Types.BINARY: 
			Object w = currRow.currData[2];
			// A missing or non-positive width counts as 65536. For BINARY the byte count is then
			// multiplied by 8: a width of 100 gives 800, and no width gives 524288.
			columnSize = (w == null || ((Number)w).intValue() <= 0) ? 65536 : ((Number)w).intValue();
			columnSize*=8; 
			break;
		case java.sql.Types.VARCHAR:
			w = currRow.currData[2];
			columnSize = (w == null || ((Number)w).intValue() <= 0) ? 65536 : ((Number)w).intValue();
			break;
			}
		intoValue = new Integer(columnSize);
		break;
	case 8:		
		break;
	case 9:		
		// Only TIMESTAMP reports three fractional digits; every other type reports 0.
		int scale = 0;
		switch(getJavaType(currRow.currData[1])) {
		case java.sql.Types.TIMESTAMP:
			scale = 3;	/* milis */
			}
		intoValue = new Integer(scale);
		break;
	case 10:	
		// BIT, BINARY and DOUBLE report radix 2; TIMESTAMP, VARCHAR and INTEGER report radix 10;
		// unmapped types report 0.
		int radix = 0;
		switch(getJavaType(currRow.currData[1])) {
		case java.sql.Types.BIT:
		case java.sql.Types.BINARY:
		case java.sql.Types.DOUBLE:
			radix = 2;	
			break;
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.INTEGER:
			radix = 10;	
			}
		intoValue = new Integer(radix);
		break;
	// CHAR_OCTET_LENGTH is filled only for VARCHAR, using the same width fallback of 65536. Every
	// other type leaves it null.
	case 16:	
		if(getJavaType(currRow.currData[1]) == java.sql.Types.VARCHAR) {
			Object w = currRow.currData[2];
			int octetLength = (w == null || ((Number)w).intValue() <= 0) ? 65536 : ((Number)w).intValue();
			intoValue = new Integer(octetLength);
			}
		break;
	case 18:				
		// IS_NULLABLE and NULLABLE both read the same flag: true gives "NO" and 0, false gives
		// "YES" and 1.
		intoValue = ((Boolean)currRow.currData[3]).booleanValue() ? "NO" : "YES";
		break;
	case 11:		
		intoValue = new Integer(((Boolean)currRow.currData[3]).booleanValue() ? 0 : 1);
		break;
	case 12:		
	case 13:
	case 14:
	case 15:
	case 17:
		break;
	default:
		throw PolyException.exception(29);
	}
	return intoValue;
	}
}
