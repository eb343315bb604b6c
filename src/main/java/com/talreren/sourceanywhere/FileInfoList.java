package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only FileInfo elements. Any other value, including null, is silently dropped instead of
 * throwing.
 */
public class FileInfoList extends ArrayList
{
	public FileInfoList()
	{
		super();
	}

	public void add(int iIndex, Object jParam)
	{
		if(!(jParam instanceof FileInfo))
		{
			return;
		}
		try
		{
			super.add(iIndex, jParam);
		}
		finally
		{
		}
	}

	public boolean add(Object jParam)
	{
		if(!(jParam instanceof FileInfo))
		{
			return false;
		}
		try
		{
			return super.add(jParam);
		}
		finally
		{
		}
	}
	
	/**
	 * A rejected value leaves the slot unchanged and returns null.
	 */
	public Object set(int iIndex, Object jParam)
	{
		if(!(jParam instanceof FileInfo))
		{
			return null;
		}
		try
		{
			return (FileInfo)super.set(iIndex, jParam);
		}
		finally
		{
		}
	}
}
