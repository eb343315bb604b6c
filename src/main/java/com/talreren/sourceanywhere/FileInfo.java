package com.talreren.sourceanywhere;

import java.util.Calendar;
import java.util.HashMap;

/**
 * A file entry of the directory cache. attributes maps a lower-cased local path to the TaskInfo
 * (local version and file time) of that local copy.
 */
class FileInfo
{
	String name;
	String path;
	Calendar created;
	String comment;
	int type;
	int size;
	int flags;
	Calendar modified;
	Calendar accessed;
	byte[] hash;
	int version;
	TaskMap attributes;

	public FileInfo()
	{
		name       = "";
		path       = "";
		created    = Calendar.getInstance();
		comment    = "";
		modified   = Calendar.getInstance();
		accessed   = Calendar.getInstance();
		hash       = new byte[16];
		attributes = new TaskMap();
	}

	static class TaskMap extends HashMap
	{
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		public void putTask(String key, TaskInfo task)
		{
			super.put(key, task);
		}

		public TaskInfo getTask(String key)
		{
			return (TaskInfo)super.get(key);
		}
	}
}
