/*
 * One path to purge, with its result code and message.
 */
package com.talreren.sourceanywhere;

class PurgeItem
{
	String path;
	String resultMessage;

	int resultCode;

	public PurgeItem()
	{
		path = "";
		resultMessage = "";

		resultCode = 0;
	}
}
