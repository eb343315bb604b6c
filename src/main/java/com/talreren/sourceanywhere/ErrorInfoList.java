/*
 * An ArrayList that keeps only ErrorInfo elements: both add methods and set drop any other value,
 * including null, without throwing; add returns false and set returns null.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

class ErrorInfoList extends ArrayList
{
	public ErrorInfoList()
	{
		super();
	}

	public void add(int index, Object object)
	{
		if(!(object instanceof ErrorInfo))
		{
			return;
		}
		super.add(index, object);
	}

	public boolean add(Object object)
	{
		if(!(object instanceof ErrorInfo))
		{
			return false;
		}
		return super.add(object);
	}
	
	public Object set(int index, Object object)
	{
		if(!(object instanceof ErrorInfo))
		{
			return null;
		}
		return super.set(index, object);
	}
}
