/*
 * Drives the client socket classes against a loopback ServerSocket: a stop request that ends a
 * pending read, a bound local port kept through connect, and encrypted packets that only a reader
 * holding the same key decodes.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ConnectionClientTest
{
	@Test
	void stopRequestEndsABlockedReadAsCanceled() throws Exception
	{
		// A backlog of one lets the client's connect complete although the test never accepts that
		// connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			ConnectionClient client = new ConnectionClient();
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()).isOk());
			new Thread(() -> {
				try
				{
					// The delay gives the main thread time to block in readInt; an interrupt only
					// shortens the wait, and the stop request is made either way.
					Thread.sleep(300);
				}
				catch (InterruptedException e)
				{
				}
				client.requestStop();
			}).start();

			// The peer never writes, so only the stop request can end this read.
			assertTrue(client.readInt(new TransferSettings()).isCanceled());
			// Canceling the read also drops the connection.
			assertTrue(!client.isConnected());
		}
	}

	@Test
	void connectKeepsTheBoundLocalAddress() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			SocketConnection client = new SocketConnection();
			// Port 0 lets the system pick the local port, which is read back before connect so the
			// peer's view of it can be compared.
			assertTrue(client.bind("127.0.0.1", 0).isOk());
			int localPort = client.getSocket().getLocalPort();
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()).isOk());
			try (Socket peer = server.accept())
			{
				assertEquals(localPort, peer.getPort());
			}
			client.close();
		}
	}

	@Test
	void encryptedPacketIsReadBackOnlyWithItsKey() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			ConnectionClient client = new ConnectionClient();
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()).isOk());
			SocketConnection peer = new SocketConnection();
			peer.attach(server.accept());
			byte[] key = "0123456789abcdef".getBytes();

			SocketSendEncryptedBuffer writer = new SocketSendEncryptedBuffer();
			writer.setKey(key);
			// Two identical packets are sent: the plain reader uses up the first, and the keyed
			// reader reads the second.
			for (int i = 0; i < 2; i++)
			{
				writer.reset();
				writer.writeInt(-1544166084);
				writer.writeString("check in");
				assertTrue(writer.exchange(client).isOk());
			}

			PacketReader plain = new PacketReader();
			assertTrue(plain.exchange(peer).isOk());
			// Read without the key, the first int differs from the one written.
			assertNotEquals(-1544166084, plain.readInt());

			SocketRecvEncryptedBuffer reader = new SocketRecvEncryptedBuffer();
			reader.setKey(key);
			assertTrue(reader.exchange(peer).isOk());
			assertEquals(-1544166084, reader.readInt());
			assertEquals("check in", reader.readString());
			client.close();
			peer.close();
		}
	}
}
