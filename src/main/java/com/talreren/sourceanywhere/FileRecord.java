package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of an add (command 40). remotePath is the server path, localPath the local file, size
 * its length, fileType and keepCheckedOut as sent with the add. The reply fills addDate,
 * resultCode (0 for success) and resultMessage.
 */
class FileRecord
{
	String remotePath;
	String localPath;

	int fileType;

	boolean keepCheckedOut;

	int size;
	Calendar addDate;

	int resultCode;

	String resultMessage;

	public FileRecord()
	{
		remotePath     = "";
		localPath      = "";
		fileType       = 0;
		keepCheckedOut = false;
		size           = 0;
		addDate        = Calendar.getInstance();
		resultCode     = 0;
		resultMessage  = "";
	}
}
