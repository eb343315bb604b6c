/*
 * Checks that values written into one packet by PacketWriter come back unchanged through
 * PacketReader over a real loopback TCP connection, and that a string written straight onto a
 * SocketConnection also reads back unchanged. The listening socket has a backlog of one, so the
 * client can connect before accept is called, and a single thread holds both ends. The peer reads
 * only after the writer's exchange has returned.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class PacketEncodingTest
{
	@Test
	void valuesSurviveOnePacketOverASocket() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			SocketConnection client = new SocketConnection();
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()).isOk());
			SocketConnection peer = new SocketConnection();
			assertTrue(peer.attach(server.accept()).isOk());

			// The instant has a nonzero millisecond part, 456, so the round trip is checked to the
			// millisecond. Comparing getTimeInMillis ignores which time zone each Calendar
			// carries.
			Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			date.setTimeInMillis(1_700_000_123_456L);
			PacketWriter writer = new PacketWriter();
			writer.writeInt(-1544166084);
			writer.writeBoolean(true);
			writer.writeBoolean(false);
			writer.writeString("h\u00e9llo/ünïcode");
			writer.writeCalendar(date);
			// A SYSTEMTIME: year, month counted from 1, day of week, day, hour, minute, second, ms
			for (short field : new short[] { 2024, 12, 2, 31, 23, 59, 58, 765 })
				writer.writeShort(field);
			// 2000 ints are 8000 bytes, and they travel in the same packet as the values written
			// before them.
			for (int i = 0; i < 2000; i++)
				writer.writeInt(i); // grows past the initial buffer
			assertTrue(writer.exchange(client).isOk());

			PacketReader reader = new PacketReader();
			assertTrue(reader.exchange(peer).isOk());
			// Reads follow the write order value by value: int, two booleans, string, calendar,
			// the SYSTEMTIME shorts, then the 2000 ints.
			assertEquals(-1544166084, reader.readInt());
			assertTrue(reader.readBoolean());
			assertFalse(reader.readBoolean());
			assertEquals("h\u00e9llo/ünïcode", reader.readString());
			assertEquals(date.getTimeInMillis(), reader.readCalendar().getTimeInMillis());
			Calendar stamp = Calendar.getInstance();
			stamp.clear();
			// The SYSTEMTIME month 12 becomes Calendar.DECEMBER, which is 11 because Calendar
			// counts months from 0. stamp uses the default time zone, so readTimestamp is expected
			// to read the fields as local time. The day-of-week field, 2, plays no part in the
			// comparison.
			stamp.set(2024, Calendar.DECEMBER, 31, 23, 59, 58);
			stamp.set(Calendar.MILLISECOND, 765);
			assertEquals(stamp.getTimeInMillis(), reader.readTimestamp().getTimeInMillis());
			for (int i = 0; i < 2000; i++)
				assertEquals(i, reader.readInt());

			// A string written directly, not in a packet
			assertTrue(client.writeString("h\u00e9llo/ünïcode").isOk());
			TransferSettings raw = new TransferSettings();
			// readString returns only a status; the text itself comes back in raw.
			assertTrue(peer.readString(raw).isOk());
			assertEquals("h\u00e9llo/ünïcode", raw.getStringValue());
			client.close();
			peer.close();
		}
	}
}
