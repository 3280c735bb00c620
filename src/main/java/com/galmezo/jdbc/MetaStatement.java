/*
 * Statement wrapper that the metadata result sets use to run their queries and track which result
 * set is current. close does nothing, so the statement stays open across metadata calls. The
 * underlying close happens only through remove, when the result set being released is the current
 * one.
 */
package com.galmezo.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MetaStatement extends PolyStatement {

public MetaStatement(PolyConnection connect) {
	super(connect, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	connect.add(this);
	}
	
public void close() {
	}

/**
 * The argument is ignored; activity depends only on the statement's closed flag.
 */
boolean isActive(ResultSet r) {
	return !closed;
	}
	
void remove(ResultSet r) { 
	if(results == r) {
		results = null;
		try {
			super.close();
		} catch(SQLException e) {
			}
		}
	}

void setResults(PolyResultSet r) {
	results = r;
	}
	
} /* MetaStatement */
