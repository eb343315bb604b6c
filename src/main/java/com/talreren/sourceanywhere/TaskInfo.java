package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of a get (commands 38, 61 and 62). title is the server path, description the local
 * path and startIndex the version asked for (0 for the latest). The reply fills serverFile (the
 * transfer token), fileSize, isPaused (read-only), endTime (modified), startTime (checked in),
 * priority (result code, 0 for success) and comment (result text). The directory cache keeps the
 * same record per local copy: the local version in startIndex and the file time in endTime.
 */
class TaskInfo
{
	String title;
	String description;
	int startIndex;
	int endIndex;
	boolean isPaused;
	Calendar endTime;
	Calendar startTime;
	int priority;
	String comment;

	String serverFile;
	int fileSize;

	public TaskInfo()
	{
		title       = "";
		description = "";
		endTime     = Calendar.getInstance();
		startTime   = Calendar.getInstance();
		comment     = "";
		serverFile  = "";
	}
}
