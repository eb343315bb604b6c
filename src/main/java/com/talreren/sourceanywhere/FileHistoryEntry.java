package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One row of a file's history, as the history dialogs read it.
 */
public class FileHistoryEntry
{
	public String user = "";
	public Calendar date;
	public int version;
	public String action = "";
	public String comment = "";
	public String label = "";
	public String labelComment = "";
	public boolean isLabel;
}
