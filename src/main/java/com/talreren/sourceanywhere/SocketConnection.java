/*
 * Wraps a TCP socket, optionally upgraded to TLS, and exchanges big-endian primitives and
 * length-prefixed strings over it, reporting each outcome as a ResponseStatus instead of throwing.
 * connect or attach sets up the socket, then initStreams builds buffered data streams over it.
 * Each write method ends in write and each read method ends in readFully on those streams.
 * startTls wraps the connected socket and sets the secure flag, which makes initStreams rebuild
 * the streams over the TLS socket. close clears the streams, the flag and both sockets, and
 * afterwards reads and writes report errors because the stream fields are null.
 */
package com.talreren.sourceanywhere;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketConnection
{
	protected DataOutputStream output = null;
	protected DataInputStream input = null;
	
	protected OutputStream rawOutput = null;
	protected InputStream rawInput = null;
	protected Socket socket = null;
	/**
	 * Set by startTls; initStreams uses it instead of socket while secure is true.
	 */
	protected Socket sslSocket = null;
	
	protected boolean secure = false;
	protected int timeout = 0;
	
	public SocketConnection()
	{
		// Starts with an unconnected socket so that bind can run before connect.
		socket = new Socket();
	}
	
	public void setTimeout(int timeoutMillis)
	{
		timeout = timeoutMillis;
	}
	
	public int getTimeout()
	{
		return timeout;
	}
	
	public void clearStopRequest()
	{
	}
	
	public void requestStop()
	{
	}
	
	/**
	 * Each field is nulled in finally even when close throws, so write and readFully then see null
	 * and report an error instead of using a dead stream.
	 */
	protected void closeStreams()
	{
		if (rawOutput != null)
		{
			try
			{
				rawOutput.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				rawOutput = null;
			}
		}
		
		if (rawInput != null)
		{
			try
			{
				rawInput.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				rawInput = null;
			}
		}		

		if (output != null)
		{
			try
			{
				output.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				output = null;
			}
		}

		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				input = null;
			}
		}
	}
	
	/**
	 * Streams come from sslSocket when startTls has set secure, otherwise from the plain socket;
	 * on IOException the whole connection is closed and the status is marked canceled.
	 */
	protected ResponseStatus initStreams()
	{
		ResponseStatus status = new ResponseStatus();
		
		if (secure == false)
		{	
			try
			{
				rawOutput = socket.getOutputStream();
				rawInput = socket.getInputStream();
				
				// The data streams wrap the same socket streams as the raw fields, buffered so
				// that a multi-byte value goes out in one flush.
				output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				
				status.reset();
			}
			catch (IOException e)
			{
				close();
				status.setCanceled();
			}
			
			return status;
		}
		
		try
		{
			rawOutput = sslSocket.getOutputStream();
			rawInput = sslSocket.getInputStream();
			
			output = new DataOutputStream(new BufferedOutputStream(sslSocket.getOutputStream()));
			input = new DataInputStream(new BufferedInputStream(sslSocket.getInputStream()));
			
			status.reset();
		}
		catch (IOException e)
		{
			close();
			status.setCanceled();
		}
		
		return status;
	}
	
	public ResponseStatus attach(Socket sock)
	{
		// close runs first, so the previous socket is closed and secure is cleared; the new socket
		// then gets plain streams.
		close();
		
		socket = sock;
		return initStreams();
	}

	public ResponseStatus connect(String host, int port)
	{
		ResponseStatus status = new ResponseStatus();
		try
		{
			// A socket that bind set up and nothing connected yet keeps its local address.
			if (socket.isClosed() || socket.isConnected())
			{
				socket = new Socket();
			}
			
			socket.connect(new InetSocketAddress(host, port));
			
			initStreams();
			
			status.reset();
		}
		catch (Exception e)
		{
			// Any exception, such as an unreachable host or an unresolvable name, closes
			// everything and returns an error status.
			close();
			status.setError();
		}
		
		return status;
	}
	
	public void close()
	{
		// Each step swallows its own failure so the later steps still run; sslSocket keeps its
		// closed instance until startTls replaces it.
		closeStreams();

		secure = false;
		
		try
		{
			if (sslSocket != null)
			{
				sslSocket.close();
			}
		}
		catch (Exception e)
		{
		}
		
        try
        {
    		if (socket != null)
    		{
    			socket.close();
    		}
        }
        catch(Exception e)
        {
        }
	}
	
	public String getRemoteAddress()
	{
		// Returns an empty string rather than throwing when there is no live connection; startTls
		// passes this value as the TLS peer host.
		if (isConnected() == false)
		{
			return "";
		}
		
		return socket.getInetAddress().getHostAddress();
	}
	
	public String getLocalAddress()
	{
		return socket.getLocalAddress().getHostAddress();
	}	
	
	public ResponseStatus bind(String localAddress, int port)
	{
		ResponseStatus status = new ResponseStatus();
		try
		{
			// Any socket that has already connected counts as bound, so bind after connect fails;
			// a successful bind is kept because connect reuses an unconnected, open socket.
			if (socket.isBound() == true)
			{
				status.setError();
			}
			else
			{
				socket.bind(new InetSocketAddress(localAddress, port));
				status.reset();
			}
		}
		catch (IOException e)
		{
			status.setError();
		}
		
		return status;
	}

	// 1 byte
	public ResponseStatus writeByte(byte value)
	{
		ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put(value);
        return write(buffer.array(), 1);
	}
		
	// 4 bytes, sent as an int
	public ResponseStatus writeBoolean(boolean value)
	{
		if (value == true)
		{
			// True is sent as the int 0x01000000, whose bytes on the wire are 01 00 00 00; false
			// is four zero bytes.
			return writeInt(0x01000000);	
		}
		else
		{
			return writeInt(0x00000000);
		}
	}
	
	// 2 bytes
	public ResponseStatus writeShort(short value)
	{
		// ByteBuffer writes big-endian, so writeShort((short) 258) sends 01 02, and the other
		// write helpers follow the same byte order.
		ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(value);
        return write(buffer.array(), 2);
	}
	
	// 4 bytes
	public ResponseStatus writeInt(int value)
	{
		ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        return write(buffer.array(), 4);
	}
	
	// 8 bytes
	public ResponseStatus writeLong(long value)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(value);
        return write(buffer.array(), 8);
	}	
	
	// 4 bytes
	public ResponseStatus writeFloat(float value)
	{
		ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putFloat(value);
        return write(buffer.array(), 4);
	}
	
	// 8 bytes
	public ResponseStatus writeDouble(double value)
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putDouble(value);
        return write(buffer.array(), 8);
	}	
	
	// write low level bytes method
	public ResponseStatus write(byte[] bytes, int length)
	{
		ResponseStatus status = new ResponseStatus();
		try
		{
			// Fails at once when no streams exist; otherwise it writes the first length bytes and
			// flushes, so each call reaches the socket before returning.
			if (output == null)
			{
				status.setError();
				return status;
			}
			
			output.write(bytes, 0, length);
			
			output.flush();
			
			status.reset();
		}
		catch (IOException e)
		{
			status.setError();
		}
		
		return status;
	}

	public ResponseStatus writeString(String value)
	{
		// Encoded with the platform default charset and preceded by its byte count as a 4-byte
		// int, so "abc" in an ASCII-compatible charset goes out as 00 00 00 03 61 62 63.
		byte[] bytes = value.getBytes();
		ResponseStatus status = writeInt(bytes.length);
		
		if (status.isOk())
		{
			status = write(bytes, bytes.length);	
		}
		
		return status;
	}
	
	public ResponseStatus readFully(byte[] buf, int length)
	{
		ResponseStatus status = new ResponseStatus();
		if (input == null)
		{
			status.setError();
			return status;
		}
		
		// A zero length succeeds without touching the stream.
		if (length == 0)
		{
			status.reset();
			return status;
		}
		
		int left = length;
		
		try
		{
			// One read may return fewer bytes than asked, so the loop reads into the next free
			// offset; for length 8 and a first read of 3, the next read fills from offset 3 and
			// asks for 5.
			while (left > 0)
			{
				int bytesCount = input.read(buf, length-left, left);
				// End of stream before all bytes arrive is an error, and left stays above zero, so
				// the status is not reset.
				if (bytesCount == -1)
				{
					status.setError();
					break;
				}
				
				left = left - bytesCount;
			}
			
			if (left == 0)
			{
				status.reset();
			}
		}
		catch (IOException e)
		{
			status.setError();
		}
		
		return status;
	}
	
	public ResponseStatus readByte(TransferSettings value)
	{
		byte[] buffer = new byte[1];
		ResponseStatus status = readFully(buffer, 1);
		if (status.isOk() == false)
		{
			return status;
		}

		value.setByteValue(buffer[0]);
		return status;
	}	

	public ResponseStatus readBoolean(TransferSettings value)
	{
		TransferSettings intValue = new TransferSettings();
		ResponseStatus status = readInt(intValue);
		if (status.isOk() == false)
		{
			return status;
		}

		// Any nonzero int counts as true, so both 1 and the 0x01000000 that writeBoolean sends
		// decode to true.
		if (intValue.getIntValue() == 0)
		{
			value.setBoolValue(false);
		}
		else
		{
			value.setBoolValue(true);
		}
		
		return status;
	}	
	  
	public ResponseStatus readShort(TransferSettings value)
	{
	 	byte[] buffer = new byte[2];
		ResponseStatus status = readFully(buffer, 2);
		if (status.isOk() == false)
		{
			return status;
		}

	    ByteBuffer bb = ByteBuffer.allocate(2);
	    bb.put(buffer);

	    // put leaves the buffer position at its end, so the absolute getShort(0) is needed to read
	    // from the start; the bytes 01 02 give 258.
	    value.setShortValue(bb.getShort(0));
	    return status;
	}

		 
	public ResponseStatus readInt(TransferSettings value)
	{
	 	byte[] buffer = new byte[4];
		ResponseStatus status = readFully(buffer, 4);
		if (status.isOk() == false)
		{
			return status;
		}

	    ByteBuffer bb = ByteBuffer.allocate(4);
	    bb.put(buffer);

	    // Same absolute read from index 0 after put; the bytes 00 00 01 02 give 258.
	    value.setIntValue(bb.getInt(0));
	    return status;
	}
		 
	public ResponseStatus readLong(TransferSettings value)
	{
	 	byte[] buffer = new byte[8];
		ResponseStatus status = readFully(buffer, 8);
		if (status.isOk() == false)
		{
			return status;
		}

		ByteBuffer bb = ByteBuffer.allocate(8);
    	bb.put(buffer);

   	 	value.setLongValue(bb.getLong(0));
   	 	return status;
	}

	  
	public ResponseStatus readFloat(TransferSettings value)
	{
	 	byte[] buffer = new byte[4];
		ResponseStatus status = readFully(buffer, 4);
		if (status.isOk() == false)
		{
			return status;
		}

		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.put(buffer);

		value.setFloatValue(bb.getFloat(0));
		return status;
	}
		 
	public ResponseStatus readDouble(TransferSettings value)
	{ 	
		byte[] buffer = new byte[8];
		ResponseStatus status =  readFully(buffer, 8);
		if (status.isOk() == false)
		{
			return status;
		}

		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.put(buffer);

		value.setDoubleValue(bb.getDouble(0));
		return status;
	}

	public ResponseStatus readString(TransferSettings value)
	{
		TransferSettings length = new TransferSettings();
		ResponseStatus status = readInt(length);
		if (status.isOk() == false)
		{
			return status;
		}

		int size = length.getIntValue();
		// A negative length from the peer is rejected before any buffer is allocated.
		if (size < 0)
		{
			status.setError();
			return status;
		}

		// The read buffer is capped at 8192 bytes and filled chunk by chunk, so a length of 20000
		// takes reads of 8192, 8192 and 3616 bytes; a length of 0 skips the loop and yields an
		// empty string.
		int chunkSize = Math.min(size, 8192);
		ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int left = size;
		while (left > 0)
		{
			int count = Math.min(left, buffer.length);
			status = readFully(buffer, count);
			if (status.isOk() == false)
			{
				return status;
			}
			data.write(buffer, 0, count);
			left -= count;
		}
		
		if (status.isOk() == true)
		{
			// Decoded with the platform default charset, the same charset writeString uses for
			// encoding.
			value.setStringValue(new String(data.toByteArray()));
		}
		
		return status; 
	}
	
	public Socket getSocket()
	{
		return socket;
	}
	
	public boolean isConnected()
	{
		// Socket.isConnected stays true after close once the socket has connected, so the closed
		// check is needed to report such a socket as disconnected.
		return (!socket.isConnected() || socket.isClosed()) ? false : true;
	}
	
	public boolean startTls(String trustStorePath, TransferSettings errorDescription)
	{
		// These are JVM-wide system properties set before the default factory is fetched, so they
		// apply to the whole process, not just this connection.
		System.setProperty( "javax.net.ssl.trustStore", trustStorePath );
		System.setProperty( "javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD" );
		
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

		try
		{
			// Layers TLS over the already-connected socket; the final true makes closing sslSocket
			// also close the underlying socket.
			sslSocket = factory.createSocket(socket, getRemoteAddress(), socket.getPort(), true);
		}
		catch (IOException e)
		{
			errorDescription.setStringValue(e.getMessage());
			return false;
		}
		
		try
		{
			((SSLSocket)sslSocket).startHandshake();
		}
		catch (IOException e)
		{				
			// On a failed handshake secure stays false, so the streams still point at the plain
			// socket.
			errorDescription.setStringValue(e.getMessage() + "\nPlease restart the application.");
			return false;
		}

		// Setting secure before initStreams switches the stream fields to sslSocket, so later
		// reads and writes go through TLS.
		secure = true;
			
		initStreams();
		return true;		
	}
	
	public ResponseStatus setKeepAlive(boolean value)
	{
		ResponseStatus status = new ResponseStatus();
		try
		{
			// Socket errors are turned into an error status here and in the other option accessors
			// below.
			socket.setKeepAlive(value);
			status.reset();
		} 
		catch (SocketException e)
		{
			status.setError();
		}
		
		return status;
	}
	
	public ResponseStatus getKeepAlive(TransferSettings value)
	{
		ResponseStatus status = new ResponseStatus();
		
		try
		{
			value.setBoolValue(socket.getKeepAlive());
			status.reset();
		}
		catch (SocketException e)
		{
			status.setError();
		}
		
		return status;
	}
	
	public ResponseStatus getSoLinger(TransferSettings value)
	{
		ResponseStatus status = new ResponseStatus();
		
		try
		{
			// Socket.getSoLinger reports -1 when lingering is disabled.
			value.setIntValue(socket.getSoLinger());
			status.reset();
		}
		catch (SocketException e)
		{
			status.setError();	
		}
		
		return status;
	}
	
	
	public ResponseStatus setSoLinger(boolean on, int millis)
	{
		ResponseStatus status = new ResponseStatus();
		
		try
		{
			socket.setSoLinger(on, millis);
			status.reset();
		}
		catch (SocketException e)
		{
			status.setError();	
		}
		
		return status;
	}
	
};
