package com.talreren.sourceanywhere;

/**
 * The element of DescriptorList: a server path in value, and whether it is under source control
 * and the ";"-separated users that have it checked out.
 */
public class ResultInfo
{
	public String value = "";
	public boolean isValid;
	public String reason = "";
}
