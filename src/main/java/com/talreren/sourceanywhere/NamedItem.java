package com.talreren.sourceanywhere;

/**
 * One file or project of a delete (command 5): path is the server path. The reply fills
 * resultCode (0 for success) and resultMessage.
 */
class NamedItem
{
	String path;
	String resultMessage;

	int resultCode;

	public NamedItem()
	{
		path          = "";
		resultMessage = "";
		resultCode    = 0;
	}
}
