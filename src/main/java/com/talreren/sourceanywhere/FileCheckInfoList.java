package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only FileCheckInfo elements. Any other value, including null, is silently dropped instead
 * of throwing.
 */
public class FileCheckInfoList extends ArrayList
{
	public FileCheckInfoList()
	{
		super();
	}

	@Override
	public void add(int iIndex, Object jParam)
	{
		if(!(jParam instanceof FileCheckInfo))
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

	@Override
	public boolean add(Object jParam)
	{
		if(!(jParam instanceof FileCheckInfo))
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
	@Override
	public Object set(int iIndex, Object jParam)
	{
		if(!(jParam instanceof FileCheckInfo))
		{
			return null;
		}
		try
		{
			return super.set(iIndex, jParam);
		}
		finally
		{
		}
	}
}
