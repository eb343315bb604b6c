package com.talreren.sourceanywhere;

/**
 * Holds a name and a path. Both default to empty strings.
 */
class FileType
{
	String name = "", path = "";

}
