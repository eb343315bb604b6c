package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The named parameters sent with a check-in.
 * Accepts only ServerParam elements; any other value, null included, is dropped without an
 * exception.
 */
class ServerParamList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof ServerParam))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof ServerParam))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof ServerParam))
			return null;

		return super.set(index, object);
	}
}
