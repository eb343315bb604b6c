package com.talreren.sourceanywhere;

import java.util.Calendar;

class VersionInfo
{
	String label;

	Calendar date;

	String author;

	int count;

	public VersionInfo()
	{
		label  = "";
		date   = Calendar.getInstance();
		author = "";
		count  = 0;
	}
}
