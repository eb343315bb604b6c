package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One row of a project history (command 35).
 */
class HistoryEntry
{
	String name;
	boolean isProject;
	int versionNumber;
	String user;
	Calendar date;
	String action;
	String comment;
	String label;
	String labelComment;
}
