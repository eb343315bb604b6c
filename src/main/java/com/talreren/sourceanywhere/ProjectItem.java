package com.talreren.sourceanywhere;

/**
 * One item of a project as of a version or a date (commands 70 and 71): path is the server path,
 * isProject is set for a project, version is the version and md5 the 16-byte MD5 of the content.
 */
class ProjectItem
{
	String path;
	boolean isProject;
	int fileSize;
	byte[] md5;
	String user;
	int version;
	boolean isBinary;
	boolean checkedOutByMe;

	public ProjectItem()
	{
		path     = "";
		md5      = new byte[16];
		user     = "";
	}
}
