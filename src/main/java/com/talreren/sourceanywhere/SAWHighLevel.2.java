package com.talreren.sourceanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner {
	
	private static final int MODE_NONE = 0;
	private static final int FLAG_ONE = 1;
	private static final int FLAG_THREE = 3;
	private static final int NO_VALUE = -1;
	private static final int ERROR_30012 = 30012;
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30017 = 30017;
	private static final int ERROR_30026 = 30026;
	
	private class FileEntry {
		String localPath = "";
		String name = "";
		int version = 0;
		int flags = 0;

		public FileEntry() {}
	}
	
	private class FileEntryList extends ArrayList {
		
		private static final long serialVersionUID = 1L;

		public void add(int index, Object element) {
			if (!(element instanceof FileEntry)) {
				return;
			}
			super.add(index, element);
		}
		
		public boolean add(Object o) {
			if (!(o instanceof FileEntry)) {
				return false;
			}
			return super.add(o);
		}
		
		public Object replace(int index, FileEntry element) {
			if (!(element instanceof FileEntry)) {
				return null;
			}
			return (FileEntry) super.set(index, element);
		}

		FileEntryList() {}
	}
	
	private class FileEntryList2 extends ArrayList {
		
		private static final long serialVersionUID = 1L;

		public void add(int index, Object element) {
			if (!(element instanceof FileRecord)) {
				return;
			}
			super.add(index, element);
		}
		
		public boolean add(Object o) {
			if (!(o instanceof FileRecord)) {
				return false;
			}
			return super.add(o);
		}
		
		public Object replace(int index, FileRecord element) {
			if (!(element instanceof FileRecord)) {
				return null;
			}
			return (FileRecord) super.set(index, element);
		}

		FileEntryList2() {}
	}
	
	/**
	 * Check in the local files paired by index with remotepaths; localpaths must be at least as
	 * long. Returns 0 on success, including an empty request, or a non-zero code on failure or
	 * stop.
	 */
	private int checkInFiles(StringList remotepaths, StringList localpaths, boolean IsCached, boolean IsReadOnly, boolean OverwriteUnmodifiedOnDisk, int forceLimitedAccessMode, int action, String comment, TransferSettings pStop, TransferSettings status) {
		int nRet = 0;
		int i;
		if (remotepaths.size() == 0) {
			status.setStringValue("Completed");
			showMessage("Checking in Files ... : Completed", true);
			return nRet;
		}
		else {
			setProgressRange(0, 100);
			StringList localFiles = new StringList();
			TransferItemList checkInFiles = new TransferItemList();
			FileEntryList checkOutFileAux = new FileEntryList();
			FileEntryList checkOutFileList = new FileEntryList();
			ItemEntryList checkFilesStatusList = new ItemEntryList();
			setProgressRange(0, 5);
			onProgress(5);
			setProgressRange(5, 10);
			// Only existing regular files are added to checkInFiles, checkFilesStatusList and
			// localFiles, together, so index i in the second loop refers to the same file in all
			// three.
			for (i=0; i<remotepaths.size(); i++) {
				String entry = (String) localpaths.get(i);
				String sRelativePath = (String) remotepaths.get(i);
				File file = new File(entry);
				if (!file.exists()) {
					showMessage("Checking in " + entry + " ... : " + localpaths.get(i) + " not found", false);
				}
				else if (file.isDirectory()) {
					showMessage("Checking in " + entry + " ... : A same name directory Exists with " + localpaths.get(i), false);
				}
				else {
					TransferStatus checkFileStatus = new TransferStatus();
					checkFileStatus.message = sRelativePath;
					checkFilesStatusList.add(checkFileStatus);
					
					RemoteFile checkInFile = new RemoteFile();
					checkInFile.username = sRelativePath;					
					checkInFile.maxRetries = MODE_NONE;
					checkInFile.isEnabled = true;
					checkInFiles.add(checkInFile);
					localFiles.add(entry);
				}
			}
			// A transfer error or a stop request ends the whole operation before any file is
			// examined.
			nRet = transferWithProgress(checkInFiles, forceLimitedAccessMode, pStop, status, 5, 10);
			if (nRet != 0 || pStop.getBoolValue())
			{
				showMessage("Check in Files ... : " + status.getStringValue(), false );
				return nRet;
			}
			
			nRet = super.getFileProperties(checkFilesStatusList, pStop, status);
			if (!(nRet != 0 || pStop.getBoolValue())) {
				onProgress(10);
				setProgressRange(10, 15);
				MessageList messageList = new MessageList();
				StringList localpaths2 = new StringList(); 
				RecordList files = new RecordList();
				TransferSettings fileExist = new TransferSettings();
				fileExist.setIntValue(action);
				TransferSettings showErrorMessage = new TransferSettings();
				showErrorMessage.setBoolValue(false);
				FileEntryList2 fileInfos = new FileEntryList2();
				int statusCode = 0;
				for (i=0; i<checkInFiles.size(); i++) {
					RemoteFile checkInFile = (RemoteFile) checkInFiles.get(i);
					TransferStatus checkFileStatus = (TransferStatus) checkFilesStatusList.get(i);

					// A per-file error skips only that file; the loop carries on with the rest.
					if (checkInFile.resultCode != 0) {
						showMessage("Checking in " + checkInFile.username + " ...: " + checkInFile.salt, false);
					}
					else if (checkFileStatus.isComplete){
						String localpath = (String) localFiles.get(i);
						int rev1 = checkFileStatus.retryCount;
						int rev2 = checkFileStatus.errorCode;
						// The server holds a newer revision: fetch both revisions and merge them into the local file
						if (rev1 > rev2) {
							// The index suffix keeps the temporary files of different entries
							// apart.
							String localTempName1 = "CheckinMergeFile1" + i;
							String localTempName2 = "CheckinMergeFile2" + i;
							String localTempPath1 = buildTempPath(getProxyServer(), localTempName1);
							String localTempPath2 = buildTempPath(getProxyServer(), localTempName2);
							ZipItemList taskList = new ZipItemList();
							TaskInfo task = new TaskInfo();
							task.title = checkFileStatus.message;
							task.description = localTempPath1;
							task.startIndex = rev1;
							taskList.add(task);
							TaskInfo task2 = new TaskInfo();
							task2.title = checkFileStatus.message;
							task2.description = localTempPath2;
							task2.startIndex = rev2;
							taskList.add(task2);
							// A failed download call or a stop aborts everything, while a failure
							// on one task (non-zero priority) skips only this file.
							nRet = super.downloadFiles(taskList, forceLimitedAccessMode, MODE_NONE, pStop, status);
							if (nRet != 0 || pStop.getBoolValue()) {
								showMessage("Checking in " + checkFileStatus.message + " ... : " + status.getStringValue(), false);
								return nRet;
							}
							if (task.priority != MODE_NONE) {
								showMessage("Checking in " + checkFileStatus.message + " ... : " + task.comment, false);
								continue;
							}
							if (task2.priority != MODE_NONE) {
								showMessage("Checking in " + checkFileStatus.message + " ... : " + task2.comment, false);
								continue;
							}		
							nRet = runMergeTool(localTempPath2, localTempPath1, localpath, localpath, status, "File : " + checkInFile.username + "Version : " + rev1, "File : " + localpath);
							// The temporary copies are removed before the merge result is checked,
							// so they are gone on both paths.
							deleteFile(localTempPath1);
							deleteFile(localTempPath2);
							if (nRet != 0) {
								showMessage("Checking in " + checkFileStatus.message + " ... : " + status.getStringValue(), false);
								continue;
							} 
						}
						byte[] idx = new Hasher().computeHash(localpath);
						
						// Equal first 16 bytes of the hash count as an unchanged file.
						if (compareBytes(checkInFile.iv, idx, 16) == MODE_NONE) {
							// With value 1 the user is asked, and onFileRemoved may replace
							// fileExist with the choice; 0 aborts, 2 checks in anyway, 3 undoes
							// the check-out.
							if (fileExist.getIntValue() == FLAG_ONE) {
								String sMessage = "File " + localpath;
								sMessage += " has not been changed.\n";
								sMessage += "Do you want to create a new version of the file on server?";
								onFileRemoved(fileExist, showErrorMessage, sMessage);
							}	
							switch (fileExist.getIntValue()) {
							case 0:
								return 30016;
							case 2: {
								FileState fs = new FileState();
								fs.name = checkInFile.username;
								fs.path = localpath;
								fs.isLocked = true;
								// An unchanged file checked in anyway is sent as locked with
								// version 0.
								fs.version = MODE_NONE;
								files.add(fs);

								FileEntry checkOutFile = new FileEntry();
								checkOutFile.version = checkInFile.maxRetries;
								checkOutFile.flags = checkInFile.maxRetries;
								checkOutFile.localPath = localpath;
								checkOutFile.name = checkInFile.username;
								checkOutFileList.add(checkOutFile);
								break;
							}
							case 3: {
								if (IsCached)
								{
									setFileReadOnly(localpath, false);
									addFileRecord(checkInFile.username, localpath, checkInFile.maxRetries, checkInFile.maxRetries, true, true, getFileTime(localpath), false, Calendar.getInstance(), fileInfos);
								}
								else
								{
									DirectoryEntry listItem = new DirectoryEntry();
									listItem.name = checkInFile.username;
									messageList.add(listItem);
									// messageList, localpaths2 and checkOutFileAux grow together,
									// so the undo loop below can use one index for all three.
									localpaths2.add(localpath);

									FileEntry checkOutFile = new FileEntry();
									checkOutFile.version = checkInFile.maxRetries;
									checkOutFile.flags = checkInFile.maxRetries;
									checkOutFile.localPath = localpath;
									checkOutFile.name = checkInFile.username;
									checkOutFileAux.add(checkOutFile);
									if (IsReadOnly) {
										deleteFile(localpath);
									}
								}
								break;
							}
							default:
								assert(false);
								return 30016;									
							}
							// Unless the answer is kept, fileExist goes back to action so the next
							// unchanged file is decided again.
							if (!showErrorMessage.getBoolValue()) {
								fileExist.setIntValue(action);
							}
						}
						else {
							FileState fs = new FileState();
							fs.name = checkInFile.username;
							fs.path = localpath;
							fs.isLocked = false;
							// A changed file is sent unlocked and carries the local file length.
							fs.version = (int) getFileLength(localpath);
							files.add(fs);

							FileEntry checkOutFile = new FileEntry();
							checkOutFile.version = checkInFile.maxRetries;
							checkOutFile.flags = checkInFile.maxRetries;
							checkOutFile.localPath = localpath;
							checkOutFile.name = checkInFile.username;
							checkOutFileList.add(checkOutFile);
						}
					}
					else {
						showMessage("Checking in " + checkInFile.username + " ...: " + "You do not have file " + checkInFile.username + " currently checked out", false);
					}
				}
				onProgress(15);
				setProgressRange(15, 45);
				
				if (messageList.size() > 0) {					
					TransferSettings haveUnmodifiedFiles = new TransferSettings();
					// An error is fatal only when no file was undone; with partial success the
					// check-in still runs.
					statusCode = super.getFileStatus(messageList, haveUnmodifiedFiles, pStop, status);
					if (pStop.getBoolValue()) {
						onProgress(100);
						showMessage("Undoing check out Files ... : " + status.getStringValue(), false);
						return 30016;
					}
					if (statusCode != 0 && !haveUnmodifiedFiles.getBoolValue()) {
						onProgress(100);
						showMessage("Undoing check out Files ... : " + status.getStringValue(), false);
						return statusCode;
					}
				}
				onProgress(45);
				setProgressRange(45, 100);
				nRet = 0;
				if (files.size() > 0) {
					TransferSettings haveUncheckedFiles = new TransferSettings();
					nRet = super.checkInFileStates(files, forceLimitedAccessMode, IsCached, comment, haveUncheckedFiles, pStop, status);
					if (pStop.getBoolValue()) {
						onProgress(100);						
						showMessage("Check in Files ... : " + status.getStringValue(), false);
						return 30016;
					}
					if (nRet != 0 && !haveUncheckedFiles.getBoolValue()) {
						onProgress(100);
						showMessage("Check in Files ... : " + status.getStringValue(), false);
						return nRet;
					}
				}
				// The cache is reloaded and local files are touched only if something was queued
				// for undo or check-in.
				if (fileInfos.size() > 0 || messageList.size() > 0 || files.size() > 0) {
					nRet = updateCacheFile(status);
					if (nRet == 0)
					{
						replayTimestamps(fileInfos);
						// Local undo steps run only when getFileStatus reported no error, and then
						// only for items with depth 0.
						if (statusCode == 0) {
							for (i=0; i<messageList.size(); i++) {
								String sPath = (String)localpaths2.get(i);
								DirectoryEntry pChild = (DirectoryEntry) messageList.get(i);
								showMessage("Undoing check out " + pChild.name + " ... : " + pChild.parentPath, pChild.depth == 0);
								if (pChild.depth == 0) {
									File file = new File(sPath);
									if (file.exists())
									{
										setFileReadOnly(sPath, OverwriteUnmodifiedOnDisk);
									}
									updateCacheEntry(pChild.name, pChild.itemCount, pChild.modified, pChild.owner, MODE_NONE);
									// With IsReadOnly the record is stored with version 0 and the
									// current time, because the local copy was deleted earlier.
									if ( IsReadOnly )
									{
										FileEntry entry = (FileEntry) checkOutFileAux.get(i);
										storeFileEntry(pChild.name, sPath, entry.flags, MODE_NONE, true, false, Calendar.getInstance(), false, Calendar.getInstance());
									}
									else
									{
										FileEntry entry = (FileEntry) checkOutFileAux.get(i);
										storeFileEntry(pChild.name, sPath, entry.flags, entry.version, true, true, getFileTime(sPath), false, Calendar.getInstance());
									}
								}
								
							}
						}
						for (i=0; i<files.size(); i++) {
							FileState pChild = (FileState) files.get(i);
							// Only states whose count is 0 are treated as checked in and have
							// their local file and cache entry updated.
							if (nRet == 0 && pChild.count == MODE_NONE) {
								if (IsCached) {
									setFileReadOnly(pChild.path, false);
								}
								else if (IsReadOnly) {
									deleteFile(pChild.path);
								}
								else {
									setFileReadOnly(pChild.path, OverwriteUnmodifiedOnDisk);
								}
								updateCacheEntry(pChild.name, pChild.flags, pChild.modified, pChild.owner, MODE_NONE);
								if (IsReadOnly) {
									storeFileEntry(pChild.name, pChild.path, pChild.size, MODE_NONE, true, false, Calendar.getInstance(), true, pChild.modified);
								}
								else {
									storeFileEntry(pChild.name, pChild.path, pChild.size, pChild.size, true, true, getFileTime(pChild.path), true, pChild.modified);
								}
							}
						}
						// Nothing updated above is kept unless this commit succeeds; on failure
						// its code is returned.
						nRet = commitCache(status);
						if (nRet != 0)
						{
							showMessage(status.getStringValue(), false);
							return nRet;
						}
					}
					else {
						showMessage(status.getStringValue(), false);
						return nRet;
					}
				}
				onProgress(100);
				// Resets the progress range to the full span for the next caller.
				setProgressRange(0, 100);
				return 0;
			}
			else
			{
				showMessage("Check in Files ... : " + status.getStringValue(), false);
				return nRet;
			}
		}
	}
}
