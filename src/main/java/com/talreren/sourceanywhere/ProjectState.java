package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of a check-out (commands 42 and 72). remotePath is the server path, localPath the local
 * file and download whether its contents are to be fetched. The reply fills serverFile (the
 * transfer token), checkOutDate, checkedOutBy, status, modified, checkedIn, revision, fileSize,
 * resultCode (0 for success) and resultMessage.
 */
class ProjectState
{
	String remotePath;
	String localPath;

	boolean download;

	int revision;
	int fileSize;

	Calendar checkOutDate;

	String checkedOutBy;

	int status;

	Calendar checkedIn;
	Calendar modified;

	String serverFile;

	boolean isBinary;

	int resultCode;

	String resultMessage;

	public ProjectState()
	{
		remotePath    = "";
		localPath     = "";
		download      = false;
		fileSize      = 0;
		checkOutDate  = Calendar.getInstance();
		checkedOutBy  = "";
		status        = 0;
		checkedIn     = Calendar.getInstance();
		modified      = Calendar.getInstance();
		resultCode    = 0;
		resultMessage = "";
	}
}
