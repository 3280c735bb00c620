/*
 * Serves database metadata as a client-side result set that is filtered by name and can hold
 * several server result sets in turn. nextSet runs one query per call and, when live, keeps the
 * rows already read in setStore. finalSet reads out the last set, stores it, and rewinds to the
 * first stored set. next applies the name filter from parseFilter to currData[0] and moves on
 * through the stored sets. Subclasses override finalSet and into to give the collected rows their
 * metadata column layout.
 */
package com.galmezo.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class MetaResultSet extends PolyResultSet {

protected MetaStatement statement;
protected int type;
boolean firstTime = true;
protected String sqlString;
protected PolyItem[] using;
protected boolean live;
/**
 * Holds each completed server result set; setPtr indexes the next one to replay.
 */
protected Vector setStore = new Vector();
protected int setPtr = 0;
String tableName;		/* for index info; column rows carry their own */
protected String filterName;
protected int test;

public static final int LIKE = 1;
public static final int EQUAL = 2;
public static final int ALL = 3;
	
public MetaResultSet(MetaStatement statement, String sqlString, String filter,
	PolyItem[] using, boolean live) {
	super(statement, 1000);
	this.statement = statement;
	this.type = ResultSet.TYPE_SCROLL_INSENSITIVE;
	this.using = using;
	this.sqlString = sqlString;
	this.live = live;
	parseFilter(filter);
	}

/**
 * Reads whatever rows remain so the current set is complete before it is stored. With a live set,
 * next also removes rows that fail the filter. Read errors stop the loop without being reported.
 */
protected void completeSet() {
	if(currPtr < resultSet.size()) try {
		while(next()) ;
	} catch(SQLException e) {
			/* alarming but can be ignored */
			}
	}

void finalSet() {
	statement.setResults(this);
	type = ResultSet.TYPE_FORWARD_ONLY;
	// After finalSet, test is ALL, so the stored rows are replayed unfiltered. Matching already
	// happened while the sets were filled.
	serverRows.clear();
	completeSet();
	setStore.addElement(resultSet);
	resultSet = (Vector)setStore.elementAt(setPtr++);
	test = ALL;
	currPtr = -1;
	}

public java.sql.Statement getStatement() {
	return null;
	}

PolyItem[] getUsing() {
	return using;
	}

/**
 * SQL LIKE matching from position is in str against position js in tst. '_' matches any single
 * character. '%' tries every remaining start position recursively. The esc character makes the
 * following pattern character literal. For example, "abc" against "a%c" fails at start 1 ("bc"
 * against "c") and succeeds at start 2. Trailing '%' characters also match an exhausted string.
 */
public static boolean like(String str, int is, String tst, int js, char esc) {
	int ks, la = str.length(), ta = tst.length();
	for(ks= is; ks < la; ks++) {
		if(js >= ta) return false;
		char tch = tst.charAt(js++);
		switch(tch) {
		case '%':
			for(;;) {
				if(like(str, ks++, tst, js, esc)) {
					return true;
					}
				if(ks > la) return false;
				}
				
		case '_':		
			break;
					
		default:
			if(tch == esc && js < ta) tch = tst.charAt(js++);		
			if(tch == str.charAt(ks)) break;
			return false;
			}
		}
	while(js < ta && tst.charAt(js) == '%') js++;	
	return js >= ta;
	}

public boolean next() throws SQLException {
	boolean answer;
	boolean matched;
	// Locking on the shared connection keeps the statement's current results and type set for this
	// result set during the whole read.
	synchronized(statement.connect) {
	statement.setResults(this);
	statement.type = type;
	do {
		answer = super.next();
		if(answer) {
			matched = true;
			String key = (String)currRow.currData[0];
			switch(test) {
			case LIKE:
			    matched = like(key, 0, filterName, 0, '\\');
				break;					
			case EQUAL:
			    matched = filterName.equals(key);
			}
			if(!matched) {
				// Removing a rejected row and decrementing currPtr makes the next read land on the
				// element that shifted into its place.
				if(live) resultSet.removeElementAt(currPtr--);
				continue;
				}
			}
		else if(setPtr > 0 && setPtr < setStore.size()) {
			resultSet = (Vector)setStore.elementAt(setPtr++);
			currPtr = -1;
			continue;
			}
		break;		
	} while(true);
	return answer;
	}
	}

boolean nextSet() throws SQLException {
	return nextSet(sqlString);
	}

/**
 * Except on the first call, the previous server cursor is closed and the statement is reopened.
 * Rows already read are kept in setStore only when live; otherwise they are dropped along with the
 * old Vector.
 */
boolean nextSet(String sqlString) throws SQLException {
		if(firstTime) {
			firstTime = false;
			}
		else {
			close();
			statement.closed = false;
			}
		statement.setResults(this);
		statement.numUsing = using != null ? using.length : 0;
		serverRows.clear();
		if(resultSet.size() > 0) { 
			if(live) {
				completeSet();
				setStore.addElement(resultSet);
				}
			resultSet = new Vector();
			}
		currPtr = -1;
		long timeend = statement.getTimeend();
		statement.executePrepare(sqlString, statement.connect.newClientId(), timeend);
		intoDescr = statement.intoDescr;
		return execute(sqlString, using, timeend);
		}

protected void parseFilter(String filter) {
	filterName = filter;
	if(filterName == null || filterName.length() <= 0) {
		test = ALL;
	} else {
		boolean isLike = false;
		boolean escape = false;
		int lt = filterName.length();
		for(int i = 0; i < lt; i++) {
			switch(filterName.charAt(i)) {
			case '\\':
				// A backslash consumes the next character, so an escaped '%' or '_' does not make
				// the filter a pattern. A trailing backslash does not count as an escape.
				escape = ++i < lt || escape;
				break;
			case '%':
			case '_':
				isLike = true;
				}
			}
		/* drop escape characters when the name is matched exactly */
		if(escape && !isLike) {					
			StringBuffer sb = new StringBuffer();
			int is, js = 0;
			// Copies the text while dropping each backslash that has a following character. For
			// example, "my\\_tab" becomes "my_tab" and is then compared with equals.
			while((is = js) >= 0 && (js = filterName.indexOf('\\', js)) >= 0 && js + 1 < lt) {
				sb.append(filterName.substring(is, js)).append(filterName.charAt(js + 1));
				js += 2;
				}
			sb.append(filterName.substring(is, lt));
			filterName = sb.toString();
			}
		test = isLike ? LIKE : EQUAL;
	}
}
		 
}
