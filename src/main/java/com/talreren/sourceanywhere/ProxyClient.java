/*
 * Opens a SocketConnection to a proxy, then runs a SOCKS4, SOCKS5 or HTTP CONNECT handshake so the
 * connection reaches a target host and port. connect chooses the handshake from proxyType once the
 * proxy socket is open. Each handshake builds its request in a ByteBuffer's backing array, reads
 * either a fixed-length reply or one ending in CRLFCRLF, and maps the status and reply bytes to a
 * result code. The SOCKS requests carry an IPv4 address that resolveIPv4 resolves locally. The
 * HTTP request sends the host name as given.
 */
package com.talreren.sourceanywhere;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * Opens a tunnel to host:port through a proxy. Every method returns 0 on success or a
 * ProtocolCodes code: SOCKET_ERROR for an I/O failure, CANCELED when canceled,
 * PROXY_CONNECT_FAILED when the proxy can't be reached, PROXY_AUTH_FAILED for a rejected or
 * oversize login, REMOTE_CONNECT_FAILED when the host has no IPv4 address, PROXY_ERROR_RESPONSE
 * for an unexpected reply.
 */
public class ProxyClient {
	
	private int connectSocks5(SocketConnection connection, String host, int port, boolean authenticate, String user, String password)
	{
		assert (host != null);
		byte[] bytes = null;
		ByteBuffer buf = ByteBuffer.allocate(1025);
		ResponseStatus status;
		// The greeting offers both no-auth and username/password when authenticate is set;
		// otherwise it offers only no-auth.
		if (authenticate)
		{
				//VERSION NMETHODS METHODS
			buf.put((byte)5);
			buf.put((byte)2);				//number of methods
			buf.put((byte)0);				//no authentication required
			buf.put((byte)2);				//username/password authentication
			status = connection.write(buf.array(), 4);
			if (!status.isOk())
				if (!status.isCanceled())
					return ProtocolCodes.SOCKET_ERROR;
				else
					return ProtocolCodes.CANCELED;
				//VERSION METHOD
			buf.clear();
			status = connection.readFully(buf.array(), 2);
			if (!status.isOk())
				if (status.isCanceled())
					return ProtocolCodes.CANCELED;
				else
					return ProtocolCodes.SOCKET_ERROR;

			if (buf.get(0) != 5)
				return ProtocolCodes.PROXY_ERROR_RESPONSE;
			// Method 2 means the proxy chose username/password, so the credentials are sent as a
			// sub-negotiation.
			if (buf.get(1)==2)
			{
					//sub negotiate
				int index = 0;
				buf.clear();
				buf.put((byte)1);
					//length of user name
				byte[] userBytes = user.getBytes();
				int userLen = userBytes.length;
				// index counts the version byte and the user-length byte, then the name, then the
				// password-length byte. For user "ab" and password "xyz", the write length is
				// 2+2+1+3 = 8 bytes.
				index += 2;
				buf.put((byte)userLen);
				// The cast keeps only the low 8 bits, so names and passwords longer than 255 bytes
				// are rejected before anything is sent.
				if (userLen > 255)
					return ProtocolCodes.PROXY_AUTH_FAILED;

				buf.put(userBytes, 0, userLen);
				index += userLen;
					//length of password
				byte[] passwordBytes = password.getBytes();
				int passwordLen = passwordBytes.length;
				buf.put((byte)passwordLen);

				if (passwordLen > 255)
					return ProtocolCodes.PROXY_AUTH_FAILED;

				buf.put(passwordBytes, 0, passwordLen);
					//subnegotiate
				index ++;
				status = connection.write(buf.array(), index + passwordLen);
				if (!status.isOk())
					if (!status.isCanceled())
						return ProtocolCodes.SOCKET_ERROR;
					else
						return ProtocolCodes.CANCELED;
				
				buf.clear();
				bytes = buf.array();
				status = connection.readFully(bytes, 2);
				if (!status.isOk())
					if (status.isCanceled())
						return ProtocolCodes.CANCELED;
					else
						return ProtocolCodes.SOCKET_ERROR;
					
				// The second reply byte is the sub-negotiation status; 0 means the login was
				// accepted.
				if (buf.get(1) != 0)
					return ProtocolCodes.PROXY_AUTH_FAILED;
			}else{
				// The proxy must have picked method 0 (no auth); any other choice counts as an
				// auth failure.
				if (buf.get(1) != 0)
					return ProtocolCodes.PROXY_AUTH_FAILED;
			}
		}else{
			//VER NMETHODS METHODS
			buf.clear();
			buf.put((byte)5);
			buf.put((byte)1);
			buf.put((byte)0);
			status = connection.write(buf.array(), 3);

			if (!status.isOk())
				if (!status.isCanceled())
					return ProtocolCodes.SOCKET_ERROR;
				else
					return ProtocolCodes.CANCELED;

				//VERSION METHOD

			buf.clear();
			bytes = buf.array();
			status = connection.readFully(bytes, 2);
			if (!status.isOk())
				if (status.isCanceled())
					return ProtocolCodes.CANCELED;
				else
					return ProtocolCodes.SOCKET_ERROR;

			if (buf.get(0) != 5 || buf.get(1) != 0)
				return ProtocolCodes.PROXY_AUTH_FAILED;

		}

			//connect request
		buf.put((byte)5);
		// buf was cleared before the last read, and readFully fills the array without moving the
		// buffer's position, so the request starts at index 0. The bytes are VER 5, CMD 1
		// (CONNECT), RSV 0 and ATYP 1.
		buf.put((byte)1);
		buf.put((byte)0);
		buf.put((byte)1);		//address type ipV4
		// length ends at 4 header bytes plus 4 address bytes plus 2 port bytes, which is 10.
		int length = 4;
		byte[] ipv4 = new byte[4];
		if (!resolveIPv4(host, ipv4) )
			return ProtocolCodes.REMOTE_CONNECT_FAILED;
		buf.put(ipv4);
		length += 4;
		// ByteBuffer is big-endian by default, which matches network order; port 8080 is sent as
		// 0x1F 0x90.
		buf.putShort((short)port);
		length += 2;
		status = connection.write(buf.array(), length);
		if (!status.isOk())
			if (!status.isCanceled())
				return ProtocolCodes.SOCKET_ERROR;
			else
				return ProtocolCodes.CANCELED;
		buf.clear();
		//command reply
		// VER REP RSV ATYP BND.ADDR BND.PORT
		length = 10;
		// Reads exactly 10 bytes, the size of a reply whose bound address is IPv4.
		status =  connection.readFully(buf.array(), length);
		if (!status.isOk())
			if (status.isCanceled())
				return ProtocolCodes.CANCELED;
			else
				return ProtocolCodes.SOCKET_ERROR;
		
		// REP 0 means the proxy connected to the target.
		if (buf.get(0) != 5 || buf.get(1) !=0)
			return ProtocolCodes.PROXY_ERROR_RESPONSE;
		
		return 0;
		
	}
	
	public	int connectHttp(SocketConnection connection, String host, int port, boolean authenticate, String user, String password)
	{
		ResponseStatus status;
		ByteBuffer buf = ByteBuffer.allocate(1025);
		
		if (authenticate)
		{
			ByteBuffer inBuf = ByteBuffer.allocate(1025);
			String authString;
			
			// The 1024-byte limit on the two strings leaves room for the ':' in the 1025-byte
			// buffer.
			if (user.getBytes().length + password.getBytes().length > 1024)
				return ProtocolCodes.PROXY_AUTH_FAILED;

			inBuf.put(user.getBytes());
			inBuf.put((byte)':');
			inBuf.put(password.getBytes());
			
				//base64 code
			byte[]	credentials = new byte[inBuf.position()];
			inBuf.rewind();
			inBuf.get(credentials);
			authString = Base64.encode(credentials);
			byte[] request = ("CONNECT " + host + ":" + port + " HTTP/1.0\r\nProxy-Authorization: Basic " + authString + "\r\n\r\n" ).getBytes();
			// A long host or login can make the request exceed 1025 bytes, so buf is reallocated
			// to fit it.
			buf = ByteBuffer.allocate(Math.max(buf.capacity(), request.length));
			buf.put(request);
		}else{
			buf.put(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n" ).getBytes());
		}
			//Send claim
		byte[] bytes = buf.array();
		status = connection.write(bytes, buf.position());
		if (!status.isOk())
			if (!status.isCanceled())
				return ProtocolCodes.SOCKET_ERROR;
			else
				return ProtocolCodes.CANCELED;
			
			//Accept response code
		buf.clear();
		int crlfStart = 0;
		byte[] readBuf;
		int pos = 0;
		ByteBuffer inBuf = ByteBuffer.allocate(1025);
		// Reads the reply one byte per call, so the loop stops right after the blank line and
		// consumes none of the tunneled data.
		while (true)
		{
			inBuf.clear();
			readBuf = inBuf.array();
			status =  connection.readFully(readBuf, 1);

			if (!status.isOk())
				if (status.isCanceled())
					return ProtocolCodes.CANCELED;
				else
					return ProtocolCodes.SOCKET_ERROR;

			buf.put(inBuf.get());
			// crlfStart holds the position of a candidate "\r\n\r\n", 0 while none is found
			if (buf.get(pos) == '\r' && crlfStart == 0)
				crlfStart = pos;
			// pos is the index of the byte just stored. For "HTTP/1.0 200 OK\r\n\r\n" the '\r'
			// lands at 15, and the match ends at pos 18.
			if (crlfStart != 0)
			{
				// Each check fires only when pos reaches that offset from the candidate '\r'; a
				// mismatch drops the candidate.
				if (crlfStart + 1 == pos && buf.get(crlfStart+1) != '\n')
					crlfStart = 0;
				if (crlfStart + 2 == pos && buf.get(crlfStart+2) != '\r')
					crlfStart = 0;
				if (crlfStart + 3 == pos){
					if (buf.get(crlfStart+3) == '\n'){
						// Only the first 12 bytes are compared, case-insensitively, so "HTTP/1.1
						// 200" succeeds and any other status line is an error.
						String statusLine = new String(buf.array(), 0, 12);
						if (statusLine.compareToIgnoreCase("HTTP/1.0 200") == 0
							|| statusLine.compareToIgnoreCase("HTTP/1.1 200") == 0)
							return 0;
						else
							return ProtocolCodes.PROXY_ERROR_RESPONSE;
					}else
						crlfStart = 0;
				}
			}
			pos ++;
			// A header longer than 1025 bytes is treated as an error response.
			if (pos > 1024)
				return ProtocolCodes.PROXY_ERROR_RESPONSE;
		}
	}
	
	private	int connectSocks4(SocketConnection connection, String host, int port)
	{
		assert (host != null);
		ByteBuffer buf = ByteBuffer.allocate(1025);
		
		// The request is VN 4, CD 1 (CONNECT), the big-endian port, the IPv4 address and an empty
		// user id ended by a 0 byte, 9 bytes in all.
		buf.put((byte)4);
		buf.put((byte)1);
		buf.putShort((short)port);

		byte[] ipBuf = new byte[4];
		if (!resolveIPv4(host, ipBuf))
			return ProtocolCodes.REMOTE_CONNECT_FAILED;
		buf.put(ipBuf);
		buf.put((byte)0);	//user id
		byte[] bytes = buf.array();
		
		ResponseStatus status = connection.write(bytes, buf.position());
		if (!status.isOk())
			if (!status.isCanceled())
				return ProtocolCodes.SOCKET_ERROR;
			else
				return ProtocolCodes.CANCELED;
						
		int length = 8;
		buf.clear();
		bytes = buf.array();
		status = connection.readFully(bytes, length);
		if (!status.isOk())
			if (status.isCanceled())
				return ProtocolCodes.CANCELED;
			else
				return ProtocolCodes.SOCKET_ERROR;

		// The reply is 8 bytes, and code 90 in its second byte means the request was granted.
		if (buf.get(1) != 90)
			return ProtocolCodes.PROXY_ERROR_RESPONSE;
		
		return 0;
	}
	
	public	int connect(SocketConnection connection, String proxyIp, int proxyPort, 
			String host, int port,
			int proxyType, boolean authenticate, String user, String password)
	{
		assert (proxyType != 0);
		// A failed connection to the proxy itself is reported before any handshake starts.
		if (!connection.connect(proxyIp, proxyPort).isOk())
			return ProtocolCodes.PROXY_CONNECT_FAILED;

		switch(proxyType){
		case	1:		//SOCKS4
			return connectSocks4(connection, host, port);
		case	2:		//SOCKS5
			return connectSocks5(connection, host, port, authenticate, user, password);
		case	3:		//HTTP
			return connectHttp(connection, host, port, authenticate,user, password);
		// For any other nonzero proxyType, the connection stays open to the proxy and connect
		// returns 0.
		default:
			break;
		}
		return	0;
	}
	
	private	boolean	resolveIPv4(String host, byte[] ip)
	{
		try{
			// Copies the first IPv4 address among all addresses resolved for host into the
			// caller's 4-byte array. It returns false when the host is unknown or has only
			// non-IPv4 addresses.
			for (InetAddress address : InetAddress.getAllByName(host))
				if (address instanceof Inet4Address)
				{
					byte[] bytes = address.getAddress();
					for (int i =0;i<4;i++)
						ip[i] = bytes[i];
					return true;
				}
		}catch (UnknownHostException e)
		{
			return	false;
		}
		return false;
	}
}
