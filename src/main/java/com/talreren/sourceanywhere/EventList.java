package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only EventEntry through add and set. Other objects are dropped: add returns false, set
 * returns null.
 */
class EventList extends ArrayList
{
	public boolean add(Object object)
	{
		if (!(object instanceof EventEntry))
		{
			return false;
		}
		return super.add(object);
	}
	
	public void add(int index, Object object)
	{
		if (!(object instanceof EventEntry))
		{
			return;
		}
		super.add(index, object);
	}

	public Object set(int index, Object object)
	{
		if (!(object instanceof EventEntry))
		{
			return null;
		}
		return super.set(index, object);
	}
}
