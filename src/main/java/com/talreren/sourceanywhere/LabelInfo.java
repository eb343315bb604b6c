package com.talreren.sourceanywhere;

/**
 * One project of a create (command 4): path is the project path. The reply fills resultCode (0
 * created, 2 exists already, 3 failed) and resultMessage.
 */
class LabelInfo
{
	String path;
	int resultCode;
	String resultMessage;

	public LabelInfo()
	{
		path = "";
		resultCode = 0;
		resultMessage = "";
	}
}
