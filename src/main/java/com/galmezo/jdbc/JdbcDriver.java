/*
 * Plugs the driver into java.sql: loading the class registers an instance with DriverManager,
 * acceptsURL matches the URL prefix, and connect hands the URL and properties to a new
 * PolyConnection.
 */
package com.galmezo.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcDriver implements Driver {

public static final String URL_PREFIX = "jdbc:galmezo:";
public static final int URL_PREFIX_LENGTH = URL_PREFIX.length();

static {
	// A failed registration is ignored, so loading the class never fails because of it.
	try {
		DriverManager.registerDriver(new JdbcDriver());
	} catch(SQLException ignor) {
		}
	}

public boolean acceptsURL(String url) {
	return checkUrl(url);
	}

public static boolean checkUrl(String url) {
	// Null gives false; the prefix match is case-sensitive.
	return url != null && url.startsWith(URL_PREFIX);
	}

public Connection connect(String url, Properties info) throws SQLException {
	return new PolyConnection().connect(url, info);
	}

public int getMajorVersion() {
	return PolyVersion.DRIVER_MAJOR_VERSION;
	}

public int getMinorVersion() {
	return PolyVersion.DRIVER_MINOR_VERSION;
	}

public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	throw new SQLFeatureNotSupportedException();
	}

public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
	// No connection properties are described to tools.
	return new DriverPropertyInfo[0];
	}

public boolean jdbcCompliant() {
	return false;
	}

} /* JdbcDriver */
