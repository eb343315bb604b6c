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

		int minExpectedSize = Math.max(capacity - buffer.remaining(), INITIAL_CAPACITY);
		ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() + minExpectedSize);
		
		if (buffer != null)
			newBuffer.put(buffer.array(), 0, buffer.position());
		
		buffer = null;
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

	public ResponseStatus exchange(SocketConnection co)
	{
		ResponseStatus status = new ResponseStatus();

		int len = buffer.capacity() - buffer.remaining();

		status = co.writeInt(len);
		if (!status.isOk())
			return status;

		status = co.write(buffer.array(), buffer.capacity() - buffer.remaining());
		if (!status.isOk())
			return status;

		return status;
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
		long lTimeInMillis = value.getTimeInMillis();
		int dayCount = (int)(lTimeInMillis / (24 * 60 * 60 * 1000));
		int dayTimeInMillis = (int)(lTimeInMillis % (24 * 60 * 60 * 1000));

		writeInt(dayCount);
		writeInt(dayTimeInMillis);
	}

	public void writeString(String value)
	{
		byte[] buf = null;


		buf = value.getBytes();

		writeInt(buf.length);
		writeBytes(buf, buf.length);
		
		buf = null;
	}

	public void writeBytes(byte[] value, int len)
	{
		ensureCapacity(len);
		buffer.put(value, 0, len);
	}

	public void reset()
	{
		buffer = null;
		buffer = ByteBuffer.allocate(INITIAL_CAPACITY);
	}
}
