package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The sub-item tree of a project (command 3), linked by index.
 * Accepts only SubItemNode elements; any other value, null included, is dropped without an
 * exception.
 */
class SubItemList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof SubItemNode))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof SubItemNode))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof SubItemNode))
			return null;

		return super.set(index, object);
	}
}
