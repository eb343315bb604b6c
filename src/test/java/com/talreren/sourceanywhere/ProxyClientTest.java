/*
 * Runs ProxyClient.connect against a fake proxy on a loopback port and checks its return code,
 * once for a target it cannot handle and once each for SOCKS5 and HTTP proxies that want a login.
 * throughProxy hosts the fake proxy on a second thread. That thread hands the socket's streams to
 * a Peer lambda scripted with the protocol's bytes, then waits for the client to hang up.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ProxyClientTest
{
	@Test
	void targetWithoutIPv4AddressGivesItsCode() throws Exception
	{
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			SocketConnection connection = new SocketConnection();
			// Nothing on the proxy side ever accepts or answers, so the 11305 for the target "::1"
			// has to come back without any reply from the proxy.
			assertEquals(11305, new ProxyClient().connect(connection, "127.0.0.1", proxy.getLocalPort(), "::1", 7777,
					1, false, "", ""));
			connection.close();
		}
	}

	@Test
	void longLoginsReachTheProxy() throws Exception
	{
		String user = "u".repeat(200), password = "p".repeat(700);
		AtomicReference<String> login = new AtomicReference<>();
		// SOCKS5: user name/password method, then the connect request
		assertEquals(0, throughProxy(2, user, "secret", (in, out) -> {
			in.readFully(new byte[4]);
			out.write(new byte[] { 5, 2 });
			in.readUnsignedByte();
			byte[] name = new byte[in.readUnsignedByte()];
			in.readFully(name);
			in.readFully(new byte[in.readUnsignedByte()]);
			login.set(new String(name));
			out.write(new byte[] { 1, 0 });
			in.readFully(new byte[10]);
			out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
		}));
		assertEquals(user, login.get());

		assertEquals(0, throughProxy(3, user, password, (in, out) -> {
			BufferedReader lines = new BufferedReader(new InputStreamReader(in));
			// Header lines are read up to the blank line that ends the request. The prefix
			// "Proxy-Authorization: Basic " is 27 characters, and the rest decodes to
			// user:password, here 200 + 1 + 700 = 901 characters.
			for (String line = lines.readLine(); !line.isEmpty(); line = lines.readLine())
				if (line.startsWith("Proxy-Authorization: Basic "))
					login.set(new String(Base64.getDecoder().decode(line.substring(27))));
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
		}));
		assertEquals(user + ":" + password, login.get());
	}

	interface Peer
	{
		void answer(DataInputStream in, OutputStream out) throws Exception;
	}

	private static int throughProxy(int type, String user, String password, Peer peer) throws Exception
	{
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Exceptions on this thread are swallowed, so a scripted exchange that goes wrong
			// shows up only as a wrong return code or login.
			Thread thread = new Thread(() -> {
				try (Socket socket = proxy.accept())
				{
					peer.answer(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
					socket.getInputStream().read(); // until the client closes
				}
				catch (Exception e)
				{
				}
			});
			thread.start();
			SocketConnection connection = new SocketConnection();
			try
			{
				return new ProxyClient().connect(connection, "127.0.0.1", proxy.getLocalPort(), "127.0.0.1", 7777,
						type, true, user, password);
			}
			finally
			{
				// The connection is closed before the join because the proxy thread sits in read
				// until the client hangs up; joining first would wait forever.
				connection.close();
				thread.join();
			}
		}
	}
}
