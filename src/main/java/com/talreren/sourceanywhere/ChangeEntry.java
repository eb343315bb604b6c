package com.talreren.sourceanywhere;

/**
 * One item changed below a project since a date (command 56).
 */
class ChangeEntry
{
	String path;
	boolean isProject;
	int changeType;
}
