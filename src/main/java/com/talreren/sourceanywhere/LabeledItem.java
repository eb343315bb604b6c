package com.talreren.sourceanywhere;

class LabeledItem
{
	String label;
	String location;

	int version;

	public LabeledItem()
	{
		label = "";
		location = "";

		version = 0;
	}
}
