/*
 * JDBC database metadata with a setter that binds it to a PolyConnection.
 */
package com.galmezo.jdbc;

public interface PolyDatabaseMetaData extends java.sql.DatabaseMetaData {

void setConnection(PolyConnection connect);

} /* PolyDatabaseMetaData */
