package com.talreren.sourceanywhere;

/**
 * One item of a project as of a version or a date (commands 70 and 71): username is the server
 * path, timeout is set for a project, retries is the version and iv the 16-byte MD5 of the
 * content.
 */
class CipherSettings
{
	String username;
	boolean timeout;
	int fileSize;
	byte[] iv;
	String user;
	int retries;
	boolean isBinary;
	boolean useSsl;

	public CipherSettings()
	{
		username = "";
		iv       = new byte[16];
		user     = "";
	}
}
