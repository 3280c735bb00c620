package com.galmezo.jdbc;

import java.sql.SQLException;

public class PolyMonitor {

protected Control control;

public PolyMonitor(Control control) {
	this.control = control;
	}

public synchronized void syncNotify() {
	notifyAll();
	}

/**
 * Waits on this monitor, whose lock the caller holds, until notified; past timeend (0 none) it
 * throws the connection's timeout exception, unless wait says to wait on.
 */
public void wait(long timeend, boolean wait) throws SQLException {
	wait(this, control, timeend, wait);
	}

static void wait(Object lock, Control control, long timeend, boolean wait) throws SQLException {
	long left = 0;
	if(timeend > 0 && !wait && (left = timeend - System.currentTimeMillis()) <= 0)
		throw PolyException.exception(control.timeoutException(false));
	try {
		lock.wait(left);
	} catch(InterruptedException ignor) {
		}
	}

} /* PolyMonitor */
