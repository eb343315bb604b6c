package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The items to recover (command 7): path in label, date, result code in count, message in author.
 * Accepts only VersionInfo elements; any other value, null included, is dropped without an
 * exception.
 */
class RecoverItemList extends ArrayList
{
	@Override
	public void add(int index, Object object)
	{
		if (!(object instanceof VersionInfo))
			return;

		super.add(index, object);
	}

	@Override
	public boolean add(Object object)
	{
		if (!(object instanceof VersionInfo))
			return false;

		return super.add(object);
	}

	@Override
	public Object set(int index, Object object)
	{
		if (!(object instanceof VersionInfo))
			return null;

		return super.set(index, object);
	}
}
