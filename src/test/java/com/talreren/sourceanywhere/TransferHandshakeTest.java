/*
 * Tests the client's transfer handshake and error reporting against a scripted peer thread on a
 * loopback socket. Each peer accepts one connection, answers the handshake through answer, may
 * play part of a download, then waits for the client to close. Meanwhile the test drives
 * FileTransferManager over a TransferSession pointed at that port and checks the request's
 * outcome.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class TransferHandshakeTest
{
	// Reads the client's magic and answers the handshake, unencrypted, with the given magic and version list.
	private static void answer(SocketConnection co, int magic, String versions)
	{
		// The client's magic is read and discarded, so the peer answers whatever the client sends.
		co.readInt(new TransferSettings());
		co.writeInt(magic);
		co.writeString(versions);
		co.writeBoolean(true);
		co.writeInt(0);
		co.writeString("");
		co.writeBoolean(false);
		co.writeInt(0);
		co.writeBoolean(false);
		co.writeBoolean(false);
		co.writeBoolean(false);
	}

	// A peer that answers the handshake with the given magic and version list.
	private static String refusal(int magic, String versions) throws Exception
	{
		// Port 0 lets the system pick a free port, and a backlog of 1 suffices for the single
		// client connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread peer = new Thread(() -> {
				SocketConnection co = new SocketConnection();
				try
				{
					co.attach(server.accept());
				}
				catch (IOException e)
				{
					return;
				}
				answer(co, magic, versions);
				co.readFully(new byte[1], 1); // until the client closes
				co.close();
			});
			peer.start();

			TransferSession session = new TransferSession();
			session.configure("127.0.0.1", server.getLocalPort(), 0, "", 0, false, "", "", new byte[16], "");
			RequestInfo request = new RequestInfo();
			request.localPath = "unused.txt";
			RequestInfoList list = new RequestInfoList();
			list.add(request);
			new FileTransferManager().startUpload(list, false, false, 1, 0,
					System.getProperty("java.io.tmpdir"), session, new SAWLowLevelInner());
			// Joining waits for the peer's blocking read to end, so the transfer must have closed
			// its connection by the time it returns.
			peer.join();
			assertFalse(request.succeeded);
			return request.resultMessage;
		}
	}

	@Test
	void errorAfterDownloadedContentsIsReportedForEachFile() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Thread peer = new Thread(() -> {
				SocketConnection co = new SocketConnection();
				try
				{
					co.attach(server.accept());
				}
				catch (IOException e)
				{
					return;
				}
				// -1544166084 is 0xA3F5E53C as a signed int, the magic the replacement server also
				// sends, so this handshake is accepted.
				answer(co, -1544166084, "5.2");
				new PacketReader().exchange(co); // the download request
				PacketWriter contents = new PacketWriter();
				// Contents as the replacement server streams them: the total length, then the
				// bytes, in one packet.
				contents.writeInt(3);
				contents.writeBytes("abc".getBytes(), 3);
				contents.exchange(co);
				co.writeInt(-1); // an error instead of the dates
				co.readFully(new byte[1], 1); // until the client closes
				co.close();
			});
			peer.start();

			OperationResultList results = new OperationResultList();
			SAWLowLevelInner owner = new SAWLowLevelInner()
			{
				@Override
				public void onOperateResultSend(OperationResultList records)
				{
					results.addAll(records);
				}
			};
			TransferSession session = new TransferSession();
			session.configure("127.0.0.1", server.getLocalPort(), 0, "", 0, false, "", "", new byte[16], "");
			RequestInfo request = new RequestInfo();
			request.fileSize = 3;
			request.localPath = "unused.txt";
			request.description = "Getting $/a.txt";
			RequestInfoList list = new RequestInfoList();
			list.add(request);
			new FileTransferManager().startDownload(list, false, false, 1, 0,
					System.getProperty("java.io.tmpdir"), session, owner);
			peer.join();
			assertFalse(request.succeeded);
			// The failure after the contents yields exactly one failed result, whose message joins
			// the request description to the socket error text.
			assertEquals(1, results.size());
			assertFalse(((OperationResult) results.get(0)).success);
			assertEquals("Getting $/a.txt : Socket error occurs", ((OperationResult) results.get(0)).message);
		}
	}

	@Test
	void refusedHandshakeGivesItsMessage() throws Exception
	{
		// A wrong magic gives the not-a-server message; the right magic with a version list
		// lacking 5.2 gives the incompatibility message.
		assertEquals("Connected to a not Talreren SourceAnywhere for VSS server", refusal(12345, "5.2"));
		assertEquals("This client is not compatible with the server. Please contact your system administrator.",
				refusal(-1544166084, "5.1,6.0"));
	}
}
