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
		try
		{
			if (!(object instanceof UndoCheckOutItem))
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
			if (!(object instanceof UndoCheckOutItem))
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
			if (!(object instanceof UndoCheckOutItem))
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
