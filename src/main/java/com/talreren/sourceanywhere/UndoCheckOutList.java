package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only UndoCheckOutItem through add and set. Other objects are skipped: add returns false,
 * set returns null without replacing.
 */
class UndoCheckOutList extends ArrayList
{
	public boolean add(Object object)
	{
		if (!(object instanceof UndoCheckOutItem))
		{
			return false;
		}
		return super.add(object);
	}
	
	public void add(int index, Object object)
	{
		if (!(object instanceof UndoCheckOutItem))
		{
			return;
		}
		super.add(index, object);
	}

	public Object set(int index, Object object)
	{
		if (!(object instanceof UndoCheckOutItem))
		{
			return null;
		}
		return super.set(index, object);
	}

}
