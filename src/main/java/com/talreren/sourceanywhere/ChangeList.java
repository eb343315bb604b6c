package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The changes below a project since a date (command 56).
 * Accepts only ChangeEntry elements; any other value, null included, is dropped without an
 * exception.
 */
class ChangeList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof ChangeEntry))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof ChangeEntry))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof ChangeEntry))
			return null;

		return super.set(index, object);
	}
}
