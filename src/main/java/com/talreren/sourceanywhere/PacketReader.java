/*
 * Decodes one length-prefixed packet from a connection into a ByteBuffer, then reads typed values
 * from it in order. exchange must succeed before any read method, and the reads must follow the
 * sender's field order because each one advances the buffer position. Multi-byte values are
 * big-endian, the ByteBuffer default, which matches PacketWriter.
 */
package com.talreren.sourceanywhere;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class PacketReader
{
	protected ByteBuffer buffer = null;
	
	public PacketReader()
	{

	}

	public ResponseStatus exchange(SocketConnection connection)
	{
		TransferSettings length = new TransferSettings();
		
		ResponseStatus status = connection.readInt(length);
		if (!status.isOk())
		{
			return status;
		}

		// A negative length is treated as an error and nothing more is read.
		if (length.getIntValue() < 0)
		{
			status.setError();
			return status;
		}
		else if (length.getIntValue() == 0)
		{
			// For a zero-length packet the status is OK but the buffer is not replaced, so reads
			// would still see the previous packet's data.
			status.reset();
			
			return status;
		}

		buffer = ByteBuffer.allocate(length.getIntValue());

		// The buffer is sized exactly to the packet length and filled in one blocking read.
		return connection.readFully(buffer.array(), buffer.capacity());
	}

	public boolean readBoolean()
	{
		boolean value = false;
		// Booleans travel as 4-byte ints, and any nonzero value is true.
		if (buffer.getInt() != 0)
			value = true;
		else
			value = false;
		
		return value;
	}
	
	public byte readByte()
	{
		return buffer.get();
	}
	
	public short readShort()
	{
		return buffer.getShort();
	}
	
	public int readInt()
	{
		return buffer.getInt();
	}
	
	public long readLong()
	{
		return buffer.getLong();
	}

	public float readFloat()
	{
		return buffer.getFloat();
	}

	public double readDouble()
	{
		return buffer.getDouble();
	}

	public Calendar readCalendar()
	{
		// Two ints hold days since the epoch and milliseconds within the day. Example: days 1 and
		// millis 3600000 give 86400000 + 3600000 = 90000000 ms after the epoch.
		long days   = buffer.getInt();
		long millis = buffer.getInt();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(days * 24 * 60 * 60 * 1000 + millis);

		return calendar;
	}

	public String readString()
	{
		// The string is a 4-byte byte count followed by bytes, decoded with the platform default
		// charset.
		int length = buffer.getInt();
		byte[] bytes = new byte[length];
		buffer.get(bytes);
	
		return new String(bytes);
	}

	public void readBytes(byte[] bytes, int len)
	{
		buffer.get(bytes, 0, len);
	}
	
	public Calendar readTimestamp()
	{
		Calendar timestamp = Calendar.getInstance();

		// Reads eight shorts (16 bytes) in year, month, day-of-week, day, hour, minute, second,
		// millisecond order. The day of week is read only to advance the position and is not used.
		short wYear = readShort();
		short wMonth = readShort();
		short wDayOfWeek = readShort();
		short wDay = readShort();
		short wHour = readShort();
		short wMinute = readShort();
		short wSecond = readShort();
		short wMilliseconds = readShort();

		// wMonth counts from 1, Calendar's month from 0.
		timestamp.set(wYear, wMonth - 1, wDay, wHour, wMinute, wSecond);
		timestamp.set(Calendar.MILLISECOND, wMilliseconds);
		
		return timestamp;
	}
}
