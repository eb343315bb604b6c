/*
 * Holds only ProjectItem elements: add and set ignore any other value, null included, without
 * throwing.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

public class ProjectItemList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof ProjectItem))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof ProjectItem))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		// A rejected value leaves the slot as it was and returns null instead of the previous
		// item.
		if (!(object instanceof ProjectItem))
			return null;

		return super.set(index, object);
	}
}
