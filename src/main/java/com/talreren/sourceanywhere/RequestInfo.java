package com.talreren.sourceanywhere;

/**
 * One file to send or receive over the transfer connections, and its result.
 */
class RequestInfo
{
	public int index = 0;
	public String localPath = "";
	public int fileSize = 0;
	public String description = "";
	public String serverFile = "";
	public boolean succeeded = false;
	public String resultMessage = "";
}
