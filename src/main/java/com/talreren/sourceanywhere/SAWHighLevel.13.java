package com.talreren.sourceanywhere;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
*Provides a high level interface for accessing the source anywhere server
*/
public abstract class SAWHighLevel extends SAWLowLevelInner {
	private static final int MODE_GET = 0;
	private static final int MODE_OVERWRITE = 2;
	private static final int MODE_RENAME = 3;
	private String lastName;
 	private String connectedServer = "";
	private String currentFolder = "";
	protected DirectoryCache cache = new DirectoryCache();
	private static final int ERROR_PROJECT_EXISTS = 30011;
	private static final int ERROR_30013 = 30013;
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30024 = 30024;

	// only accepts FileEntry items
	private class FileEntryList extends ArrayList
	{
		private static final long serialVersionUID = 1;
		/**
		 * Items that are not FileEntry, including null, are rejected silently and the list is left
		 * unchanged.
		 */
		public Object replace(int index, FileEntry obj) {
			if(!(obj instanceof FileEntry))
				return null;
			return (FileEntry)super.set(index, obj);
		}
		public boolean add(Object obj)
		{
			if(!(obj instanceof FileEntry))
				return false;
			return super.add(obj);
		}
		public void add(int index, Object obj)
		{
			if(!(obj instanceof FileEntry))
				return;
			super.add(index, obj);
		}
		FileEntryList() {}
	}
	
	private class FileRecord {
		/**
		 * Both times default to the moment of construction, and readOnly, recursive and deleted
		 * default to true.
		 */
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
		String localPath;
		String remotePath;
		int	   size;
		int	   level;
		boolean readOnly;
		boolean recursive;
		Calendar localTime;
		boolean deleted;
		Calendar accessTime;
	}

	// only accepts FileRecord items
	private class FileEntryList2 extends ArrayList
	{
		private static final long serialVersionUID = 1;
		/**
		 * Items that are not FileRecord, including null, are rejected silently and the list is
		 * left unchanged.
		 */
		public Object replace(int index, FileRecord obj) {
			if(!(obj instanceof FileRecord))
				return null;
			return (FileRecord)super.set(index, obj);
		}
		public boolean add(Object obj)
		{
			if(!(obj instanceof FileRecord))
				return false;
			return super.add(obj);
		}
		public void add(int index, Object obj)
		{
			if(!(obj instanceof FileRecord))
				return;
			super.add(index, obj);
		}
		FileEntryList2() {}
	}
	
	/**
	 * The parent must already be in the cache (30006 if not), and the new path must not be
	 * (30011).
	 */
	public int createProject(String serverPath, String newProjectName,
				String options, TransferSettings errorCode, TransferSettings error) {
		disconnect();
		DirectoryCache projectCache = cache;
		if(!projectCache.exists(serverPath)) {
			showMessage("Project not found", false);
			return 30006;
		}
		// Joins with exactly one slash: "$/A" + "B" and "$/A/" + "B" both give "$/A/B".
		String projectPath = serverPath + (serverPath.endsWith("/")? "" : "/")
											+ newProjectName;
		StringList temp = new StringList();
		temp.add(projectPath);
		if(cache.exists(projectPath))
		{
			showMessage("Project already exists", false);
			return ERROR_PROJECT_EXISTS;
		}
		return createProjects(temp, options, errorCode, error);
	}
	
	private String describeOperation(int operation)
	{
		String operName = "";
		if(operation==0)
			operName = "Getting";
		if(operation==1)
			operName = "Checking out";
		if(operation==2)
			operName = "Checking in";
		if(operation==3)
			operName = "Undoing Check out";
		return operName;
	}

	/**
	 * 0 stamps the file with the current time, 1 with localTime and 2 with accessTime. Any other
	 * value trips the assert when assertions are enabled; otherwise it returns localTime without
	 * touching the file.
	 */
	private Calendar resolveTimestamp(String local, Calendar localTime, Calendar accessTime, int timeStamp)
	{
		if(timeStamp==0)
		{
			Calendar curTime = Calendar.getInstance();
			setFileTime(local, curTime);
			return curTime;
		}
		else if(timeStamp==2)
		{
			setFileTime(local, accessTime);
			return accessTime;
		}
		else if(timeStamp==1)
		{
			setFileTime(local, localTime);
			return localTime;
		}
		else
			assert(false);
		return localTime;
	}
	
	/**
	 * Returns 0 when the first length bytes match and 1 at the first difference. Both arrays must
	 * hold at least length bytes.
	 */
	private int compareBytes(byte[] first, byte[] second, int length)
	{
		for(int i=0; i < length; i++)
		{
			if(first[i] != second[i])
				return 1;
		}
		return 0;
	}
	
	public int shareProject(String sourcePath, String projectPath, boolean doSet, boolean doRecursively,
			String privilege, TransferSettings errorCode)
	{
		int result = 0;
		disconnect();
		// The root "$/" is accepted even when it is absent from the cache.
		if(projectPath.compareToIgnoreCase("$/")==0 || cache.exists(projectPath))
		{
			result = super.setOptions(sourcePath, projectPath, doSet, doRecursively, privilege, new TransferSettings(), errorCode);
		}
		else
		{
			assert(false);
			showMessage("Sharing project " + projectPath + "... : " + "Project " + projectPath + " not found", false);
			return 30002;
		}
		if(result==0)
			showMessage("Sharing project " + projectPath + "... : " + errorCode.getStringValue(), true);
		else
			showMessage("Sharing project " + projectPath + "... : " + errorCode.getStringValue(), false);
		return result;
	}
	
	public int fetchWebProjects(TransferSettings error)
	{
		int result = 0;
		disconnect();
		StringList localPaths = new StringList();
		StringList remotePaths = new StringList();
		result = super.listFolders(localPaths, remotePaths, new TransferSettings(), error);
		// The cache is marked changed only on success; on failure only the error is reported.
		if(result!=0) 
		{
			showMessage("Getting web projects...", true);
			showMessage(error.getStringValue(), (result == 0));
		} else {
			cache.markContentChanged(localPaths);
		}
		return result;
	}

	public int getSubItemsInfo(String path, TransferSettings errorCode, TransferSettings error)
	{
		// path is the path of a parent project
		int result = 0;
		disconnect();
		showMessage("Getting sub items info of " + path + "...", true);
		result = setItemState(path, 3, errorCode, error);
		// fetchWebProjects reuses error, so the message shown below is whatever that call left in
		// it.
		if(result==0 && !errorCode.getBoolValue())
			fetchWebProjects(error);
		showMessage(error.getStringValue(), (result == 0));
		return result;
	}
	
	public int updateItem(String parentPath, TransferSettings errorCode, TransferSettings error) {
		int result = 0;
		disconnect();
		showMessage("Updating " + parentPath + "...", true);
		result = setItemState(parentPath, 4, errorCode, error);
		if(result==0 && !errorCode.getBoolValue())
			fetchWebProjects(error);
		showMessage(error.getStringValue(), (result == 0));
		return result;
	}
	
	/**
	 * Marks path and, depth-first, every subdirectory the cache lists under it.
	 */
	private void clearDirectoryTree(String path)
	{
		cache.markChanged(path);
		RemoteItemList subItems = new RemoteItemList();
		cache.listDirectories(path, subItems);
		for(int i=0; i < subItems.size(); i++)
		{
			RemoteItem item = (RemoteItem)subItems.get(i);
			String childPath = path + (path.endsWith("/")? "" : "/") + item.rootPath;
			clearDirectoryTree(childPath);
		}
	}
	
	/**
	 * Returns "" for an empty path, one shorter than two chars, or one not starting with "$/"
	 * (case-insensitive). "$/" itself is returned unchanged; otherwise the last segment is
	 * returned, e.g. "$/A/B" gives "B".
	 */
	private String extractProjectName(String projectPath)
	{
		if(projectPath.compareToIgnoreCase("")==0)
  			return "";
		int index = projectPath.length();	
		if(index < 2)
		  return "";	    
		else if(projectPath.substring(0, 2).compareToIgnoreCase("$/")==0)
		{
			if(projectPath.compareToIgnoreCase("$/")==0)
			  	return "$/";	  
			else 
			{
				index = projectPath.lastIndexOf('/');
				projectPath = projectPath.substring(index+1);
				return projectPath;
			}
		}
		else
		  return "";
	}
	
	public void onOperateResultSend(ResultList operateResults)
	{
		for(int i=0; i < operateResults.size(); i++)
		{
			TransferResult iter = (TransferResult)operateResults.get(i);
			String info = iter.message;
			boolean result = iter.success;
			// Results with an empty message are skipped rather than shown.
			if(info.compareToIgnoreCase("")==0)
			  continue;
			showMessage(info, result);
		}
	}

	public int connectToServer(String server, int port, TransferSettings name, TransferSettings password,
						TransferSettings domain, TransferSettings os, int osLang, String guid,
						int userData, boolean waitServer, String clientVersion,
                        String introStr, TransferSettings errorCode, TransferSettings error)
	{
		int result = 0;
		disconnect();
		showMessage("Connecting to server...", true);
		result = super.connect(server, port, name, password, domain, os, osLang, guid, userData, waitServer,
			clientVersion, introStr, errorCode, error);
		// connectedServer changes only on success, so a failed attempt keeps the previous server.
		if(result==0)
		  connectedServer = server;
		showMessage(error.getStringValue(), (result == 0));
		return result;
	}

	public int loginDatabase(String server, String alias,
						String username, byte[] password,
						TransferSettings serverType, TransferSettings domain,
						TransferSettings errorCode, TransferSettings error)
	{
		int result = 0;
		disconnect();
		showMessage("Logging in database...", true);
		result = super.connectEncrypted(server, alias, username, password,
						serverType, domain, errorCode, error);
		if(result==0)
		{
		  lastName = server;
		  currentFolder = username;
		  // connectedServer comes from the last successful connectToServer and is "" if there was
		  // none.
		  cache.initLock(connectedServer, currentFolder, lastName);
		}
		showMessage(error.getStringValue(), (result == 0));
		return result;
	}

	/**
	 * Each indexOf returns -1 when its char is absent, so with n separators the sum is exactly -n
	 * when none of them occur.
	 */
	private boolean containsAnyChar(String token, char[] sep) {
		int sum = 0;
	  	int n = sep.length;
	  	for(int i=0; i < n; i++)
	  	{
	  		sum += token.indexOf(sep[i]);
	  	}
	  	// every indexOf returned -1 only when no char was found
	  	if(sum!=-n)
	  		return true;
	  	else
	  		return false;
	}

	/**
	 * Existence is checked again after mkdirs instead of using its return value, so a directory
	 * that appeared meanwhile still yields 0. 30007 means it still does not exist.
	 */
	private int ensureDirectory(String path)
	{
		int ret;
		File f = new File(path);
		if (f.exists()) {
			ret = 0;
		}
		else {
			f.mkdirs();
			if (!f.exists()) {
				ret = 30007;
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Trailing separators are stripped first so that "/a/b/" yields "/a" rather than "/a/b". Empty
	 * input gives null.
	 */
	private String getParentPath2(String childPath)
	{
		if(childPath.compareToIgnoreCase("")==0)
			return null;
		String string;
		while (childPath.endsWith(File.separator))
		{
		    int endIndex = childPath.length()-1;
		    string = childPath.substring(0,endIndex);
		    childPath = string;
		}
		File parentObj = new File(childPath);
		String parent = parentObj.getParent();
      	return parent;
	}
	
	/**
	 * Trailing separators are stripped first so that "dir/sub/" yields "sub". Empty input gives
	 * null.
	 */
	private String getFileName(String filePath)
	{
		String tstring = "";
		if(filePath.compareTo(tstring)==0)	
			return null;
		// strip every trailing separator
		while(filePath.substring(filePath.length()-1).compareToIgnoreCase(File.separator)==0)
		{
			int endIndex = filePath.length()-1;
      		filePath = filePath.substring(0,endIndex);
		}
		File parentObj = new File(filePath);
		String name = parentObj.getName();
      	return name;
	}
	
	public int changePassword(String newPassword, TransferSettings errorCode, TransferSettings error)
	{
		int result = 0;
		disconnect();
		showMessage("Changing password...", true);
		result = super.SelectProject(newPassword, errorCode, error);
		showMessage(error.getStringValue(),(result == 0));
		return result;
	}
	
	private boolean hasMergeHeroJar(TransferSettings mergeHeroJar) throws IOException
	{
		String curPath = (new File(".")).getCanonicalPath();
		curPath = curPath + (curPath.endsWith(File.separator)? "" : File.separator) + "MergeHero.jar";
		File mobj = new File(curPath);
		// The path is stored even when the jar is absent, so callers can report where it was
		// looked for.
		mergeHeroJar.setStringValue(curPath);
		return mobj.exists();
	}

	public int checkInProject(String projectPath, String projectID, boolean recursive, boolean userIsDir,
			boolean overWrite, boolean timeStamp, boolean deleteLocal, 
			int conflictResolutionPrompts, int modifiedLocalReadOnlyFiles,
			String comments, TransferSettings autoTransfer, TransferSettings errorCode)
	{
		int result = 0;
		disconnect();
		DirectoryCache rcache = new DirectoryCache();
		fillDirectoryCache(projectPath, rcache);
		// Each step runs only if the previous one returned 0; the first non-zero code is returned.
		result = refreshItemsInfo(projectPath, recursive, userIsDir, rcache, autoTransfer, errorCode);
		if(result!=0)
			return result;
		StringList files = new StringList();
		StringList folders = new StringList();
		// Mode 2 is the value describeOperation names "Checking in".
		result = collectFiles(projectPath, projectID, recursive, userIsDir, 
			2, false, files, folders, rcache);
		if(result!=0)
			return result;
		result = uploadDirectory(files, folders, overWrite, timeStamp, deleteLocal, 
			conflictResolutionPrompts, modifiedLocalReadOnlyFiles, 
			comments, new TransferSettings(), autoTransfer, errorCode);
		return result;
	}

	public int deployWebProject(String projectPath, boolean projectID,
								TransferSettings datestamps, TransferSettings errorCode)
	{
		int result = 0;
		disconnect();
		showMessage("Deploying web project " + projectPath + "..." , true);
		result = super.unlockProject(projectPath, projectID, datestamps, errorCode);
		showMessage(errorCode.getStringValue(), (result == 0));
		return result;
	}

	public int getDatabaseAliases(StringList databaseTarget, TransferSettings errorCode,
									TransferSettings error)
	{
		int result =0;
		disconnect();
		showMessage("Getting the database aliases...", true);
		result = super.listAllProjects(databaseTarget, errorCode, error);
		showMessage(error.getStringValue(), (result == 0));
		return result;
	}
	
	private void replayTimestamps(FileEntryList2 ver_files)
	{
		// Records are applied in list order.
		for(int i=0; i < ver_files.size(); i++)
		{
		  	FileRecord p = ((FileRecord)ver_files.get(i));
		  	applyFileState(p.localPath, p.remotePath, p.size, p.level, p.readOnly, p.recursive,
			p.localTime, p.deleted, p.accessTime);
		}
	}
	
	private boolean isExistingDirectory(String filesystemPath)
	{
		boolean exists =false;
		File athG = new File(filesystemPath); 
		if (athG.isDirectory() && athG.exists()) 
		    exists=true; 
		return exists;
    }
	
	public int getProject(String parentPath, String projectName,
			boolean keepDirStruct, boolean isSmartCheckin,
			boolean setReadOnly, int timeStamp,
			int conflictResolutionPrompts, int modifiedLocalReadOnlyFiles,
            TransferSettings errorCode, TransferSettings error)
	{
		int result = 0;
		disconnect();
		DirectoryCache rcache = new DirectoryCache();
		fillDirectoryCache(parentPath, rcache);
		result = refreshItemsInfo(parentPath, keepDirStruct, isSmartCheckin, rcache, 
			errorCode, error);
		if(result!=0)
			return result;
		StringList files = new StringList();
		StringList folders = new StringList();
		// Mode 0 is the value describeOperation names "Getting".
		result = collectFiles(parentPath, projectName, keepDirStruct, isSmartCheckin, 
			0, true, files, folders, rcache);
		if(result!=0)
			return result;
		return syncFileSet(files, folders, setReadOnly, timeStamp, conflictResolutionPrompts, 
			modifiedLocalReadOnlyFiles, errorCode, error);
	}

	/**
	 * A file that is not writable is made writable, stamped, then marked read-only again, so it
	 * always ends up read-only.
	 */
	private void setFileTime(String fnmae, Calendar timeObj)
	{
		File file = new File(fnmae);
		if(!file.canWrite())
		{
			setFileReadOnly(fnmae, false);
			long time = timeObj.getTimeInMillis();
			file.setLastModified(time);
			file.setReadOnly();
		}
		else
		{
			long time = timeObj.getTimeInMillis();
			file.setLastModified(time);
		}
	}

	private void setWritable(String fname, boolean bReadOnly, boolean bRecusive)
	{
		// The file is made read-only only when both flags are false; either flag set leaves it
		// writable.
		setFileReadOnly(fname, (bReadOnly||bRecusive) ? false : true);
	}
	
	public int getWebProjects(StringList localPaths, StringList remotePaths, TransferSettings error)
	{
		int result = 0;
		disconnect();
		TransferSettings tempErr = new TransferSettings();
		showMessage("Get web projects...", true);
		result = super.listFolders(localPaths, remotePaths, tempErr, error);
		showMessage(error.getStringValue(), result == 0);
		return result;
	}

	public int labelItem(String projectPath, String labelPrefix, String labelName,
			TransferSettings timeStamp, TransferSettings error)
	{
		int result = 0;
		disconnect();
		showMessage("Labeling " + projectPath + "..." , true);
		result = super.getServerTime(projectPath, labelPrefix, labelName, Calendar.getInstance(),
			timeStamp, error);
		showMessage(error.getStringValue(), result == 0);
		return result;
	}

	public int checkOutProject(String parentPath, String projectID,
								String dstFolderPath, boolean setReadOnly,
								boolean bSmartCheckout, boolean skipEmprtFolder,
								int conflictResolutionPrompts,
								int modifiedLocalReadOnlyFiles,
								int retryLocalCount, TransferSettings autoResolves, TransferSettings error)
	{
		int result = 0;
		disconnect();
		DirectoryCache lcl_cache = new DirectoryCache();
		fillDirectoryCache(parentPath,lcl_cache);
		result = refreshItemsInfo(parentPath, bSmartCheckout, skipEmprtFolder, 
			lcl_cache, autoResolves, error);
		if (result!=0)
            return result;
		StringList files = new StringList();
		StringList folders = new StringList();
		// Mode 1 is the value describeOperation names "Checking out".
		result = collectFiles(parentPath, projectID, bSmartCheckout, skipEmprtFolder,
			1,true,files, folders,lcl_cache);
		if (result!=0)
            return result;
		return syncFileSubset(files, folders, dstFolderPath, setReadOnly, 
			conflictResolutionPrompts, modifiedLocalReadOnlyFiles, retryLocalCount,
			new TransferSettings(), autoResolves, error);
	}
}
