package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * A list of strings, for paths and names.
 * Accepts only String elements; any other value, null included, is dropped without an exception.
 */
public class StringList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof String))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof String))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof String))
			return null;

		return super.set(index, object);
	}
}
