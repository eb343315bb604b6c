package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only StatusFlags elements. Any other value, including null, is silently dropped instead
 * of throwing.
 */
class StatusFlagsList extends ArrayList
{
	public StatusFlagsList()
	{
		super();
	}

	public void add(int iIndex, Object jParam)
	{
		if(!(jParam instanceof StatusFlags))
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
		if(!(jParam instanceof StatusFlags))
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
		if(!(jParam instanceof StatusFlags))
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
