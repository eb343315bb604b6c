package com.talreren.sourceanywhere;

import java.util.Calendar;

class FileState
{
	String name;
	String path;

	boolean isLocked;

	int version;
	int size;
	Calendar modified;

	String owner;

	int flags;
	int count;

	String comment;

	public FileState()
	{
		name         = "";
		path         = "";
		isLocked     = false;
		version      = 0;
		modified     = Calendar.getInstance();
		owner        = "";
		flags        = 0;
		count        = 0;
		comment      = "";
	}
}
