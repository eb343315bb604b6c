package com.talreren.sourceanywhere;

import java.util.Calendar;

class FileRecord
{
	String name;
	String path;

	int revision;

	boolean isHidden;

	int size;
	Calendar modified;

	int flags;

	String comment;

	public FileRecord()
	{
		name         = "";
		path         = "";
		revision     = 0;
		isHidden     = false;
		size         = 0;
		modified     = Calendar.getInstance();
		flags        = 0;
		comment      = "";
	}
}
