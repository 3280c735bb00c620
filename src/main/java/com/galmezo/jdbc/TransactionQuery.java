/*
 * Adds setting client and server ids, and ending with a status and an end-of-data flag.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;

public interface TransactionQuery extends TransactionOperation {

 void endTransaction(int reason, long status, boolean eof) throws SQLException;

 void setTransactionIds(long clientId, long serverId);
}
