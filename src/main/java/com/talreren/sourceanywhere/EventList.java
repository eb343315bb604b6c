package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only FileRecord2 through add and set. Other objects are dropped: add returns false, set
 * returns null.
 */
class EventList extends ArrayList
{
	public boolean add(Object object)
	{
		try
		{
			if (!(object instanceof FileRecord2))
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
			if (!(object instanceof FileRecord2))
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
			if (!(object instanceof FileRecord2))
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
