/*
 * A list that admits only TaskInfo objects: both add methods and set discard other values,
 * including null; add answers false and set answers null.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

class TaskInfoList extends ArrayList
{
	public TaskInfoList()
	{
		super();
	}

	public void add(int index, Object object)
	{
		if(!(object instanceof TaskInfo))
		{
			return;
		}
		super.add(index, object);
	}

	public boolean add(Object object)
	{
		if(!(object instanceof TaskInfo))
		{
			return false;
		}
		return super.add(object);
	}
	
	public Object set(int index, Object object)
	{
		if(!(object instanceof TaskInfo))
		{
			return null;
		}
		return super.set(index, object);
	}
}
