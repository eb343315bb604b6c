package com.talreren.sourceanywhere;

/**
 * One file of a version query (command 67). username is the server path, maxRetries the version
 * asked for (0 for the latest) and isEnabled whether a local copy exists. The reply fills timeout
 * (result code, 0 for success), maxRetries (the version), isSecure, status (binary), fileSize, iv
 * (the 16-byte MD5 of the content), user and salt (result text).
 */
class CryptoSettings
{
	String username;
	int maxRetries;
	boolean isEnabled;
	int timeout;
	boolean isSecure;
	boolean status;
	int fileSize;
	byte[] iv;
	String user;
	String salt;

	public CryptoSettings()
	{
		username = "";
		iv       = new byte[16];
		user     = "";
		salt     = "";
	}
}
