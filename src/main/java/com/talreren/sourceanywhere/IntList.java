package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only Integer elements. Any other value, including null, is silently dropped instead of
 * throwing.
 */
public class IntList extends ArrayList
{
	public IntList()
	{
		super();
	}

	public void add(int iIndex, Object jParam)
	{
		if(!(jParam instanceof Integer))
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
		if(!(jParam instanceof Integer))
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
		if(!(jParam instanceof Integer))
		{
			return null;
		}
		try
		{
			return (Integer)super.set(iIndex, jParam);
		}
		finally
		{
		}
	}
}
