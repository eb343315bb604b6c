package com.talreren.sourceanywhere;

public class RemoteItem
{
	public String rootPath;

	public boolean isDirectory;
	public boolean isDeleted;
	public boolean isPinned;
	
	public String comment;

	public RemoteItem()
	{
		rootPath    = "$/";
		comment     = "";

		isDirectory = false;
		isDeleted   = false;
		isPinned    = false;
	}
}
