package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only CryptoSettings elements. Any other value, including null, is silently dropped
 * instead of throwing.
 */
public class CryptoSettingsList extends ArrayList
{
	public CryptoSettingsList()
	{
		super();
	}

	public void add(int iIndex, Object jParam)
	{
		if(!(jParam instanceof CryptoSettings))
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
		if(!(jParam instanceof CryptoSettings))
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
		if(!(jParam instanceof CryptoSettings))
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
