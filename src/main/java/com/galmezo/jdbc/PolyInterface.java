package com.galmezo.jdbc;

/**
 * The connection's public API beyond JDBC.
 */
public interface PolyInterface {

long getDBVersion();
boolean isSQLAlterSupported();
boolean isSQLCallSupported();

} /* PolyInterface */
