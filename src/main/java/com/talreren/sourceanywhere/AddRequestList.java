package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The requests of one add command, built from the files whose upload succeeded.
 * Accepts only AddRequest elements; any other value, null included, is dropped without an
 * exception.
 */
class AddRequestList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof AddRequest))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof AddRequest))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof AddRequest))
			return null;

		return super.set(index, object);
	}
}
