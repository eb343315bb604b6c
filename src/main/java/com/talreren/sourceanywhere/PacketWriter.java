/*
 * Builds one outgoing packet in a growing ByteBuffer and sends it with a 4-byte length prefix. The
 * write methods append big-endian values and grow the buffer first when needed. exchange sends the
 * bytes written so far but does not clear them, so reset must be called before building the next
 * packet.
 */
package com.talreren.sourceanywhere;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class PacketWriter
{
	private static final int INITIAL_CAPACITY = 5 * 1024;

	protected ByteBuffer buffer =	ByteBuffer.allocate(INITIAL_CAPACITY);

	protected void ensureCapacity(int capacity)
	{
		if (buffer.remaining() >= capacity)
		{
			return;
		}

		// Growth is at least 5120 bytes. Example: at position 5000 of 5120, needing 200 bytes with
		// 120 left, the buffer grows by max(80, 5120) = 5120 to 10240 and copies the 5000 bytes.
		int minExpectedSize = Math.max(capacity - buffer.remaining(), INITIAL_CAPACITY);
		ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() + minExpectedSize);
		
		if (buffer != null)
			newBuffer.put(buffer.array(), 0, buffer.position());
		
		buffer = newBuffer;
	}
	
	public PacketWriter()
	{
	}

	public void writeBoolean(boolean value)
	{
		if (value)
			writeInt(1);
		else
			writeInt(0);
	}

	public ResponseStatus exchange(SocketConnection connection)
	{
		// Capacity minus remaining equals the current position, which is the number of bytes
		// written.
		int len = buffer.capacity() - buffer.remaining();

		// The length goes out first, which is what PacketReader.exchange expects to read before
		// the body.
		ResponseStatus status = connection.writeInt(len);
		if (!status.isOk())
			return status;

		return connection.write(buffer.array(), len);
	}

	public void writeByte(byte value)
	{
		ensureCapacity(1);
		
		buffer.put(value);
	}

	public void writeShort(short value)
	{
		ensureCapacity(2);

		buffer.putShort(value);
	}

	public void writeInt(int value)
	{
		ensureCapacity(4);
		buffer.putInt(value);
	}

	public void writeLong(long value)
	{
		ensureCapacity(8);
		buffer.putLong(value);
	}

	public void writeFloat(float value)
	{
		ensureCapacity(4);
		buffer.putFloat(value);
	}

	public void writeDouble(double value)
	{
		ensureCapacity(8);
		buffer.putDouble(value);
	}

	public void writeCalendar(Calendar value)
	{
		long timeInMillis = value.getTimeInMillis();
		// The inverse of PacketReader.readCalendar. Java's truncating division and remainder make
		// both parts negative for times before the epoch.
		int dayCount = (int)(timeInMillis / (24 * 60 * 60 * 1000));
		int dayTimeInMillis = (int)(timeInMillis % (24 * 60 * 60 * 1000));

		writeInt(dayCount);
		writeInt(dayTimeInMillis);
	}

	public void writeString(String value)
	{
		// The prefix counts bytes in the platform default charset, not characters.
		byte[] bytes = value.getBytes();

		writeInt(bytes.length);
		writeBytes(bytes, bytes.length);
	}

	public void writeBytes(byte[] value, int len)
	{
		ensureCapacity(len);
		buffer.put(value, 0, len);
	}

	/**
	 * Swaps in a fresh 5120-byte buffer and drops anything written so far.
	 */
	public void reset()
	{
		buffer = ByteBuffer.allocate(INITIAL_CAPACITY);
	}
}
