package com.talreren.sourceanywhere;

class IdNamePair
{
	int number;
	String text;

	public IdNamePair()
	{
		
	}
}
