/*
 * Answers JDBC column metadata queries for a PolyResultSet by reading its intoDescr array, which
 * holds one entry per column and is indexed from zero while JDBC numbers columns from one. Most
 * per-column methods first reject indexes below 1 or above the count captured at construction.
 * They then map the entry's numeric type code, maxSize or flags bits to the JDBC answer. Catalog,
 * schema, table and label come back as empty strings, and isReadOnly, isDefinitelyWritable and
 * isCaseSensitive delegate to isWritable and isChar, so they share those checks.
 */
package com.galmezo.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class PolyResultSetMetaData implements ResultSetMetaData {

 protected PolyResultSet resultSet;
 /**
  * Column count fixed at construction from intoDescr.length; every range check compares against
  * this value, not the live array length.
  */
 protected int count;

 public PolyResultSetMetaData(PolyResultSet rs) {
  resultSet = rs;
  count = rs.intoDescr.length;
 }

 public String getCatalogName(int column) throws SQLException {
  // error 8: column index out of range
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return "";
 }

 public String getColumnClassName(int column) throws SQLException {
  // Returns null for any column, without the range check the other methods make.
  return null;
 }

 public int getColumnCount() throws SQLException {
  return count;
 }

 public int getColumnDisplaySize(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // maxSize is narrowed to int and kept as the width for char, binary and any unlisted type code;
  // char with maxSize 0 reports 65536, and binary doubles the size, so maxSize 100 gives 200 and
  // maxSize 0 gives 131072.
  int l = (int) resultSet.intoDescr[column - 1].maxSize;
  switch (resultSet.intoDescr[column - 1].type) {
  case 1: // integer
   l = 11;
   break;
  case 2: // char
   if (l == 0)
     l = 65536;
   break;
  case 8: // datetime
   l = 26;
   break;
  case 3: // float
   l = 17;
   break;
  case 6: // bool
   l = 1;
   break;
  case 7: // binary
   if (l == 0)
     l = 65536;
   l *= 2;
   break;
  }
  return l;
 }

 public String getColumnLabel(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return "";
 }

 public String getColumnName(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return resultSet.intoDescr[column - 1].name;
 }

 public int getColumnType(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // Unlisted type codes, including 2 for char, fall back to VARCHAR.
  int i = Types.VARCHAR;
  switch (resultSet.intoDescr[column - 1].type) {
  case 1: // integer
   i = Types.INTEGER;
   break;
  case 3: // float
   i = Types.DOUBLE;
   break;
  case 6: // bool
   i = Types.BIT;
   break;
  case 7: // binary
   i = Types.BINARY;
   break;
  case 8: // datetime
   i = Types.TIMESTAMP;
   break;
  }
  return i;
 }

 public String getColumnTypeName(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // Default matches the VARCHAR fallback of getColumnType, so an unlisted type code is named char.
  String s = "char";
  switch (resultSet.intoDescr[column - 1].type) {
  case 1:
   s = "integer";
   break;
  case 3:
   s = "float";
   break;
  case 6:
   s = "bool";
   break;
  case 7:
   s = "binary";
   break;
  case 8:
   s = "datetime";
   break;
  }
  return s;
 }

 public int getPrecision(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // Uses the same size source as getColumnDisplaySize but in different units: binary multiplies by
  // 8, so maxSize 100 gives 800 and maxSize 0 gives 524288, while datetime reports 0.
  int l = (int) resultSet.intoDescr[column - 1].maxSize;
  switch (resultSet.intoDescr[column - 1].type) {
  case 1: // integer
   l = 10;
   break;
  case 2: // char
   if (l == 0)
     l = 65536;
   break;
  case 3: // float
   l = 15;
   break;
  case 6: // bool
   l = 1;
   break;
  case 7: // binary
   if (l == 0)
     l = 65536;
   l *= 8;
   break;
  case 8: // datetime
   l = 0;
   break;
  }
  return l;
 }

 public int getScale(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // Only float and datetime report a scale, 6 digits; every other type code reports 0.
  int i = 0;
  switch (resultSet.intoDescr[column - 1].type) {
  case 3: // float
   i = 6;
   break;
  case 8: // datetime
   i = 6;
   break;
  }
  return i;
 }

 public String getSchemaName(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return "";
 }

 public String getTableName(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return "";
 }

 public boolean isAutoIncrement(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return false;
 }

 public boolean isCaseSensitive(int column) throws SQLException {
  return isChar(column);
 }

 /**
  * Shared by isCaseSensitive; after the range check, true only for type code 2.
  */
 protected boolean isChar(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  boolean b = false;
  switch (resultSet.intoDescr[column - 1].type) {
  case 2: // char
   b = true;
   break;
  }
  return b;
 }

 public boolean isCurrency(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return false;
 }

 public boolean isDefinitelyWritable(int column) throws SQLException {
  return isWritable(column);
 }

 /**
  * Tests bit 2 of the entry's flags, so flags 6 gives columnNullable and flags 4 gives
  * columnNoNulls.
  */
 public int isNullable(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // flag 2: column may be null
  return (resultSet.intoDescr[column - 1].flags & 2) == 0 ? columnNoNulls
      : columnNullable;
 }

 /**
  * isReadOnly and isDefinitelyWritable both derive from the bit 4 test in isWritable, so they
  * always agree with it.
  */
 public boolean isReadOnly(int column) throws SQLException {
  return !isWritable(column);
 }

 public boolean isSearchable(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  return true;
 }

 public boolean isSigned(int column) throws SQLException {
  if (column < 1 || column > count)
    throw PolyException.exception(8);
  boolean b = false;
  // Only integer and float count as signed; bool, datetime, char, binary and unlisted codes report
  // false.
  switch (resultSet.intoDescr[column - 1].type) {
  case 1: // integer
   b = true;
   break;
  case 3: // float
   b = true;
   break;
  }
  return b;
 }

 public boolean isWrapperFor(Class iface) throws SQLException {
  return false;
 }

 public boolean isWritable(int column) throws SQLException {
  if (column < 1)
    throw PolyException.exception(8);
  if (column > count)
    throw PolyException.exception(8);
  // flag 4: column is writable
  return (resultSet.intoDescr[column - 1].flags & 4) != 0;
 }

 /**
  * Always fails with error 6, in line with isWrapperFor returning false.
  */
 public Object unwrap(Class iface) throws SQLException {
  throw PolyException.exception(6);
 }

}
