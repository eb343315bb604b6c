package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One node of a project tree refresh (command 59). Entry 0 is the project itself. attributes is
 * the version and status the state kept in the cache; fileListHead, folderListHead and nextIndex
 * link the entries by index, -1 ending a chain.
 */
class FileCheckInfo
{
	String name;
	boolean isProject;
	Calendar modifiedTime;
	String description;
	int attributes;
	int status;
	int fileListHead;
	int folderListHead;
	int nextIndex;

	public FileCheckInfo()
	{
		name         = "";
		modifiedTime = Calendar.getInstance();
		description  = "";
	}
}
