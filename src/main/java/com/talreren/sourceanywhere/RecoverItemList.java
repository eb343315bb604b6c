package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The items to recover (command 7), each with its date, result code and message.
 * Accepts only RecoverItem elements; any other value, null included, is dropped without an
 * exception.
 */
class RecoverItemList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof RecoverItem))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof RecoverItem))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof RecoverItem))
			return null;

		return super.set(index, object);
	}
}
