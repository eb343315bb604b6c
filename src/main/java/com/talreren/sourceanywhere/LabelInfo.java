package com.talreren.sourceanywhere;

class LabelInfo
{
	String name;
	int length;
	String tag;

	public LabelInfo()
	{
		name = "";
		length = 0;
		tag = "";
	}
}
