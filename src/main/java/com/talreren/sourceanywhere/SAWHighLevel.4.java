package com.talreren.sourceanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner {

	private static int batchSize;
	private static final int MODE_NONE = 0;
	private static final int FLAG_ONE = 1;
	private static final int FLAG_THREE = 3;
	private static final int ERROR_30012 = 30012;
	private static final int ERROR_30013 = 30013;
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30017 = 30017;

	private class FileEntry {

		String localPath = "";
		String name = "";
		int version = 0;
		int flags = 0;

		public FileEntry() {
		}
	}

	private class FileEntryList extends ArrayList {

		private static final long serialVersionUID = 1L;

		FileEntryList() {
			super();
		}

		/**
		 * Elements of any other type are dropped silently; the boolean add returns false for them.
		 */
		public void add(int index, Object element) {

			if (!(element instanceof FileEntry))
				return;
			super.add(index, element);
		}

		public boolean add(Object o) {

			if (!(o instanceof FileEntry))
				return false;
			return super.add(o);
		}

		public Object replace(int index, FileEntry element) {

			// The parameter is already typed, so this check only rejects null, which returns null
			// without changing the list.
			if (!(element instanceof FileEntry))
				return null;
			return (FileEntry) super.set(index, element);
		}
	}

	private class FileEntryList2 extends ArrayList {

		private static final long serialVersionUID = 1L;

		FileEntryList2() {
			super();
		}

		public void add(int index, Object element) {

			if (!(element instanceof FileRecord))
				return;
			super.add(index, element);
		}

		public boolean add(Object o) {

			if (!(o instanceof FileRecord))
				return false;
			return super.add(o);
		}

		public Object replace(int index, FileRecord element) {

			if (!(element instanceof FileRecord))
				return null;
			return (FileRecord) super.set(index, element);
		}
	}

	private class CalendarList extends ArrayList {

		private static final long serialVersionUID = 1L;

		CalendarList() {
			super();
		}

		public void add(int index, Object element) {

			if (!(element instanceof Calendar))
				return;
			super.add(index, element);
		}

		public boolean add(Object o) {

			if (!(o instanceof Calendar))
				return false;
			return super.add(o);
		}

		public Object replace(int index, Calendar element) {

			// A null element returns a fresh Calendar, and the list is left unchanged.
			if (!(element instanceof Calendar))
				return Calendar.getInstance();
			return (Calendar) super.set(index, element);
		}
	}

	private int getLatestFiles(StringList remoteNames, StringList localPaths, boolean removeNonCachedFiles,
			int overwriteMode, int commitMode, int indexMode, TransferSettings progressHandle,
			TransferSettings status) {

		// Empty input counts as success and returns 0 without touching progress.
		if (remoteNames.size() == 0) {
			status.setStringValue("Completed");
			showMessage("Getting latest files... : Completed", true);
			return MODE_NONE;
		}
		setProgressRange(0, 100);
		setProgressRange(0, 5);
		onProgress(5);
		setProgressRange(5, 15);

		RemoteFileList fileList = new RemoteFileList();
		StringList localList = new StringList();
		FileEntryList fileEntries = new FileEntryList();

		for (int i = 0; i < remoteNames.size(); i++) {

			String local = (String) localPaths.get(i);
			File localFile = new File(local);
			CryptoSettings file = new CryptoSettings();

			if (!localFile.exists())
				file.isEnabled = false;
			else if (localFile.isDirectory()) {
				showMessage("Getting " + remoteNames.get(i) + " ...: a directory with the name " + local
						+ " already exists", false);
				// A skipped entry is added to neither fileList nor localList, which keeps the two
				// lists index-aligned; from here on localList, not localPaths, matches fileList.
				continue;
			} else
				file.isEnabled = true;
			file.username = (String) remoteNames.get(i);
			file.maxRetries = 0;
			fileList.add(file);
			localList.add(local);
		}

		int result = transferWithProgress(fileList, commitMode, progressHandle, status, 5, 15);

		// A true value in progressHandle means the user cancelled, so it stops the operation just
		// like an error code.
		if (result != 0 || progressHandle.getBoolValue()) {
			showMessage("Getting latest files... : " + status.getStringValue(), false);
			return result;
		}
		ItemEntryList remoteItems = new ItemEntryList();

		for (int i = 0; i < fileList.size(); i++) {

			CryptoSettings file = (CryptoSettings) fileList.get(i);

			// Only entries flagged isSecure get their properties fetched.
			if (file.isSecure) {
				TransferStatus entry = new TransferStatus();
				entry.message = file.username;
				remoteItems.add(entry);
			}
		}

		if (remoteItems.size() > 0) {

			result = super.getFileProperties(remoteItems, progressHandle, status);

			if (result != 0 || progressHandle.getBoolValue()) {
				showMessage("Getting files... : " + status.getStringValue(), false);
				return result;
			}
		}
		TransferSettings currentLevel = new TransferSettings();
		currentLevel.setIntValue(overwriteMode);
		TransferSettings unusedSetting = new TransferSettings();
		unusedSetting.setIntValue(overwriteMode);
		TransferSettings progressSetting = new TransferSettings();
		progressSetting.setBoolValue(false);
		TransferSettings unallocatedSetting = new TransferSettings();
		unallocatedSetting.setBoolValue(false);
		FileEntryList2 fileRecords = new FileEntryList2();
		TaskInfoList downloadTasks = new TaskInfoList();

		for (int i = 0; i < fileList.size(); i++) {

			CryptoSettings file = (CryptoSettings) fileList.get(i);
			String local = (String) localList.get(i);

			// A nonzero timeout is reported for this file only, and the loop continues.
			if (file.timeout != 0)
				showMessage("Getting " + file.username + " ... : " + file.salt, false);
			else if (!file.isEnabled) {
				TaskInfo entry = new TaskInfo();
				entry.description = local;
				entry.title = file.username;
				entry.startIndex = file.maxRetries;
				entry.endIndex = 0;
				entry.isPaused = file.isSecure;
				downloadTasks.add(entry);
				FileEntry info = new FileEntry();
				info.version = file.maxRetries;
				info.flags = file.maxRetries;
				info.localPath = local;
				info.name = file.username;
				fileEntries.add(info);
			} else {

				byte[] localHash = new Hasher().hash(local);

				// The local copy already matches the server version
				if (compareBytes(file.iv, localHash, 16) == 0) {

					if (removeNonCachedFiles)
						setFileReadOnly(local, false);
					else if (file.isSecure)
						setFileReadOnly(local, false);
					else
						setFileReadOnly(local, true);
					addFileRecord(file.username, local, file.maxRetries, file.maxRetries, true, true, getFileTime(local),
							false, Calendar.getInstance(), fileRecords);
				} else {

					boolean isReadOnly = isReadOnly(local);
					TaskInfo entry = new TaskInfo();
					entry.description = local;
					entry.title = file.username;
					entry.startIndex = file.maxRetries;
					entry.isPaused = file.isSecure;

					// A writable local copy that differs from the server goes through check-in
					// resolution first; a read-only one is overwritten directly.
					if (!isReadOnly) {

						TransferSettings selection = new TransferSettings();
						selection.setBoolValue(false);
						result = resolveCheckIn(local, file.username, file.isSecure, remoteItems, overwriteMode,
								commitMode, indexMode, currentLevel, progressSetting, unusedSetting,
								unallocatedSetting, selection, progressHandle, status, fileRecords);

						// 30016 aborts the whole operation, while any other result lets the loop
						// go on.
						if (result == 30016)
							return result;

						// The resolution step chose to keep the local file, so it is not queued
						// for download.
						if (selection.getBoolValue())
							continue;
					}
					String parentPath = getParentPath2(local);
					result = ensureDirectory(parentPath);

					// A folder that cannot be created skips only this file.
					if (result != 0) {
						showMessage("Getting " + file.username + " file...:" + "Failed to create Folder "
								+ parentPath, false);
						continue;
					}
					downloadTasks.add(entry);
					FileEntry info = new FileEntry();
					info.version = file.maxRetries;
					info.flags = file.maxRetries;
					info.localPath = local;
					info.name = file.username;
					fileEntries.add(info);
				}
			}
		}
		onProgress(15);
		setProgressRange(15, 90);

		if (downloadTasks.size() > 0) {

			if (downloadTasks.size() > batchSize) {

				// Download in batches and copy each updated batch back into downloadTasks
				int startIndex = 15;
				// Each batch gets an equal share of the 15..90 progress span; with 25 tasks and
				// batchSize 10 the ratio is 3.0, so batches map to 15-45 and 45-75, and the
				// remainder gets 75-90.
				double ratio = (double) (90 - 15) / downloadTasks.size();
				int itemCount = 0;
				TaskInfoList tempList = new TaskInfoList();

				for (int i = 0; i < downloadTasks.size(); i++) {

					tempList.add((TaskInfo) downloadTasks.get(i));

					if (tempList.size() == batchSize) {
						int endIndex = (int) (startIndex + batchSize * ratio);
						setProgressRange(startIndex, endIndex);
						startIndex = endIndex;
						result = super.downloadFiles(tempList, commitMode, indexMode, progressHandle, status);

						if (result != 0 || progressHandle.getBoolValue()) {
							showMessage("Getting latest files... : " + status.getStringValue(), false);
							return result;
						}

						// Batches are cut in order, so batch itemCount starts at itemCount *
						// batchSize in downloadTasks; the updated entries must be copied back
						// because the cache step below reads them.
						for (int j = 0; j < tempList.size(); j++)
							downloadTasks.set(itemCount * batchSize + j, tempList.get(j));

						itemCount++;
						tempList.clear();
					}
				}

				if (tempList.size() > 0) {

					setProgressRange(startIndex, 90);
					result = super.downloadFiles(tempList, commitMode, indexMode, progressHandle, status);

					if (result != 0 || progressHandle.getBoolValue()) {
						showMessage("Getting latest files... : " + status.getStringValue(), false);
						return result;
					}

					for (int j = 0; j < tempList.size(); j++)
						downloadTasks.set(itemCount * batchSize + j, tempList.get(j));
				}
			} else {

				result = super.downloadFiles(downloadTasks, commitMode, indexMode, progressHandle, status);

				if (result != 0 || progressHandle.getBoolValue()) {
					showMessage("Getting latest files... : " + status.getStringValue(), false);
					return result;
				}
			}
		}
		onProgress(90);
		setProgressRange(90, 100);

		// The cache is rewritten only when at least one record or download task exists.
		if (fileRecords.size() != 0 || downloadTasks.size() != 0) {

			result = updateCacheFile(status);

			if (result != 0) {
				showMessage(status.getStringValue(), false);
				return result;
			}
			// Records for files that were already current are applied after the cache update and
			// before the commit.
			replayTimestamps(fileRecords);

			for (int i = 0; i < downloadTasks.size(); i++) {

				TaskInfo file = (TaskInfo) downloadTasks.get(i);

				// Only tasks whose priority is still 0 after downloading are written to the cache.
				if (file.priority == 0) {
					setWritable(file.description, removeNonCachedFiles, file.isPaused);
					Calendar fileTime = resolveTimestamp(file.description, file.endTime, file.startTime, indexMode);
					// fileEntries is indexed by the downloadTasks index, so every path that adds a
					// task must add its FileEntry right beside it.
					FileEntry entry = (FileEntry) fileEntries.get(i);
					storeFileEntry(file.title, file.description, entry.flags, entry.version, true, true, fileTime, true,
							file.startTime);
				}
			}
			result = commitCache(status);

			if (result != 0) {
				showMessage(status.getStringValue(), false);
				return result;
			}
		}
		onProgress(100);
		setProgressRange(0, 100);
		return 0;
	}
}
