/*
 * Keeps a raw ArrayList limited to RequestInfo: add and set skip anything else, with add returning
 * false and set returning null without replacing.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

class RequestInfoList extends ArrayList
{
	public boolean add(Object object)
	{
		if (!(object instanceof RequestInfo))
		{
			return false;
		}
		return super.add(object);
	}
	
	public void add(int index, Object object)
	{
		if (!(object instanceof RequestInfo))
		{
			return;
		}
		super.add(index, object);
	}

	public Object set(int index, Object object)
	{
		if (!(object instanceof RequestInfo))
		{
			return null;
		}
		return super.set(index, object);
	}
}
