/*
 * Declares what a pending transaction item must do: write its commit data and server id into an
 * OutMessage, start, and close with one of the five reason codes given here.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;

public interface TransactionOperation {

 final static int COMMIT = 1;
 final static int ROLLBACK = 2;
 final static int FAILURE = 3;
 final static int RECOVERY = 4;
 final static int ERROR = 5;

 void closeTransaction(int reason, long count, long rows, long id)
     throws SQLException;

 long getClientTransId();

 long getServerTransId();

 void putCommit(OutMessage message);

 void putServerId(OutMessage message);

 void startTransaction();

}
