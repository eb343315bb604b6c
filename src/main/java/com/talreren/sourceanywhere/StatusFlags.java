package com.talreren.sourceanywhere;

class StatusFlags
{
	String text  = "";

	boolean enabled  = false;
	boolean hidden   = false;
	boolean readOnly = false;
	boolean locked   = false;
	boolean dirty    = false;
}
