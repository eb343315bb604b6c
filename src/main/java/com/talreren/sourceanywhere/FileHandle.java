/*
 * Holds a File and a RandomAccessFile as public fields, both null until a caller assigns them.
 */
package com.talreren.sourceanywhere;

import java.io.File;
import java.io.RandomAccessFile;

public class FileHandle
{
	public RandomAccessFile randomAccessFile = null;
	public File file = null;

	public FileHandle()
	{

	}
}
