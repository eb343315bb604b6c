/*
 * Keeps only JobStatus elements: add and set drop any other value, null included, without an
 * exception.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

public class JobStatusList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof JobStatus))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof JobStatus))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		// A rejected value leaves the slot unchanged, and null is returned instead of the old
		// element.
		if (!(object instanceof JobStatus))
			return null;

		return (JobStatus)super.set(index, object);
	}
}
