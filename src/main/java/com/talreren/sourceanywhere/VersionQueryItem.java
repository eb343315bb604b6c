package com.talreren.sourceanywhere;

/**
 * One file of a version query (command 67). path is the server path, version the version asked
 * for (0 for the latest) and localCopyExists whether a local copy exists. The reply fills
 * resultCode (0 for success), version, checkedOutByMe, binary, fileSize, md5 (the 16-byte MD5 of
 * the content), user and resultText.
 */
class VersionQueryItem
{
	String path;
	int version;
	boolean localCopyExists;
	int resultCode;
	boolean checkedOutByMe;
	boolean binary;
	int fileSize;
	byte[] md5;
	String user;
	String resultText;

	public VersionQueryItem()
	{
		path       = "";
		md5        = new byte[16];
		user       = "";
		resultText = "";
	}
}
