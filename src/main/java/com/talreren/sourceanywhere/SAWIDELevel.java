package com.talreren.sourceanywhere;

import java.util.Calendar;

/**
 * The layer an IDE plug-in calls. Each operation is a SAWHighLevel or SAWLowLevelInner one under
 * the name the plug-in's worker threads use, and the messages, progress and questions that
 * SAWHighLevel raises go to the plug-in's callbacks. Every operation returns 0 on success; its
 * last TransferSettings gets the message, and the one before it, where there is one, the cancel
 * flag.
 */
public abstract class SAWIDELevel extends SAWHighLevel
{
	/**
	 * The directory cache the plug-in's dialogs read: the same object as SAWHighLevel's cache.
	 */
	public DirectoryCache directoryCache = cache;

	public abstract void reportProgress(int percentage);

	protected abstract void onUndoCheckOutChangedFile(TransferSettings choice, TransferSettings applyToAll, String info);

	public abstract void onAddDeletedCopy(TransferSettings choice, TransferSettings applyToAll, String info);

	public abstract void onCheckInUnchangedFile(TransferSettings choice, TransferSettings applyToAll, String info);

	public abstract void onReplaceWritableFile(TransferSettings choice, TransferSettings applyToAll, boolean needMergeButton, String info);

	protected void onProgress(int value)
	{
		reportProgress(value);
	}

	// one result line for the plug-in's message view
	protected void showMessage(String info, boolean succeeded)
	{
		OperationResult result = new OperationResult();
		result.message = info;
		result.success = succeeded;
		OperationResultList results = new OperationResultList();
		results.add(result);
		onOperateResultSend(results);
	}

	// a deleted copy of a file being added: recover or purge it
	protected void onFileAdded(TransferSettings choice, TransferSettings applyToAll, String path)
	{
		onAddDeletedCopy(choice, applyToAll, path);
	}

	// an unchanged file being checked in
	protected void onFileRemoved(TransferSettings choice, TransferSettings applyToAll, String path)
	{
		onCheckInUnchangedFile(choice, applyToAll, path);
	}

	// a writable local copy to be replaced
	protected void onFileChanged(TransferSettings choice, TransferSettings applyToAll, boolean needMergeButton, String path)
	{
		onReplaceWritableFile(choice, applyToAll, needMergeButton, path);
	}

	// a changed file whose check out is undone
	protected void onFileError(TransferSettings choice, TransferSettings applyToAll, String path)
	{
		onUndoCheckOutChangedFile(choice, applyToAll, path);
	}

	public int login(String user, String password, String alias, byte[] key, TransferSettings keyChanged,
			TransferSettings keyIndex, TransferSettings cancelled, TransferSettings message)
	{
		return loginDatabase(user, password, alias, key, keyChanged, keyIndex, cancelled, message);
	}

	public int listDatabases(StringList aliases, TransferSettings cancelled, TransferSettings message)
	{
		return getDatabaseAliases(aliases, cancelled, message);
	}

	// pin
	public int pinFile(String path, int version, TransferSettings message)
	{
		return pinItem(path, version, message);
	}

	public int labelFile(String path, String label, String comment, TransferSettings cancelled, TransferSettings message)
	{
		return labelItem(path, label, comment, cancelled, message);
	}

	// creates each project of the list, parents first
	public int createFolders(StringList projects, String comment, TransferSettings cancelled, TransferSettings message)
	{
		return createProjects(projects, comment, cancelled, message);
	}

	// creates project name under parent
	public int createSubProject(String parent, String name, String comment, TransferSettings message)
	{
		return createProject(parent, name, comment, new TransferSettings(), message);
	}

	// refreshes the project tree under path
	public int fetchProjectTree(String path, TransferSettings cancelled, TransferSettings message)
	{
		return getSubItemsInfo(path, cancelled, message);
	}

	// gets one version of a file
	public int getFileVersion(String folder, String name, int version, String localPath, boolean writable,
			int replaceWritable, int eol, int fileTime, TransferSettings cancelled, TransferSettings message,
			JobStatus status)
	{
		return fetchFileVersion(folder, name, version, localPath, writable, replaceWritable, eol, fileTime,
				cancelled, message);
	}

	// gets the latest version of files
	public int getLatestVersions(StringList remotePaths, StringList localPaths, boolean writable,
			int replaceWritable, int eol, int fileTime, TransferSettings cancelled, TransferSettings message,
			JobStatusList records)
	{
		return getLatestFileList(remotePaths, localPaths, writable, replaceWritable, eol, fileTime, cancelled, message);
	}

	// gets the latest version of projects, each into its local folder
	public int getLatestOfProjects(StringList remotePaths, StringList localPaths, boolean recursive,
			boolean writable, int replaceWritable, int eol, int fileTime, TransferSettings cancelled,
			TransferSettings message, JobStatusList records)
	{
		int result = 0;
		for (int i = 0; i < remotePaths.size() && result == 0 && !cancelled.getBoolValue(); i++)
		{
			result = getProject((String)remotePaths.get(i), (String)localPaths.get(i), recursive, true, writable,
					replaceWritable, eol, fileTime, cancelled, message);
		}
		return result;
	}

	// check out
	public int checkOutFileSet(StringList remotePaths, StringList localPaths, String comment, int replaceWritable,
			int eol, int fileTime, TransferSettings cancelled, TransferSettings message, JobStatusList records)
	{
		return checkOutFileList(remotePaths, localPaths, comment, false, replaceWritable, eol, fileTime,
				new TransferSettings(), cancelled, message);
	}

	// check in
	public int checkInFileSet(StringList remotePaths, StringList localPaths, boolean keepCheckedOut,
			String comment, int eol, int fileTime, int unchangedFiles, boolean readOnly, boolean removeLocal,
			TransferSettings cancelled, TransferSettings message, JobStatusList records)
	{
		return checkInFileList(remotePaths, localPaths, keepCheckedOut, removeLocal, readOnly, eol, unchangedFiles,
				comment, new TransferSettings(), cancelled, message);
	}

	// undo check out
	public int undoCheckOutFileSet(StringList remotePaths, StringList localPaths, int eol, int fileTime, int mode,
			int changedFiles, boolean readOnly, TransferSettings cancelled, TransferSettings message,
			JobStatusList records)
	{
		return undoCheckOutFileList(remotePaths, localPaths, mode, changedFiles, readOnly, eol, cancelled, message);
	}

	public int addFiles(StringList localPaths, StringList remotePaths, SelectionIndexList indexes,
			boolean readOnly, boolean keepCheckedOut, int fileType, int eol, String comment,
			TransferSettings cancelled, TransferSettings message, JobStatusList records)
	{
		return addFiles(localPaths, remotePaths, keepCheckedOut, readOnly, fileType, eol, comment, message);
	}

	public int deleteItems(StringList remotePaths, boolean destroy, TransferSettings cancelled,
			TransferSettings message, JobStatusList records)
	{
		return deleteFiles(remotePaths, destroy, false, message);
	}

	// deletes a project
	public int removeProject(String project, boolean recursive, TransferSettings cancelled,
			TransferSettings message, JobStatus status)
	{
		return deleteProject(project, recursive, message);
	}

	public int getHistory(String path, TransferSettings isBinary, FileHistoryList history, String user,
			Calendar from, Calendar to, TransferSettings cancelled, TransferSettings message)
	{
		return getFileHistory(path, isBinary, history, user, from, to, cancelled, message);
	}

	// the General tab of a file's properties
	public int getFileInfo(String path, TransferSettings fileType, TransferSettings version, Calendar modified,
			TransferSettings size, TransferSettings comment, TransferSettings cancelled, TransferSettings message)
	{
		return getFileProperties(path, fileType, version, modified, size, comment, cancelled, message);
	}

	// who has the file checked out
	public int getCheckOutStatus(String path, CheckOutRecordList checkOuts, TransferSettings count,
			TransferSettings withLabels, TransferSettings cancelled, TransferSettings message)
	{
		return listCheckOuts(path, checkOuts, count, withLabels, cancelled, message);
	}

	// the projects that share the file
	public int getFileLinks(String path, StringList projects, TransferSettings cancelled, TransferSettings message)
	{
		return listSubProjects(path, projects, cancelled, message);
	}

	// whether each path is under source control, and the users who have it checked out
	public int getCheckOutInfo(PathStatusList items, TransferSettings cancelled, TransferSettings message)
	{
		return checkPaths(items, cancelled, message);
	}

	// whether the project exists
	public int getProjectInfo(String path, TransferSettings exists, TransferSettings cancelled,
			TransferSettings message)
	{
		return projectExists(path, exists, cancelled, message);
	}

	public void setReadOnly(String localPath, boolean readOnly)
	{
		setFileReadOnly(localPath, readOnly);
	}
}
