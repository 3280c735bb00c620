/*
 * Builds the driver's SQLExceptions from numeric codes, taking the standard text from message when
 * none is given, and turns server error replies into thrown exceptions.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;

/**
 * Makes the driver's SQLExceptions; the code is the vendor error code.
 */
public class PolyException {

/**
 * An error answer (type 3: U32 code, the server's text) or a type that is neither expected gives
 * exception(code, text).
 */
public static void checkException(InMessage in, int hdrType, int replyType, int code) throws SQLException {
	if(in.hdrType == 3) {
		// The server's own U32 code is read past; the thrown exception carries the caller's code,
		// with the server's text as its message.
		in.getU32();
		throw exception(code, in.getString());
		}
	// Either expected type passes, so a caller that wants a single type can give it twice.
	if(in.hdrType != hdrType && in.hdrType != replyType)
		throw exception(code, "Unexpected message type " + in.hdrType);
	}

public static SQLException exception(int code) {
	return exception(code, message(code));
	}

public static SQLException exception(int code, String text) {
	return new SQLException(text, null, code);
	}

public static SQLException exception(int code, Throwable cause) {
	// The standard text and the cause's message are joined: code 12 with a cause whose message is
	// "refused" gives "Connection failed: refused", with the cause kept.
	return new SQLException(message(code) + ": " + cause.getMessage(), null, code, cause);
	}

static String message(int code) {
	switch(code) {
	case 1: return "Invalid URL";
	case 3: return "Closed";
	case 4: return "Server not responding";
	case 5: return "No current row";
	case 6: return "Not supported";
	case 7: return "Metadata not available";
	// Codes 8 and 29 share one text; an unlisted code falls through to "Error " plus the number,
	// e.g. "Error 2".
	case 8:
	case 29: return "Column index out of range";
	case 12: return "Connection failed";
	case 22: return "Transaction failed";
	case 28: return "Connection is closed";
	case 32: return "Logout failed";
	case 33: return "Result set type not supported";
	case 34: return "Concurrency not supported";
	case 35: return "Login timed out";
	case 36: return "Request timed out";
	case 37: return "Transaction lost";
	case 40: return "Failover timed out";
	case 41: return "Connection is readonly";
		}
	return "Error " + code;
	}

} /* PolyException */
