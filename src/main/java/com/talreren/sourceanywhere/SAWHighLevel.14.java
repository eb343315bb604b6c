package com.talreren.sourceanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

abstract public class SAWHighLevel extends SAWLowLevelInner 
{
	private static int batchSize; 
	
	private static final int MODE_NONE = 0;
	private static final int FLAG_ONE = 1;
	private static final int MODE_RECURSIVE = 2;
	private static final int FLAG_THREE = 3;
	
	private int operationState = MODE_NONE;
	private int completedCount = MODE_NONE;
	private int failedCount = MODE_NONE;
	
	protected DirectoryCache cache = new DirectoryCache();
	private static final int ERROR_30012 = 30012;
	private static final int ERROR_30013 = 30013;
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30016 = 30016;
	private static final int ERROR_30017 = 30017;
	private static final int ERROR_30024 = 30024;
	private static final int ERROR_30025 = 30025;
	private static final int ERROR_30026 = 30026;
	
	/**
	 * Works on a fresh DirectoryCache, not the shared cache. Each step returns its nonzero code at
	 * once, so later steps run only after the earlier ones succeed.
	 */
	public int syncDirectories(String source, String destPath, boolean includeSub, boolean showFiles, int resolveMode, int maxItems, boolean overwriteExisting, int fileHandling, TransferSettings response, TransferSettings progress) 
	{
		disconnect();
		
		DirectoryCache dc = new DirectoryCache();
		ensureCached(source, dc);
		
		int ret = getSubItemsInfo(source, includeSub, showFiles, dc, response, progress);
		if (ret != 0)
			return ret;
	    
		StringList destinations = new StringList();
		StringList fileList = new StringList();
		
		ret = collectFiles(source, destPath, includeSub, showFiles, FLAG_THREE, false, fileList, destinations, dc);
		if (ret != 0)
		 	return ret;
				
		return syncChanges(fileList, destinations, resolveMode, maxItems, overwriteExisting, fileHandling, response, progress);
	}
	
	public int updateFileList(String projectPath, TransferSettings response, TransferSettings progress)
	{
		disconnect();
		
		// The result message comes from progress and is shown as a success only when ret is 0.
		showMessage("Updating file list of " + projectPath + "...", true);
		
		int ret = setItemState(projectPath, MODE_RECURSIVE, response, progress);
		
		showMessage(progress.getStringValue(), ret == 0);
		
		return ret;
	}

	/**
	 * Follows an index chain starting at fileListHead and linked by nextIndex, ending at -1. A
	 * chain that never reaches -1 would loop forever.
	 */
	private void appendFileChain(int startIndex, IntList indices, FolderEntryList items) 
	{
		int mark = ((FileCheckInfo)items.get(startIndex)).fileListHead;
		
		while (mark != -1) 
		{
			indices.add(new Integer(mark));
			mark = ((FileCheckInfo)items.get(mark)).nextIndex;
		}
	}

	/**
	 * Same chain walk over parentMap, starting at maxValue and linked through length.
	 */
	private void appendDirChain(int startIndex, IntList indices, FrameList parentMap)
	{
		int idx = ((FrameHeader)parentMap.get(startIndex)).maxValue;
		
		while (idx != -1) 
		{
			indices.add(new Integer(idx));
			idx = ((FrameHeader)parentMap.get(idx)).length;
		}
	}
	
	/**
	 * Same as appendFileChain but starting at folderListHead.
	 */
	private void appendFolderChain(int startIndex, IntList indices, FolderEntryList items) 
	{
		int mark = ((FileCheckInfo)items.get(startIndex)).folderListHead;
		
		while (mark != -1) 
		{
			indices.add(new Integer(mark));
			mark = ((FileCheckInfo)items.get(mark)).nextIndex;
		}
	}

	/**
	 * Same as appendDirChain but starting at minValue.
	 */
	private void appendDirChainByMin(int startIndex, IntList indices, FrameList parentMap)
	{
		int idx = ((FrameHeader)parentMap.get(startIndex)).minValue;
		
		while (idx != -1) 
		{
			indices.add(new Integer(idx));
			idx = ((FrameHeader)parentMap.get(idx)).length;
		}
	}
	
	/**
	 * File.canWrite is also false for a path that doesn't exist, so a missing file counts as
	 * read-only.
	 */
	private boolean isReadOnly(String source)
	{
		File p = new File(source);
		return !p.canWrite();
	}
	
	/**
	 * On success the cache lock stays held, so the caller must release it, as commitCache does on
	 * both of its paths. A failed lock returns without unlocking.
	 */
	private int updateCacheFile(TransferSettings response)
	{
		if (!cache.lock2(response)) {
			return ERROR_30025;
		}
		
		if (!cache.saveIfChanged(true, response)) {
			cache.writeCacheFile(response);
			response.setStringValue("Failed to update cache file. Please try again later");
			cache.unlock();
			return ERROR_30025;
		}
		
		return 0;
	}
	
	/**
	 * Returns null for an empty directory. With baseDir "tmp", name "a.txt" and 1000 ms the result
	 * is "tmp" + separator + "~_~_~_a.txt1000~~~.tmp"; the separator is added only when baseDir
	 * doesn't already end with one.
	 */
	private String buildTempPath(String baseDir, String name)
	{
		if (baseDir.length() < 1)
			return null;
		
		String tempFile = "~_~_~_" + name;
		
		long currentMillis = System.currentTimeMillis();
		
		tempFile += String.valueOf(currentMillis);
		tempFile += "~~~.tmp";
		
		String lastChar = baseDir.substring(baseDir.length() - 1);
		
		if (lastChar.compareToIgnoreCase(File.separator) == 0) {
			return baseDir + tempFile;
		}
		else {
			return baseDir + File.separator + tempFile;
		}
	}
	
	/**
	 * A missing file, or any exception, yields the current time instead of failing.
	 */
	private Calendar getFileTime(String filePath)
	{
		long timeValue = 0;
		
		try
		{
			File f = new File(filePath);
			
			if( f.exists() == false )
				timeValue = System.currentTimeMillis();
			else
				timeValue = f.lastModified();
		}
		catch(Exception e)
		{
			return Calendar.getInstance();
		}
		
		Calendar fileTime = Calendar.getInstance();
		
		fileTime.setTimeInMillis(timeValue);
		
		return fileTime;
	}
	
	/**
	 * Walks up with recursion until it finds a cached ancestor, then creates each missing level
	 * from the top down, so a parent always exists before its child is added.
	 */
	private boolean ensureCached(String sourcePath, DirectoryCache dc)
	{
		if (dc.exists(sourcePath)) {
			return true;
		}
		
		String sourcePath2 = getParentPath(sourcePath);
		String projName = extractProjectName(sourcePath);
		boolean result = ensureCached(sourcePath2, dc);
		if (!result) {
			return false;
		}
		
		return dc.createDirectory(sourcePath2, projName);
	}
	
	/**
	 * Creates only the entry itself; unlike ensureCached, missing ancestors are not created first.
	 */
	private void cacheFile(String sourcePath)
	{
		if (!cache.exists(sourcePath)) {
			String sourcePath2 = getParentPath(sourcePath);
			String projName = extractProjectName(sourcePath);
			cache.createDirectory(sourcePath2, projName);
		}		
	}
	
	/**
	 * Unlocks whether or not the write succeeds, so it ends a locked section opened by
	 * updateCacheFile.
	 */
	private int commitCache(TransferSettings response)
	{
		if (!cache.writeCacheFile(response)) {
			cache.unlock();
			return ERROR_30026;
		}
		
		cache.unlock();
		
		return 0;
	}
	
	/**
	 * An empty name gives null, as does a name with no parent component.
	 */
	private String getParentPath3(String name)
	{
		if (name.compareTo("") == 0)
			return null;
		
		File f = new File(name);
		return f.getParent();
	}

	// Maps a percentage of the current step onto the overall progress range.
	public void setProgressPercent(int percent)
	{
		// The step's share is scaled by range start and end; with start 20, end 60 and percent 50
		// the value is 20 + 40 * 50 / 100 = 40. Multiplying before dividing keeps small ranges
		// from truncating to zero.
		failedCount = completedCount + (operationState - completedCount) * percent / 100;
		onProgress(failedCount);
	}
	
	abstract protected void onProgress(int value);
	
	abstract protected void showMessage(String info, boolean succeeded);
	
	abstract protected void onFileAdded(TransferSettings response, TransferSettings progress, String path);
	
	abstract protected void onFileRemoved(TransferSettings response, TransferSettings progress, String path);
	
	abstract protected void onFileChanged(TransferSettings response, TransferSettings progress, boolean isDownload, String path);

	abstract protected void onFileError(TransferSettings response, TransferSettings progress, String path);
	
	/**
	 * The path is stored in response even when the file is missing, so callers can report which
	 * path failed.
	 */
	private boolean checkExists(String path, TransferSettings response)
	{
		File lp = new File(path);
		
		response.setStringValue(path);
		
		return lp.exists();
	}
	
	public int copyFileAtTime(String source, String destPath, Calendar mtime, boolean replace, boolean copyReadOnly, int fallbackMode, int mode, int flags, TransferSettings response, TransferSettings progress) 
	{
		super.disconnect();
		
		// Passes the given time with version MODE_NONE and false; copyFileByVersion passes the
		// version with the current time and true.
		return downloadFolder(source, destPath, MODE_NONE, mtime, false, replace, copyReadOnly, fallbackMode, mode, flags, response, progress);
	}
	
	public int copyFileByVersion(String source, String destPath, int mode, boolean replace, boolean copyReadOnly, int fallbackMode, int flags, int handling, TransferSettings response, TransferSettings progress) 
	{	
		super.disconnect();
		
		return downloadFolder(source, destPath, mode, Calendar.getInstance(), true, replace, copyReadOnly, fallbackMode, flags, handling, response, progress);
	}
	
	private void addFileRecord(String sourcePath, String destPath, int flags, int satus, boolean expanded, boolean checked, Calendar metaTime, boolean isDir, Calendar contentTime, FileEntryList2 fileList)
	{
		FileRecord fe = new FileRecord();
		fe.localPath = sourcePath;
		fe.remotePath = destPath;
		fe.size = flags;
		fe.level = satus;
		fe.readOnly = expanded;
		fe.recursive = checked;
		fe.localTime = metaTime;
		fe.deleted = isDir;
		fe.accessTime = contentTime;
		fileList.add(fe);		
	}
	
	public int transferFileWithTag(String source, String destPath, int mode, String comment, boolean replace, int fallbackMode, int flags, int handling, TransferSettings response, TransferSettings progress)
	{
		disconnect();
		
		return downloadFile(source, destPath, mode, comment, replace, fallbackMode, flags, handling, response, progress);
	}
	
	public int syncFileSet(StringList sources, StringList destinations, boolean useLocalOnly, int resolveMode, int overwritePolicy, int missingFileHandling, TransferSettings response, TransferSettings progress) 
	{
		disconnect();
		
		return getLatestFiles(sources, destinations, useLocalOnly, resolveMode, overwritePolicy, missingFileHandling, response, progress);
	}
	
	private void deleteFile(String path)
	{		
		File p = new File(path);
		
		// The result of delete is ignored, so a failed delete goes unreported.
		p.delete();
	}
	
	public int uploadDirectory(StringList sourceDirs, StringList destFiles, boolean append, boolean overwriteAll, boolean isDownload, int handling, int flags, String comment, TransferSettings response, TransferSettings progress, TransferSettings request)
	{
		disconnect();
		
		return checkInFiles(sourceDirs, destFiles, append, overwriteAll, isDownload, handling, flags, comment, progress, request);
	}
	
	public int syncFileSubset(StringList v1, StringList v2, String comment, boolean includeSubdirs, int t1, int t2, int t3, TransferSettings response, TransferSettings progress, TransferSettings request)
	{
		disconnect();
		
		return checkOutFiles(v1, v2, comment, includeSubdirs, t1, t2, t3, progress, request);
	}
	
	public int syncChanges(StringList sourcePaths, StringList destinationPaths, int syncMode, int overwriteMode, boolean excludeSubfolders, int compareMode, TransferSettings response, TransferSettings progress) 
	{
		disconnect();
		
		return syncFiles(sourcePaths, destinationPaths, syncMode, overwriteMode, excludeSubfolders, compareMode, response, progress);
	}
	
	/**
	 * Compares the first 16 bytes of the hash of filePath against fileContent and returns the
	 * compareBytes result.
	 */
	private int getFileDigest(String filePath, byte[] fileContent)
	{
		Hasher hasher = new Hasher();
		return compareBytes(hasher.hash(filePath), fileContent, 16);
	}
	
	private boolean fileExists(String filePath)
	{
		File p = new File(filePath);
		return p.exists();
	}
	
	/**
	 * Read, change and store back, so the updated entry replaces the cached one under the same
	 * key.
	 */
	private void setCacheEntryValue(String key, String value)
	{
		FileInfo fileInfo = cache.getFileEntryByPath(key);
		fileInfo.path = value;
		cache.putFileEntryByPath(key, fileInfo);
	}
	
	/**
	 * File.length returns 0 for a missing file.
	 */
	private long getFileLength(String filePath)
	{
		File f = new File(filePath);
		
		long len = f.length();
	
		return len;
	}
	
	public int listFiles(String source, TransferSettings response, TransferSettings progress) 
	{
		disconnect();
		
		return updateProjectTree(source, response, progress, true);
	}
	
	private void writeFileRecord(String source, FileCheckInfo fileFlags)
	{
		updateCacheEntry(source, fileFlags.status, fileFlags.modifiedTime, fileFlags.description, fileFlags.attributes);
	}
	
	protected void renameFile(String oldName,String newName)
	{			
		copyFile(new File(oldName), new File(newName));		
	}
	
	/**
	 * Sets the range that setProgressPercent maps 0..100 onto; call it before reporting a step's
	 * percentages.
	 */
	private void setProgressRange(int start, int end)
	{
		completedCount = start;
		operationState = end;
	}
	
	private class FileEntry
	{
		String localPath;
		String name;
		int version;
		int flags;
		
		public FileEntry()
		{
			localPath = "";
			this.name = "";
			version = 0;
			flags = 0;
		}
	}
	
	private class FileEntryList extends ArrayList
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Elements of any other type are dropped silently; the boolean add reports them with
		 * false.
		 */
		public void add(int index, Object element)
		{
			if(!(element instanceof FileEntry)) return;
			super.add(index, element);
		}
		
		public boolean add(Object e)
		{
			if(!(e instanceof FileEntry)) return false;
			return super.add(e);
		}
		
		/**
		 * The parameter is already typed, so only null fails the check and returns null.
		 */
		public Object replace(int index, FileEntry e)
		{
			if(!(e instanceof FileEntry)) return null;
			return (FileEntry)super.set(index, e);
		}
		
		FileEntryList() {}
	}
	
	private class FileRecord
	{
		String	localPath;
		String	remotePath;
		int		size;
		int		level;
		boolean	readOnly;
		boolean	recursive;
		Calendar localTime;
		boolean	deleted;
		Calendar accessTime;
		
		public FileRecord()
		{
			localPath = "";
			remotePath = "";
			size = 0;
			level = 0;
			readOnly = true;
			recursive = true;
			localTime = Calendar.getInstance();
			deleted = true;
			accessTime = Calendar.getInstance();
		}
	}
	
	private class FileEntryList2 extends ArrayList
	{
		private static final long serialVersionUID = 1L;

		public void add(int index, Object element)
		{
			if(!(element instanceof FileRecord)) return;
			super.add(index, element);
		}
		
		public boolean add(Object e)
		{
			if(!(e instanceof FileRecord)) return false;
			return super.add(e);
		}
		
		public Object replace(int index, FileRecord e)
		{
			if(!(e instanceof FileRecord)) return null;
			return (FileRecord)super.set(index, e);
		}
		
		FileEntryList2() {}
	}
	
	private class CalendarList extends ArrayList
	{
		private static final long serialVersionUID = 1L;

		public void add(int index, Object element)
		{
			if(!(element instanceof Calendar)) return;
			super.add(index, element);
		}
		
		public boolean add(Object e)
		{
			if(!(e instanceof Calendar)) return false;
			return super.add(e);
		}
		
		/**
		 * Only a null argument fails the check; it returns a new current-time Calendar instead of
		 * the old element.
		 */
		public Object replace(int index, Calendar e)
		{
			if(!(e instanceof Calendar)) return Calendar.getInstance();
			return (Calendar)super.set(index, e);
		}
		
		CalendarList() {}
	}
}
