package com.talreren.sourceanywhere;

import java.util.ArrayList;
import java.util.Comparator;

public class RemoteItemList extends ArrayList<Object> implements Comparator<Object>
{
	public int compare(Object object, Object object2)
	{
		if (object == null || object2 == null)
			return 0;

		if (object instanceof RemoteItem && object2 instanceof RemoteItem)
		{
			RemoteItem remoteProject = (RemoteItem)object;
			RemoteItem remoteProject2 = (RemoteItem)object2;

			return remoteProject.rootPath.compareToIgnoreCase(remoteProject2.rootPath);
		}
		else
			return 0;

	}

	public void insertItem(int index, RemoteItem localProject)
	{
		super.add(index, localProject);
	}

	public boolean addItem(RemoteItem localProject)
	{
		return super.add(localProject);
	}

	public RemoteItem setItem(int index, RemoteItem localProject)
	{
		return (RemoteItem)super.set(index, localProject);
	}
}
