package com.talreren.sourceanywhere;

class NamedItem
{
	String name;
	String path;

	int revision;

	public NamedItem()
	{
		name  = "";
		path  = "";
		revision = 0;
	}
}
