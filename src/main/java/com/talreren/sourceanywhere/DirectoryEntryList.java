package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only DirectoryEntry through add and set. Other objects are skipped: add returns false,
 * set returns null without replacing.
 */
class DirectoryEntryList extends ArrayList
{
	public boolean add(Object object)
	{
		try
		{
			if (!(object instanceof DirectoryEntry))
			{
				return false;
			}
		}
		finally
		{
		}
		return super.add(object);
	}
	
	public void add(int index, Object object)
	{
		try
		{
			if (!(object instanceof DirectoryEntry))
			{
				return;
			}
		}
		finally
		{
		}
		super.add(index, object);
	}

	public Object set(int index, Object object)
	{
		try
		{
			if (!(object instanceof DirectoryEntry))
			{
				return null;
			}
		}
		finally
		{
		}
		return super.set(index, object);
	}

}
