package com.galmezo.jdbc;

import java.sql.SQLException;
import java.util.Vector;

/**
 * Reads the server's messages: answers go to the waiting request's Queue, heartbeat answers (5)
 * are noted, and messages 6 and 7 are kept for refresh. A lost server, or no heartbeat answer
 * within heartbeatTimeout, calls Control.ftRecover.
 */
public class MessageProcessor extends Thread {

protected PacketDriver driver;
protected Control control;
protected int heartbeatInterval;
protected int heartbeatTimeout;
protected volatile Queue reply;
protected Vector unsolicited = new Vector();
protected volatile boolean closed;

public MessageProcessor(PacketDriver driver, Control control, int heartbeatInterval, int heartbeatTimeout) {
	this.driver = driver;
	this.control = control;
	this.heartbeatInterval = heartbeatInterval;
	this.heartbeatTimeout = heartbeatTimeout;
	}

public void close() {
	closed = true;
	driver.close();
	Queue q = reply;
	if(q != null) synchronized(q) {
		q.notifyAll();
		}
	}

/**
 * Hands the kept messages 6 and 7 to the connection, in the order they came.
 */
public void refresh(Queue reply) {
	InMessage in;
	while(true) {
		synchronized(unsolicited) {
			if(unsolicited.isEmpty()) return;
			in = (InMessage)unsolicited.remove(0);
			}
		if(in.hdrType == 6) control.ftMode((int)in.getU32());
		else control.delta(in);
		}
	}

/**
 * Sends out and waits for its answer, dropping answers to other client handles; null when the queue or this processor closes first.
 */
public InMessage request(Queue reply, OutMessage out, long timeend, boolean wait) throws SQLException {
	InMessage in;
	synchronized(reply) {
		reply.removeAllElements();
		this.reply = reply;
		sendReply(out);
		do {
			while(reply.isEmpty() && !reply.closed && !closed)
				PolyMonitor.wait(reply, control, timeend, wait);
			in = reply.isEmpty() ? null : (InMessage)reply.remove(0);
		} while(in != null && in.hdrClientHandle != out.hdrClientHandle);
		}
	refresh(reply);
	return in;
	}

public void run() {
	Vector packets = new Vector();
	long beat = System.currentTimeMillis(), sent = 0;
	while(!closed) {
		BytesInPacket p;
		try {
			long timeend = 0;
			if(heartbeatInterval > 0) {
				if(sent == 0 && System.currentTimeMillis() - beat >= heartbeatInterval) {
					sendReply(new OutMessage(driver, 4, 0, 0));
					sent = System.currentTimeMillis();
					}
				timeend = sent > 0 ? sent + heartbeatTimeout : beat + heartbeatInterval;
				}
			p = (BytesInPacket)driver.recv(timeend);
		} catch(PacketException e) {
			if(closed) break;
			if(e.getExceptionFlag() == 1 && sent == 0) continue;
			control.trace("server lost: " + e.getMessage());
			control.ftRecover();
			break;
			}
		control.trace("read:");
		control.dm(p.getBytes(), 0, p.getLength());
		packets.addElement(p);
		if((p.getBytes()[1] & 1) != 0) continue;
		InMessage in = new InMessage(packets);
		packets = new Vector();
		beat = System.currentTimeMillis();
		sent = 0;
		switch(in.hdrType) {
		case 5:
			break;
		case 6:
		case 7:
			unsolicited.addElement(in);
			control.signalRefresh();
			break;
		default:
			Queue q = reply;
			if(q != null) synchronized(q) {
				q.addElement(in);
				q.notifyAll();
				}
			}
		}
	}

/**
 * Sends a message that gets no answer; a failed send is left to the reader to notice.
 */
public void sendReply(OutMessage out) {
	try {
		synchronized(driver) {
			out.reset();
			control.trace("send:");
			for(OutPacket p; (p = out.next()) != null; ) {
				control.dm(((BytesInPacket)p).getBytes(), 0, ((BytesInPacket)p).getLength());
				driver.send(p);
				}
			}
	} catch(PacketException e) {
		control.trace("send failed: " + e.getMessage());
		}
	}

} /* MessageProcessor */
