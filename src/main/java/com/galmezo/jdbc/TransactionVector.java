/*
 * Groups transaction items in a Vector and forwards each operation to every element in order. A
 * group can therefore sit inside another group as a single item. Each element is cast to
 * TransactionOperation when forwarded.
 */
package com.galmezo.jdbc;

import java.sql.SQLException;
import java.util.Vector;

public class TransactionVector extends Vector implements TransactionOperation {

 public void closeTransaction(int reason, long count, long rows, long id) {
  int size = size();
  // With two or more elements, every element receives zero for count and rows; a single element
  // gets the values unchanged.
  if (size > 1) {
    rows = count = 0;
  }
  for (int i = 0; i < size; ++i) {
   // A failing element's SQLException is dropped, so the remaining elements still close and the
   // vector is still cleared.
   try {
    ((TransactionOperation) elementAt(i)).closeTransaction(reason, count,
        rows, id);
   } catch (SQLException e) {
   }
  }
  removeAllElements();
 }

 /**
  * Extends Vector.contains to search nested TransactionVectors depth first, stopping at the first
  * match.
  */
 public boolean contains(Object o) {
  boolean b = super.contains(o);
  for (int i = 0, size = size(); !b && i < size; ++i) {
   Object oo = elementAt(i);
   b = oo instanceof TransactionVector && ((TransactionVector) oo).contains(o);
  }
  return b;
 }

 public long getClientTransId() {
  return 0;
 }

 public long getServerTransId() {
  return 0;
 }

 public void putCommit(OutMessage msg) {
  for (int i = 0, size = size(); i < size; ++i)
    ((TransactionOperation) elementAt(i)).putCommit(msg);
 }

 public void putServerId(OutMessage msg) {
  for (int i = 0, size = size(); i < size; ++i)
    ((TransactionOperation) elementAt(i)).putServerId(msg);
 }

 public void startTransaction() {
  for (int i = 0, size = size(); i < size; ++i)
    ((TransactionOperation) elementAt(i)).startTransaction();
 }

}
