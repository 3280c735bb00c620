package com.galmezo.jdbc;

/**
 * What the MessageProcessor calls on its connection.
 */
public interface Control {

void delta(InMessage in);
void dm(byte[] data, int offset, int len);
void ftMode(int mode);
boolean ftRecover();
void signalRefresh();
int timeoutException(boolean loginDialog);
void trace(String msg);

} /* Control */
