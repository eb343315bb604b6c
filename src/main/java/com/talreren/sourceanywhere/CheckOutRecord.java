package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One check-out of a file (command 21), as the Check Out Status tab shows it: the user, the
 * project folder, the machine, the date, the version and the comment.
 */
public class CheckOutRecord
{
	public String user;
	public String folder;
	public String machine;
	public Calendar date;
	public int version;
	public String comment;
}
