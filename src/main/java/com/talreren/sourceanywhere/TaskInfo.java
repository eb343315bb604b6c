package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of a get (commands 38, 61 and 62). remotePath is the server path, localPath the local
 * path and version the version asked for (0 for the latest). The reply fills serverFile (the
 * transfer token), fileSize, isReadOnly, modified, checkedIn, resultCode (0 for success) and
 * comment (result text). The directory cache keeps the same record per local copy: the local
 * version in version and the file time in modified.
 */
class TaskInfo
{
	String remotePath;
	String localPath;
	int version;
	int endIndex;
	boolean isReadOnly;
	Calendar modified;
	Calendar checkedIn;
	int resultCode;
	String comment;

	String serverFile;
	int fileSize;

	public TaskInfo()
	{
		remotePath  = "";
		localPath   = "";
		modified    = Calendar.getInstance();
		checkedIn   = Calendar.getInstance();
		comment     = "";
		serverFile  = "";
	}
}
