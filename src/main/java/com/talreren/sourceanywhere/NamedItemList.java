package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only NamedItem elements. Any other value, including null, is silently dropped instead of
 * throwing.
 */
class NamedItemList extends ArrayList
{
	public NamedItemList()
	{
		super();
	}

	public void add(int iIndex, Object jParam)
	{
		if(!(jParam instanceof NamedItem))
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
		if(!(jParam instanceof NamedItem))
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
		if(!(jParam instanceof NamedItem))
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
