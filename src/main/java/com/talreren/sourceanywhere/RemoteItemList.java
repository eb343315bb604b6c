/*
 * A list of remote items that is also its own comparator, so it can be sorted with itself,
 * ordering RemoteItem entries by name without regard to case. The typed helpers add and replace
 * RemoteItem values through the plain list methods.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;
import java.util.Comparator;

public class RemoteItemList extends ArrayList<Object> implements Comparator<Object>
{
	public int compare(Object object, Object object2)
	{
		// Nulls and non-RemoteItem values compare as equal to anything, so a stable sort leaves
		// them where they are relative to their neighbours.
		if (object == null || object2 == null)
			return 0;

		if (object instanceof RemoteItem && object2 instanceof RemoteItem)
		{
			RemoteItem first = (RemoteItem)object;
			RemoteItem second = (RemoteItem)object2;

			return first.name.compareToIgnoreCase(second.name);
		}
		else
			return 0;

	}

	public void insertItem(int index, RemoteItem item)
	{
		super.add(index, item);
	}

	public boolean addItem(RemoteItem item)
	{
		return super.add(item);
	}

	public RemoteItem setItem(int index, RemoteItem item)
	{
		// The cast applies to the element being replaced, so it throws ClassCastException if a
		// non-RemoteItem was stored there through the inherited list methods.
		return (RemoteItem)super.set(index, item);
	}
}
