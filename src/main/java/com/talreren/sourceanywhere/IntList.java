/*
 * Accepts only Integer values: both add forms and set ignore any other object, null included,
 * returning false from add and null from set instead of throwing.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

public class IntList extends ArrayList
{
	public IntList()
	{
		super();
	}

	public void add(int index, Object object)
	{
		if(!(object instanceof Integer))
		{
			return;
		}
		super.add(index, object);
	}

	public boolean add(Object object)
	{
		if(!(object instanceof Integer))
		{
			return false;
		}
		return super.add(object);
	}
	
	public Object set(int index, Object object)
	{
		if(!(object instanceof Integer))
		{
			return null;
		}
		return (Integer)super.set(index, object);
	}
}
