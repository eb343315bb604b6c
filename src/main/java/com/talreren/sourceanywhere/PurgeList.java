package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The items to purge (command 32): path in label, result code in version, message in location.
 * Accepts only LabeledItem elements; any other value, null included, is dropped without an
 * exception.
 */
class PurgeList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof LabeledItem))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof LabeledItem))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof LabeledItem))
			return null;

		return super.set(index, object);
	}
}
