package com.talreren.sourceanywhere;

/**
 * Holds a name and a file pattern. Both default to empty strings.
 */
class FileType
{
	String name = "", pattern = "";

}
