package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of a check-in (commands 80 and 81). remotePath is the server path, localPath the local
 * file, unchanged whether it is checked in without sending its contents and fileSize the length
 * sent. The reply fills version (the new version), checkedIn, owner, flags, resultCode (0 for
 * success) and resultMessage.
 */
class FileState
{
	String remotePath;
	String localPath;

	boolean unchanged;

	int fileSize;
	int version;
	Calendar checkedIn;

	String owner;

	int flags;
	int resultCode;

	String resultMessage;

	public FileState()
	{
		remotePath    = "";
		localPath     = "";
		unchanged     = false;
		fileSize      = 0;
		checkedIn     = Calendar.getInstance();
		owner         = "";
		flags         = 0;
		resultCode    = 0;
		resultMessage = "";
	}
}
