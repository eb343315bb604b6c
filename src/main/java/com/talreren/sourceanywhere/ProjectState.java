package com.talreren.sourceanywhere;

import java.util.Calendar;

class ProjectState
{
	String name;
	String path;

	boolean isCheckedOut;

	int revision;
	int depth;

	Calendar created;

	String author;

	int status;

	Calendar lastModified;
	Calendar lastAccessed;

	String label;

	boolean isBinary;

	int index;

	String description;

	public ProjectState()
	{
		name         = "";
		path         = "";
		isCheckedOut = false;
		depth        = 0;
		created      = Calendar.getInstance();
		author       = "";
		status       = 0;
		lastModified = Calendar.getInstance();
		lastAccessed = Calendar.getInstance();
		index        = 0;
		description  = "";
	}
}
