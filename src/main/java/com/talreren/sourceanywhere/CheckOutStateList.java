package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The items of a check-out state query (command 68).
 * Accepts only CheckOutState elements; any other value, null included, is dropped without an
 * exception.
 */
class CheckOutStateList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof CheckOutState))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof CheckOutState))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof CheckOutState))
			return null;

		return super.set(index, object);
	}
}
