package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only VersionQueryItem elements. Any other value, including null, is silently dropped
 * instead of throwing.
 */
public class VersionQueryItemList extends ArrayList
{
	public VersionQueryItemList()
	{
		super();
	}

	public void add(int index, Object object)
	{
		if(!(object instanceof VersionQueryItem))
		{
			return;
		}
		super.add(index, object);
	}

	public boolean add(Object object)
	{
		if(!(object instanceof VersionQueryItem))
		{
			return false;
		}
		return super.add(object);
	}
	
	/**
	 * A rejected value leaves the slot unchanged and returns null.
	 */
	public Object set(int index, Object object)
	{
		if(!(object instanceof VersionQueryItem))
		{
			return null;
		}
		return super.set(index, object);
	}
}
