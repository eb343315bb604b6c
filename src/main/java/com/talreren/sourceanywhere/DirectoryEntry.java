package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of an undo check-out (command 43): name is the server path. The reply fills modified,
 * owner, itemCount, depth (result code, 0 for success) and parentPath (result text).
 */
class DirectoryEntry
{
	String name;
	Calendar modified;
	String owner;
	int itemCount;
	int depth;
	String parentPath;

	public DirectoryEntry()
	{
		name       = "";
		modified   = Calendar.getInstance();
		owner      = "";
		parentPath = "";
	}
}
