package com.galmezo.jdbc;

/**
 * One server of the URL: rwMode holds the rw/ro option flags, ftMode the mask of accepted modes.
 */
public class ServiceConnect {

public String suffix;
public String host;
public int port;
public int rwMode;
public int ftMode;
public String transportName;
public Class transportClass;

public ServiceConnect(String suffix, String host, int port, int rwMode, int ftMode) {
	this.suffix = suffix;
	this.host = host;
	this.port = port;
	this.rwMode = rwMode;
	this.ftMode = ftMode;
	}

public String toString() {
	return suffix;
	}

} /* ServiceConnect */
