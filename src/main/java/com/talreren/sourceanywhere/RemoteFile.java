package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * One row of a file's history, as the history dialogs read it.
 */
public class RemoteFile
{
	public String fileName = "";		// user
	public Calendar modified;			// date
	public int size;					// version number
	public String owner = "";			// action
	public String permissions = "";		// comment
	public String group = "";			// label
	public String path = "";			// label comment
	public boolean isLink;				// the row is a label
}
