/*
 * Checks the message layer by writing an OutMessage into packets and reading them back as an
 * InMessage. It covers values split across packets in both byte orders, values ending on a packet
 * boundary, a single-packet message, request matching by client handle, the padded version string
 * and the output of What.
 */
package com.galmezo.jdbc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import org.junit.Test;

public class MessageTest {

/**
 * Resets the message, then copies only the used bytes of each packet it yields into a fresh
 * BytesInPacket with the chosen byte order, so the reader sees exactly what was written.
 */
static InMessage roundTrip(OutMessage out, boolean big) {
	out.reset();
	Vector packets = new Vector();
	for(OutPacket p; (p = out.next()) != null; ) {
		BytesInPacket b = (BytesInPacket)p;
		packets.add(new BytesInPacket(Arrays.copyOf(b.getBytes(), b.getLength()), b.getLength(), big, 1));
		}
	return new InMessage(packets);
	}

@Test
public void messageSplitOverPacketsInBothByteOrders() {
	byte[] bytes = new byte[45];
	Arrays.fill(bytes, (byte)7);
	String text = "a text of more than one packet, with \u00fcn\u00efcode";
	// The values cover types 1, 2, 3, 6, 7 and 8 plus a null. The null is declared as type 2 but
	// is expected to come back with descriptor 0.
	Object[] values = {42, "\u00e9t\u00e9", 2.5, true, bytes, new long[]{1, 0x80000000L}, null};
	int[] types = {1, 2, 3, 6, 7, 8, 2};
	for(boolean big : new boolean[]{true, false}) {
		// Packets of 32 bytes, with 50 as type and 7 and 9 as handles. The long text and the
		// values need more than five packets.
		OutMessage out = new OutMessage(() -> new BytesOutPacket(32, big, 1), 50, 7, 9);
		out.putU32(0xfedcba98L);
		out.putString(text);
		for(int i = 0; i < values.length; i++) out.putValue(values[i], types[i], 0, i);
		InMessage in = roundTrip(out, big);
		assertTrue(out.packets.size() > 5);
		int last = out.packets.size() - 1;
		// Byte 1 of each packet is expected to be 1 on the first, 3 on middle ones and 2 on the
		// last.
		for(int i = 0; i <= last; i++)
			assertEquals(i == 0 ? 1 : i < last ? 3 : 2, ((BytesInPacket)out.packets.get(i)).getBytes()[1]);
		assertEquals(50, in.hdrType);
		assertEquals(7, in.hdrClientHandle);
		assertEquals(9, in.getHdrServerHandle());
		assertEquals(0xfedcba98L, in.getU32());
		assertEquals(text, in.getString());
		for(int i = 0; i < values.length; i++) {
			int type = in.getDescr();
			assertEquals(values[i] == null ? 0 : types[i], type);
			assertEquals(i, in.getIndex());
			Object v = in.getValue(type);
			if(v instanceof byte[]) assertArrayEquals(bytes, (byte[])v);
			else if(v instanceof long[]) assertArrayEquals((long[])values[i], (long[])v);
			else assertEquals(values[i], v);
			}
		// Past the last value, both getDescr and getU32 are expected to return -1.
		assertEquals(-1, in.getDescr());
		assertEquals(-1, in.getU32());
		}
	}

@Test
public void valuesEndingAtAPacketEndStayWhole() {
	// The 20-byte packets make these values end exactly at a packet boundary; each must still read
	// back whole.
	OutMessage out = new OutMessage(() -> new BytesOutPacket(20, true, 1), 50, 7, 9);
	out.putU32(1);
	out.putValue(null, 1, 0, 3);
	out.putString("abcd");
	out.putU32(5);
	InMessage in = roundTrip(out, true);
	assertEquals(1, in.getU32());
	assertEquals(0, in.getDescr());
	assertEquals(3, in.getIndex());
	assertNull(in.getValue(0));
	assertEquals("abcd", in.getString());
	assertEquals(5, in.getU32());
	}

@Test
public void singlePacketMessageHasNoControlFlags() {
	OutMessage out = new OutMessage(() -> new BytesOutPacket(64, true, 0), 4, 0, 0);
	InMessage in = roundTrip(out, true);
	assertEquals(1, out.packets.size());
	// A single-packet message carries 0 in byte 1.
	assertEquals(0, ((BytesInPacket)out.packets.get(0)).getBytes()[1]);
	assertEquals(4, in.hdrType);
	}

@Test
public void requestDropsALateAnswerToAnotherHandle() throws Exception {
	Queue reply = new Queue();
	// This driver answers every send by queueing two replies, for client handles 1 and then 2, so
	// a request for handle 2 must skip the reply meant for handle 1.
	PacketDriver driver = new PacketDriver() {
		public void close() {}
		public void open(String host, int port, Properties prop) {}
		public InPacket recv(long timeend) { return null; }
		public void send(OutPacket p) {
			for(int client : new int[]{1, 2}) reply.addElement(roundTrip(new OutMessage(this, 35, client, 0), true));
			}
		};
	InMessage in = new MessageProcessor(driver, new PolyConnection(), 0, 0).request(reply, new OutMessage(driver, 34, 2, 0), 0, true);
	assertEquals(2, in.hdrClientHandle);
	}

@Test
public void versionIsPadded() {
	// The version is expected in two-digit, two-digit, four-digit form.
	assertEquals("05.01.0000", PolyVersion.DRIVER_PRODUCT_VERSION);
	}

@Test
public void whatPrintsItsLines() throws Exception {
	PrintStream old = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	System.setOut(new PrintStream(buf));
	try {
		// What sits in the default package and is called by reflection. Standard output is
		// captured and restored in finally; the test expects three lines, each starting with @(#).
		Class.forName("What").getMethod("main", String[].class).invoke(null, (Object)new String[0]);
	} finally {
		System.setOut(old);
		}
	String[] lines = buf.toString().trim().split("\n");
	assertEquals(3, lines.length);
	for(String line : lines) assertTrue(line.startsWith("@(#)"));
	}

}
