package com.talreren.sourceanywhere;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class PacketReader
{
	protected ByteBuffer buffer = null;
	
	public PacketReader()
	{

	}

	public ResponseStatus exchange(SocketConnection co)
	{
		ResponseStatus status = new ResponseStatus();
		status.reset();

		TransferSettings value = new TransferSettings();
		
		status = co.readInt(value);
		if (!status.isOk())
		{
			return status;
		}

		if (value.getIntValue() < 0)
		{
			status.setError();
			return status;
		}
		else if (value.getIntValue() == 0)
		{
			status.reset();
			
			return status;
		}

		if (buffer != null)
		{
			buffer = null;
		}
		
		buffer = ByteBuffer.allocate(value.getIntValue());

		status = co.readFully(buffer.array(), buffer.capacity()); 
		if (!status.isOk())
		{
			return status;
		}
		
		return status;
	}

	public boolean readBoolean()
	{
		ByteBuffer targetBuffer = buffer;
		
		boolean value = false;
		if (targetBuffer.getInt() != 0)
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
		long value  = buffer.getInt();
		long value1 = buffer.getInt();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(value * 24 * 60 * 60 * 1000 + value1);

		return calendar;
	}

	public String readString()
	{
		int nStringLen = buffer.getInt();
		byte[] bytes = new byte[nStringLen];
		buffer.get(bytes);
	
		String utf8String = new String(bytes);

		return utf8String;
	}

	public void readBytes(byte[] buffer, int len)
	{
		this.buffer.get(buffer, 0, len);
	}
	
	public Calendar readTimestamp()
	{
		Calendar timestamp = Calendar.getInstance();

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
