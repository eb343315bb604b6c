package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The items to purge (command 32), each with its result code and message.
 * Accepts only PurgeItem elements; any other value, null included, is dropped without an
 * exception.
 */
class PurgeList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof PurgeItem))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof PurgeItem))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof PurgeItem))
			return null;

		return super.set(index, object);
	}
}
