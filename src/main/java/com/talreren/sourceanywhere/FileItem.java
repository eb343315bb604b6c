package com.talreren.sourceanywhere;

/**
 * One file of a transfer worker's list, made from a RequestInfo.
 */
class FileItem
{
	public int fileId = 0;
	public int length = 0;
	public String localPath = "";
	public String remoteRef = "";
	public String displayName = "";
	public boolean succeeded = false;
	public String message = "";
}
