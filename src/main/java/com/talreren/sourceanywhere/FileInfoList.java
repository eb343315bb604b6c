/*
 * An ArrayList restricted to FileInfo elements: add at an index, add and set quietly reject
 * anything else, including null; add then returns false and set returns null.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

public class FileInfoList extends ArrayList
{
	public FileInfoList()
	{
		super();
	}

	public void add(int index, Object object)
	{
		if(!(object instanceof FileInfo))
		{
			return;
		}
		super.add(index, object);
	}

	public boolean add(Object object)
	{
		if(!(object instanceof FileInfo))
		{
			return false;
		}
		return super.add(object);
	}
	
	public Object set(int index, Object object)
	{
		if(!(object instanceof FileInfo))
		{
			return null;
		}
		return (FileInfo)super.set(index, object);
	}
}
