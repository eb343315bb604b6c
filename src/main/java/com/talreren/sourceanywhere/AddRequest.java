package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One file of an add command (command 40). index is the file's place in the add list.
 */
class AddRequest
{
	int index;
	String name = "";
	int fileType;
	boolean keepCheckedOut;
	Calendar addDate;
	int resultCode;
	String resultMessage = "";
}
