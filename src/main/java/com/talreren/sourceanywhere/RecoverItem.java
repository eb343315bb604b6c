/*
 * One path to recover, with its date, result code and message.
 */
package com.talreren.sourceanywhere;

import java.util.Calendar;

class RecoverItem
{
	String path;

	Calendar date;

	String resultMessage;

	int resultCode;

	public RecoverItem()
	{
		path          = "";
		// Defaults to the current time.
		date          = Calendar.getInstance();
		resultMessage = "";
		resultCode    = 0;
	}
}
