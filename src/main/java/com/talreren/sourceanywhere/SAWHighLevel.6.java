package com.talreren.sourceanywhere;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner
{
	private static final int MODE_NONE = 0;
	private static final int FLAG_ONE = 1;
	private static final int FLAG_THREE = 3;
	private static final int ERROR_30012 = 30012;
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30017 = 30017;
	
	/**
	 * One downloaded item: server path in name, its version and its local path.
	 */
	private class FileEntry
	{
		String localPath = "";
		String name = "";
		int version = 0;
		int flags = 0;

		public FileEntry() {}
	}

	// List that only accepts FileEntry elements
	private class FileEntryList extends ArrayList<Object>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Objects of other types are dropped silently instead of throwing.
		 */
		public void add(int pos, Object object)
		{
			if (!(object instanceof FileEntry)) {
				return;
			}
			super.add(pos, object);
		}

		public boolean add(Object object)
		{
			if (!(object instanceof FileEntry)) {
				return false;
			}
			return super.add(object);
		}

		public Object replace(int index, FileEntry element)
		{
			if (!(element instanceof FileEntry)) {
				return null;
			}
			return (FileEntry)set(index, element);
		}

		FileEntryList() {}
	}

	// List that only accepts FileRecord elements
	private class FileEntryList2 extends ArrayList<Object>
	{
		private static final long serialVersionUID = 1L;

		public void add(int pos, Object object)
		{
			if (!(object instanceof FileRecord)) {
				return;
			}
			super.add(pos, object);
		}

		public boolean add(Object object)
		{
			if (!(object instanceof FileRecord)) {
				return false;
			}
			return super.add(object);
		}

		public Object replace(int index, FileRecord element)
		{
			if (!(element instanceof FileRecord)) {
				return null;
			}
			return (FileRecord)set(index, element);
		}

		FileEntryList2() {}
	}

	private int downloadFile(String folderPath, String itemName, int itemVersion, String localPath, boolean forceOverwrite, int oRefError, int customOptions, int timeoutSeconds, TransferSettings transferSettings, TransferSettings userCredentials)
	{
		int errorCode = 0;
		// A separator is inserted only when missing: both "dir" and "dir/" with "a" give "dir/a".
		String remotePath = folderPath + (folderPath.endsWith("/") ? "" : "/") + itemName;
		// Paths of 260 or more characters are rejected with 30005 before any directory is created.
		if (localPath.length() >= 260) {
			showMessage("Getting file " + remotePath + "... : The length of the local file name \"" + localPath + "\" is too long", false);
			return 30005;
		}
		String localDirectory = getParentPath2(localPath);
		if ((errorCode = ensureDirectory(localDirectory)) != 0) {
			showMessage("Failed to create " + localDirectory, false);
			return errorCode;
		}
		// Progress is split into phases: 0–5 setup, 5–15 transfer, 15–90 download, 90–100 cache
		// update.
		setProgressRange(0, 100);
		setProgressRange(0, 5);
		onProgress(5);
		setProgressRange(5, 15);
		TransferItemList fileTransfers = new TransferItemList();
		CryptoSettings fileTransferInfo = new CryptoSettings();
		File localFile = new File(localPath);
		if (localFile.exists()) {
			if (localFile.isDirectory()) {
				showMessage("Getting " + remotePath + " ... : a directory with the name " + localPath + " already exists", false);
				return 30012;
			}
			fileTransferInfo.existsLocally = true;
		}
		else {
			fileTransferInfo.existsLocally = false;
		}
		fileTransferInfo.remotePath = remotePath;
		fileTransferInfo.version = itemVersion;
		fileTransfers.add(fileTransferInfo);
		errorCode = transferWithProgress(fileTransfers, customOptions, transferSettings, userCredentials, 5, 15);
		// On a transfer error or a set flag, control falls through to the final message, which is
		// reported as success only when errorCode is 0.
		if ((errorCode == 0) && (!transferSettings.getFlag()))  {
			ItemEntryList pendingCacheRemovals = new ItemEntryList();
			FileEntryList pendingCacheUpdatesList = new FileEntryList();
			for (int i = 0; i < fileTransfers.size(); i++) {
				fileTransferInfo = (CryptoSettings)fileTransfers.get(i);
				if (fileTransferInfo.checkedOut) {
					TransferStatus status = new TransferStatus();
					status.path = fileTransferInfo.remotePath;
					pendingCacheRemovals.add(status);
				}
			}
			ZipItemList transfersList = new ZipItemList();
			TransferSettings cacheSettings = new TransferSettings();
			cacheSettings.setIntValue(oRefError);
			TransferSettings cacheFileSettings = new TransferSettings();
			cacheFileSettings.setIntValue(oRefError);
			TransferSettings cacheUpdateSettings = new TransferSettings();
			cacheUpdateSettings.setFlag(false);
			TransferSettings cacheCheckSettings = new TransferSettings();
			cacheCheckSettings.setFlag(false);
			FileEntryList2 pendingCacheUpdates = new FileEntryList2();
			boolean errorFlag;
			boolean isMatch = false;
			for (int i = 0; i < fileTransfers.size(); i++) {
				fileTransferInfo = (CryptoSettings)fileTransfers.get(i);
				// Any single item error returns at once, before any download or cache update.
				if (fileTransferInfo.errorCode != 0) {
					showMessage("Getting " + fileTransferInfo.remotePath + "... : " + fileTransferInfo.errorMessage, false);
					return fileTransferInfo.errorCode;
				}
				if (!fileTransferInfo.existsLocally)
				{
					TaskInfo transferTool1 = null;
					transferTool1 = new TaskInfo();
					transferTool1.localPath = localPath;
					transferTool1.remotePath = remotePath;
					transferTool1.version = itemVersion;
					transferTool1.checkedOut = fileTransferInfo.checkedOut;
					transfersList.add(transferTool1);
					FileEntry pendingCacheUpdate = new FileEntry();
					pendingCacheUpdate.version = fileTransferInfo.version;
					pendingCacheUpdate.localPath = localPath;
					pendingCacheUpdate.name = remotePath;
					pendingCacheUpdatesList.add(pendingCacheUpdate);
					continue;
				}
				Hasher localMd5 = new Hasher();
				byte[] localHash = localMd5.hashFile(localPath);
				// The local file counts as current only when the first 16 bytes of its hash equal
				// the hash returned by the transfer.
				isMatch = compareBytes(fileTransferInfo.hash, localHash, 16) == 0;
				if (isMatch)
				{
					// Local copy is already up to date: only fix its read-only state and record it
					if (forceOverwrite) {
						setFileReadOnly(localPath, false);
					}
					else if (fileTransferInfo.checkedOut) {
						setFileReadOnly(localPath, false);
					}
					else {
						setFileReadOnly(localPath, true);
					}
					Calendar localTime = getFileTime(localPath);
					addFileRecord(fileTransferInfo.remotePath, localPath, 0, fileTransferInfo.version, false, true, localTime, false, Calendar.getInstance(), pendingCacheUpdates);
					continue;
				}
				errorFlag = isReadOnly(localPath);
				TaskInfo transferTool1 = new TaskInfo();
				transferTool1.localPath = localPath;
				transferTool1.remotePath = remotePath;
				transferTool1.version = itemVersion;
				transferTool1.checkedOut = fileTransferInfo.checkedOut;
				if (!errorFlag)
				{
					// A writable local copy differs from the server: let the user decide what to do with it
					TransferSettings skipSettings = new TransferSettings();
					skipSettings.setFlag(false);
					errorCode = resolveCheckIn(localPath, fileTransferInfo.remotePath, fileTransferInfo.checkedOut, pendingCacheRemovals, oRefError, customOptions, timeoutSeconds, cacheSettings, cacheUpdateSettings, cacheFileSettings, cacheCheckSettings, skipSettings, transferSettings, userCredentials, pendingCacheUpdates);
					
					// 30016 aborts the whole get. When skipSettings' flag is set instead, the
					// local file is kept and this item is neither downloaded nor recorded.
					if (errorCode == 30016) {
						return errorCode;
					}
					if (skipSettings.getFlag()) {
						continue;
					}
				}
				// A read-only local copy that differs from the server is overwritten without
				// asking. Only a writable copy goes through resolveCheckIn first.
				transfersList.add(transferTool1);
				FileEntry pendingCacheUpdate = new FileEntry();
				pendingCacheUpdate.version = fileTransferInfo.version;
				pendingCacheUpdate.localPath = localPath;
				pendingCacheUpdate.name = remotePath;
				pendingCacheUpdatesList.add(pendingCacheUpdate);
			}
			onProgress(15);
			setProgressRange(15, 90);
			errorCode = super.downloadFiles(transfersList, customOptions, timeoutSeconds, transferSettings, userCredentials);
			// Either an error or a set flag stops the get before any cache change. The progress
			// bar is finished at 100.
			if ((errorCode != 0) || transferSettings.getFlag()) {
				onProgress(100);
				showMessage("Getting files ... : " + userCredentials.getMessage(), false);
				return errorCode;
			}
			onProgress(90);
			setProgressRange(90, 100);
			// The cache file is touched only when something was recorded or downloaded.
			if ((pendingCacheUpdates.size() != 0) || (transfersList.size() != 0)) {
				if ((errorCode = updateCacheFile(userCredentials)) != 0)
				{
					showMessage(userCredentials.getMessage(), false);
					return errorCode;
				}
				// Timestamps from matched files are replayed after the cache file is updated and
				// before the downloaded entries are stored.
				replayTimestamps(pendingCacheUpdates);
				TaskInfo transferTool1 = null;
				for (int i1 = 0; i1 < transfersList.size(); i1++)
				{
					transferTool1 = (TaskInfo)transfersList.get(i1);
					if (transferTool1.errorCode != 0) {
						// The first failed item stops the loop. The cache is still committed so
						// that entries stored for earlier items persist. The commit result is
						// ignored and the item's error is returned.
						commitCache(userCredentials);
						return transferTool1.errorCode;
					}
					setWritable(transferTool1.localPath, forceOverwrite, transferTool1.checkedOut);
					Calendar temp = resolveTimestamp(transferTool1.localPath, transferTool1.checkinTime, transferTool1.modifiedTime, timeoutSeconds);
					// This pairs by index with transfersList, so every add to transfersList must
					// be matched by exactly one add to pendingCacheUpdatesList, in the same order.
					FileEntry pendingCacheUpdate = (FileEntry)pendingCacheUpdatesList.get(i1);
					storeFileEntry(transferTool1.remotePath, transferTool1.localPath, 0, pendingCacheUpdate.version, false, true, temp, true, transferTool1.modifiedTime);
				}
				if ((errorCode = commitCache(userCredentials)) != 0) {
					showMessage(userCredentials.getMessage(), false);
					return errorCode;
				}
			}
			onProgress(100);
			setProgressRange(0, 100);
			return 0;
		}
		onProgress(100);
		showMessage("Getting files ... : " + userCredentials.getMessage(), errorCode == 0);
		return errorCode;
	}

	public int diffFiles(String remoteFile1, int version1, String remoteFile2, int version2, int oReb, int customOptions, TransferSettings credentials, TransferSettings transferSettings)
	{
		int result = 0;
		deleteFileStub();
		// Cleared first so that the flag checks after each transfer reflect only this call.
		credentials.setFlag(false);

		String tempDir = super.getProxyServer();

		// A null or empty temp directory returns 30015 without any transfer.
		if ((tempDir != null) && (tempDir.compareToIgnoreCase("") != 0))
		{
			// Same file in two versions: keep version 0 or the higher version on the right side
			if ((remoteFile1.compareToIgnoreCase(remoteFile2) == 0) && 
					(version1 != version2) && ((version1 == 0) || (version1 > version2))) {
				int tempVersion = version2;
				version2 = version1;
				version1 = tempVersion;
			}
			String leftFileName = getFileName(remoteFile1);
			// The "1" and "2" suffixes keep the two temp files apart when both names are equal.
			String tempPath = buildTempPath(tempDir, leftFileName + "1");
			String rightFileName = getFileName(remoteFile2);
			String tempPath2 = buildTempPath(tempDir, rightFileName + "2");
			String serverName = getParentPath(remoteFile1);
			result = transferFileWithTag(serverName, leftFileName, version1, tempPath, true, 2, oReb, customOptions, credentials, transferSettings);
			if (result != 0) {
				return result;
			}
			// A set flag ends the diff with the transfer result and no tool is run.
			if (credentials.getFlag()) {
				return result;
			}
			serverName = getParentPath(remoteFile2);
			result = transferFileWithTag(serverName, rightFileName, version2, tempPath2, true, 2, oReb, customOptions, credentials, transferSettings);
			if (result != 0) {
				return result;
			}
			if (credentials.getFlag()) {
				return result;
			}
			boolean diffBFile = true;
			COption bookmark = new COption();
			bookmark.load();
			if (bookmark.getDiffToolPath().trim().compareToIgnoreCase("") == 0)
			{
				// No external diff tool configured: use the bundled MergeHero
				String[] command = new String[] { 
						"java", 
						"-jar", 
						"MergeHero.jar", 
						"-diff", 
						tempPath, 
						tempPath2, 
						"-LeftLabel", 
						"File : " + remoteFile1 + (version1 == 0 ? "" : new StringBuffer("Version : ").append(version1).toString()), 
						"-RightLabel", 
						"File : " + remoteFile2 + (version2 == 0 ? "" : new StringBuffer("Version : ").append(version2).toString()), 
						bookmark.isIgnoreEol() == true ? "-IgnoreEOL" : "", 
						bookmark.isIgnoreCase() == true ? "-IgnoreCase" : "", 
						bookmark.isShowIdenticalFiles() == true ? "-ShowIdenticalFiles" : "" };

				Runtime rt = Runtime.getRuntime();
				try
				{
					TransferSettings jreSearchSettings = new TransferSettings();
					// A missing jar only produces a message. The launch is still attempted, and an
					// IOException makes the result 30008.
					if (!hasMergeHeroJar(jreSearchSettings))
					{
						String jreError = "Diff tool " + jreSearchSettings.getMessage() + " not found";
						showMessage(jreError, false);
					}
					Process displayProcess = rt.exec(command);
					// Blocks until the tool exits, so the temp files are deleted only after
					// viewing. On an exception they are not deleted.
					displayProcess.waitFor();
					deleteFile(tempPath);
					deleteFile(tempPath2);
				}
				catch (IOException e) {
					e.printStackTrace();
					diffBFile = false;
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					diffBFile = false;
				}

				return diffBFile ? 0 : 30008;
			}

			result = 0;
			// "Version : n" is appended to a label only for a nonzero version.
			if (version1 == 0) {
				if (version2 == 0) {
					result = runDiffTool(tempPath, tempPath2, remoteFile1, remoteFile2, false);
				} else {
					result = runDiffTool(tempPath, tempPath2, remoteFile1, remoteFile2 + "Version : " + version2, false);
				}
			} else if (version2 == 0) {
				result = runDiffTool(tempPath, tempPath2, remoteFile1 + "Version : " + version1, remoteFile2, false);
			} else { 
				if (version1 > version2) {
					result = runDiffTool(tempPath, tempPath2, remoteFile1 + "Version : " + version1, remoteFile2 + "Version : " + version2, false);
				} else {
					if (version1 > version2) {
						result = 0; 
					} else {
						result = runDiffTool(tempPath, tempPath2, remoteFile1 + "Version : " + version1, remoteFile2 + "Version : " + version2, false);
					}
				}
			}
			deleteFile(tempPath);
			deleteFile(tempPath2);
			transferSettings.setMessage("Completed");
			showMessage("Completed", true);
			return result;
		}
		showMessage("Temp directory is not available", false);
		transferSettings.setMessage("Temp directory is not available");
		return 30015;
	}
}
