package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The files to add (command 40).
 * Accepts only FileRecord elements; any other value, null included, is dropped without an
 * exception.
 */
class AddList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof FileRecord))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof FileRecord))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof FileRecord))
			return null;

		return super.set(index, object);
	}
}
