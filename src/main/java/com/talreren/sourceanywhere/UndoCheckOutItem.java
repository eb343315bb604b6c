package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of an undo check-out (command 43): name is the server path. The reply fills modified,
 * owner, itemCount, resultCode (0 for success) and resultMessage.
 */
class UndoCheckOutItem
{
	String name;
	Calendar modified;
	String owner;
	int itemCount;
	int resultCode;
	String resultMessage;

	public UndoCheckOutItem()
	{
		name          = "";
		modified      = Calendar.getInstance();
		owner         = "";
		resultMessage = "";
	}
}
