package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The rows of a project history (command 35).
 * Accepts only HistoryEntry elements; any other value, null included, is dropped without an
 * exception.
 */
class HistoryList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof HistoryEntry))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof HistoryEntry))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof HistoryEntry))
			return null;

		return super.set(index, object);
	}
}
