package com.talreren.sourceanywhere;

/**
 * The element of PathStatusList: a server path, whether it is under source control and the
 * ";"-separated users that have it checked out.
 */
public class PathStatus
{
	public String path = "";
	public boolean isControlled;
	public String checkedOutBy = "";
}
