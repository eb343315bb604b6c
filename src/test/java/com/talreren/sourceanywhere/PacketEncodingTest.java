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

			Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			date.setTimeInMillis(1_700_000_123_456L);
			PacketWriter writer = new PacketWriter();
			writer.writeInt(-1544166084);
			writer.writeBoolean(true);
			writer.writeBoolean(false);
			writer.writeString("h\u00e9llo/ünïcode");
			writer.writeCalendar(date);
			for (int i = 0; i < 2000; i++)
				writer.writeInt(i); // grows past the initial buffer
			assertTrue(writer.exchange(client).isOk());

			PacketReader reader = new PacketReader();
			assertTrue(reader.exchange(peer).isOk());
			assertEquals(-1544166084, reader.readInt());
			assertTrue(reader.readBoolean());
			assertFalse(reader.readBoolean());
			assertEquals("h\u00e9llo/ünïcode", reader.readString());
			assertEquals(date.getTimeInMillis(), reader.readCalendar().getTimeInMillis());
			for (int i = 0; i < 2000; i++)
				assertEquals(i, reader.readInt());
			client.close();
			peer.close();
		}
	}
}
