package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Accepts only FileCheckInfo elements. Any other value, including null, is silently dropped instead
 * of throwing.
 */
public class FileCheckInfoList extends ArrayList
{
	public FileCheckInfoList()
	{
		super();
	}

	@Override
	public void add(int index, Object object)
	{
		if(!(object instanceof FileCheckInfo))
		{
			return;
		}
		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if(!(object instanceof FileCheckInfo))
		{
			return false;
		}
		return super.add(object);
	}
	
	/**
	 * A rejected value leaves the slot unchanged and returns null.
	 */
	@Override
	public Object set(int index, Object object)
	{
		if(!(object instanceof FileCheckInfo))
		{
			return null;
		}
		return super.set(index, object);
	}
}
