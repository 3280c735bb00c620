/*
 * Queues one update statement as a transaction item. It captures the statement's using values and
 * ids, and it writes them as an update when the commit message is built. After that it closes the
 * statement and stores the counts on it.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;

class TransactionUpdate implements TransactionOperation {

 protected long clientId;
 protected long serverId;
 protected PolyStatement statement;
 protected PolyItem[] using;

 public TransactionUpdate(PolyStatement s) {
  statement = s;
  using = statement.copyUsing();
  clientId = statement.clientId;
  serverId = statement.serverId;
  if (!statement.isPrepared())
    statement.resetStatement();
 }

 public void closeTransaction(int reason, long count, long rows, long id)
     throws SQLException {
  // Only unprepared statements are closed here, with the captured ids; the flag passed is true for
  // RECOVERY and FAILURE only.
  if (!statement.isPrepared())
    statement.closeStatement(clientId, serverId,
        reason == RECOVERY || reason == FAILURE, id);
  statement.rowCount = count;
  statement.actualCount = rows;
 }

 public long getClientTransId() {
  return 0;
 }

 public long getServerTransId() {
  return 0;
 }

 /**
  * Writes an update header carrying the captured ids, 1 and the number of using values, then the
  * values themselves.
  */
 public void putCommit(OutMessage msg) {
  statement.putUpdate(msg, clientId, serverId, 1,
      using.length);
  statement.usingSql(msg, using);
 }

 public void putServerId(OutMessage msg) {
 }

 public void startTransaction() {
 }

}
