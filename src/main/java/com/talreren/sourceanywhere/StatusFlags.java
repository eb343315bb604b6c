package com.talreren.sourceanywhere;

/**
 * One file checked before an add (command 66): path is the server path. The reply fills exists,
 * deleted (a deleted item of that name exists), excluded (the server excludes its file type) and
 * dirty.
 */
class StatusFlags
{
	String path  = "";

	boolean enabled  = false;
	boolean exists   = false;
	boolean deleted  = false;
	boolean excluded = false;
	boolean dirty    = false;
}
