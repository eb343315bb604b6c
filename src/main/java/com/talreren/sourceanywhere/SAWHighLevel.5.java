package com.talreren.sourceanywhere;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner {

	private static final int STATE_NONE = 0;
	private static final int STATE_ONE = 1;
	private static final int STATE_THREE = 3;

	private static final int ERROR_30012 = 30012;
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30017 = 30017;
	private static final int ERROR_30024 = 30024;

	private class FileEntry {
		public FileEntry() {
			localPath = "";
			name = "";
			version = 0;
			flags = 0;
		}

		String localPath;
		String name;
		int version;
		int flags;
	}

	private class FileEntryList extends ArrayList {
		private static final long serialVersionUID = 1L;

		FileEntryList() {
		}

		/**
		 * Objects that are not a FileEntry are dropped silently. Null is dropped too, because
		 * instanceof is false for null.
		 */
		public void add(int idx, Object obj) {
			if (!(obj instanceof FileEntry))
				return;
			super.add(idx, obj);
		}

		public boolean add(Object obj) {
			if (!(obj instanceof FileEntry))
				return false;
			return super.add(obj);
		}

		/**
		 * Returns null without replacing when obj is null.
		 */
		public Object replace(int idx, FileEntry obj) {
			if (!(obj instanceof FileEntry))
				return null;
			return (FileEntry) super.set(idx, obj);
		}
	}

	private class FileEntryList2 extends ArrayList {
		private static final long serialVersionUID = 1L;

		FileEntryList2() {
		}

		/**
		 * Objects that are not a FileRecord, and null, are dropped silently.
		 */
		public void add(int idx, Object obj) {
			if (!(obj instanceof FileRecord))
				return;
			super.add(idx, obj);
		}

		public boolean add(Object obj) {
			if (!(obj instanceof FileRecord))
				return false;
			return super.add(obj);
		}

		public Object replace(int idx, FileRecord obj) {
			if (!(obj instanceof FileRecord))
				return null;
			return (FileRecord) super.set(idx, obj);
		}
	}

	protected DirectoryCache cache = new DirectoryCache();

	// Gets the files of a project, either at a version or at a date, into the local folder.
	private int downloadFolder(String projectName, String projectPath,
			int beforeVid, Calendar beforeDate, boolean shell, boolean silent,
			boolean readOnly, int minPart, int minSize, int compression, TransferSettings iv,
			TransferSettings iLockOutTime) {
		// Each phase reports inside its own slice of 0..100: 0-5 setup, 5-20 history, 20-30 local
		// checks, 30-90 revision download, 90-100 cache update.
		setProgressRange(0, 100);
		setProgressRange(0, 5);
		onProgress(5);
		setProgressRange(5, 20);
		int maxRetryCount;
		int errCode = 0;

		CipherSettingsList folderList = new CipherSettingsList();
		if (shell) {
			errCode = super.getFileHistory(projectName,
					beforeVid, silent, folderList, minSize, iv, iLockOutTime);
		} else {
			errCode = super.getFileHistoryByDate(projectName, beforeDate,
					silent, folderList, minSize, iv, iLockOutTime);
		}

		// A set flag in iv ends the download before any file is touched; the message counts as
		// success only when errCode is 0.
		if (errCode != 0 || iv.getBoolValue()) {
			showMessage("Getting " + projectName + "...: "
					+ iLockOutTime.getStringValue(), errCode == 0);
			return errCode;
		}

		onProgress(20);
		setProgressRange(20, 30);
		StringList pathList = new StringList();
		CipherSettingsList queryList = new CipherSettingsList();
		FileEntryList alist2 = new FileEntryList();
		for (int j = 0; j < folderList.size(); j++) {
			CipherSettings at = (CipherSettings) folderList.get(j);
			String localPath;
			localPath = toLocalPath(projectName, projectPath, at.username);
			// Entries with timeout unset are queued for download, and pathList gets their local
			// path at the same index as queryList; the rest only need their local folder to exist.
			if (!at.timeout) {
				queryList.add(at);
				pathList.add(localPath);
				continue;
			}
			maxRetryCount = this.ensureDirectory(localPath);
			if (maxRetryCount != 0) {
				showMessage("Getting " + at.username + "...: "
						+ "Failed to create folder " + localPath, false);
				return maxRetryCount;
			}
		}

		ItemEntryList idlist = new ItemEntryList();
		// Only entries with useSsl set get their properties fetched; idlist is passed on to
		// resolveCheckIn.
		for (int j = 0; j < queryList.size(); j++) {
			CipherSettings at = (CipherSettings) queryList.get(j);
			if (at.useSsl) {
				TransferStatus nDiff = new TransferStatus();
				nDiff.message = at.username;
				idlist.add(nDiff);
			}
		}
		if (idlist.size() > 0) {
			errCode = super.getFileProperties(idlist, iv,
					iLockOutTime);
			if (errCode != 0 || iv.getBoolValue()) {
				showMessage("Getting files... : " + iLockOutTime.getStringValue(),
						false);
				return errCode;
			}
		}

		ZipItemList t2BResDownOffsets = new ZipItemList();
		TransferSettings f1 = new TransferSettings();
		f1.setIntValue(minPart);
		TransferSettings f2 = new TransferSettings();
		f2.setBoolValue(false);
		TransferSettings f3 = new TransferSettings();
		f3.setIntValue(minPart);
		TransferSettings f4 = new TransferSettings();
		f4.setBoolValue(false);
		new CipherSettings();
		IntList arInt1 = new IntList();
		// Starts at -1 and is incremented before use, so it always equals i.
		int nTrCounter = -1;

		FileEntryList2 newList = new FileEntryList2();
		String c1FileDate;
		for (int i = 0; i < queryList.size(); i++) {
			CipherSettings b8Iv = (CipherSettings) queryList.get(i);
			nTrCounter++;
			TaskInfo taskInfo2 = new TaskInfo();
			taskInfo2.title = b8Iv.username;
			taskInfo2.description = (String) pathList.get(i);
			taskInfo2.startIndex = b8Iv.retries;
			boolean b;
			b = this.fileExists(taskInfo2.description);
			// An existing directory at the path is reported and skipped. A file whose digest check
			// returns 0 is not downloaded; only its timestamp entry is queued in newList.
			if (b) {
				if (this.isExistingDirectory(taskInfo2.description)) {
					c1FileDate = "A directory with the name "
							+ taskInfo2.description + " already exists";
					showMessage("Getting " + taskInfo2.title + "...: " + c1FileDate, false);
				} else {
					errCode = getFileDigest(taskInfo2.description, b8Iv.iv);
					if (errCode == 0) {
						this.setFileReadOnly(taskInfo2.description, !readOnly);
						Calendar calendar = getFileTime(taskInfo2.description);
						queueFileEntry(taskInfo2.title, taskInfo2.description,
								0, b8Iv.retries, false, true, calendar, false,
								Calendar.getInstance(), newList);
					} else {
						// A writable local file goes through resolveCheckIn first. 30016 aborts
						// the whole download, and a set o3 flag means the file needs no download.
						b = isReadOnly(taskInfo2.description);
						if (!b) {
							TransferSettings o3 = new TransferSettings();
							o3.setBoolValue(false);
							maxRetryCount = resolveCheckIn(taskInfo2.description,
									b8Iv.username, b8Iv.useSsl, idlist, minPart,
									minSize, compression, f1, f2, f3, f4, o3,
									iv, iLockOutTime, newList);
							if (maxRetryCount == 30016) {
								return maxRetryCount;
							}
							if (o3.getBoolValue()) {
								continue;
							}
						}
						t2BResDownOffsets.add(taskInfo2);
						arInt1.add(new Integer(nTrCounter));
						FileEntry it = new FileEntry();
						it.version = b8Iv.retries;
						it.localPath = taskInfo2.description;
						it.name = b8Iv.username;
						alist2.add(it);
					}
				}
			} else {
				t2BResDownOffsets.add(taskInfo2);
				arInt1.add(new Integer(nTrCounter));
				FileEntry a2 = new FileEntry();
				a2.version = b8Iv.retries;
				a2.localPath = taskInfo2.description;
				a2.name = b8Iv.username;
				alist2.add(a2);
			}
		}

		onProgress(30);
		setProgressRange(30, 90);
		if (t2BResDownOffsets.size() > 0) {
			if (shell) {
				errCode = super.getFileRevisions(projectName,
						beforeVid, silent, t2BResDownOffsets, minSize, compression, iv,
						iLockOutTime);
			} else {
				errCode = super.getFileRevisionsByDate(projectName,
						beforeDate, silent, t2BResDownOffsets, minSize, compression, iv,
						iLockOutTime);
			}
			if (errCode != 0 || iv.getBoolValue()) {
				showMessage("Getting " + projectName + "... : " + iLockOutTime.getStringValue(),
						false);
				return errCode;
			}
		} else {
			showMessage("Getting " + projectName + "... : " + "Completd", true);
			return 0;
		}

		onProgress(90);
		setProgressRange(90, 100);
		// Runs once; break or return always leaves the loop.
		do {
			if (newList.size() == 0 && t2BResDownOffsets.size() == 0) {
				onProgress(100);
				setProgressRange(0, 100);
				return 0;
			}

			// The cache update opened here is committed by commitCache below; every entry is
			// written between the two calls.
			errCode = updateCacheFile(iLockOutTime);
			if (errCode != 0) {
				showMessage(iLockOutTime.getStringValue(), false);
				return errCode;
			}

			replayTimestamps(newList);

			// alist2, arInt1 and t2BResDownOffsets are always appended together, so index j names
			// the same file in all three lists.
			for (int j = 0; j < t2BResDownOffsets.size(); j++) {
				TaskInfo tInfo = (TaskInfo) t2BResDownOffsets.get(j);
				((Integer) arInt1.get(j)).intValue();
				// Only tasks with priority 0 have their entry stored.
				if (tInfo.priority == 0) {
					setWritable(tInfo.description, readOnly, tInfo.isPaused);
					Calendar c2FDate;
					c2FDate = resolveTimestamp(tInfo.description, tInfo.endTime,
							tInfo.startTime, compression);
					FileEntry curEntry = (FileEntry) alist2.get(j);
					storeFileEntry(tInfo.title, tInfo.description, 0, curEntry.version, false,
							true, c2FDate, true, tInfo.startTime);
				}
			}

			errCode = this.commitCache(iLockOutTime);
			if (errCode != 0) {
				showMessage(iLockOutTime.getStringValue(), false);
				return errCode;
			}

			onProgress(100);
			setProgressRange(0, 100);
			break;
		} while (true);

		return 0;
	}

	/**
	 * This method adds the shared files to the project on the server.
	 * 
	 * @param projectIdentifier
	 *            The project to which the shared files are added.
	 * @param filePaths
	 *            The complete paths of the files to share.
	 * @param share
	 *            true to share the files, false otherwise.
	 * @param description
	 *            Description of the shared file.
	 * @param result
	 *            The shared status string to obtain share file operation.
	 */
	public int shareFiles(String projectIdentifier, StringList filePaths,
			boolean share, String description,
			TransferSettings result) {
		
		this.disconnect();
		
		String project = projectIdentifier;

		// Empty or null input returns 0. assert only fires when assertions are enabled.
		if ((filePaths == null) || (filePaths.size() == 0) || (result == null)) {
			assert false;
			return 0;
		}

		// The root "$/" is accepted in any letter case without a cache lookup.
		if(project.compareToIgnoreCase("$/") != 0 && !cache.exists(project)) {
			assert false;
			showMessage("Sharing files...: Project " + projectIdentifier + " not found", false);
			return 30002;
		}

		FileTaskList fileList = new FileTaskList();
		TransferSettings iLockOutTime = new TransferSettings();
		for (int i = 0; i < filePaths.size(); i++) {
			// Once the flag in iLockOutTime is set, the remaining paths are skipped.
			if (iLockOutTime.getBoolValue())
				break;
			String path = (String) filePaths.get(i);
			String fileName = extractProjectName(path);
			// Paths unknown to the cache are reported and skipped. Only cached paths reach
			// getFileEntryByPath.
			if(!cache.hasFilePath(path)) {
				assert false;
				showMessage("Sharing file " + path + "... : "
						+ "File " + path + " not found", false);
				continue;
			}
			int errCode = super.createBranch(projectIdentifier, path, share,
					description, iLockOutTime, result);
			// A failed branch is reported and the loop moves to the next file. A failed version
			// lookup below returns at once.
			if (errCode != 0 || iLockOutTime.getBoolValue()) {
				showMessage("Sharing file " + path + "...: "
						+ result.getStringValue(), false);
				continue;
			}
			String remotePath = new String("");
			// Exactly one slash joins the parts, e.g. "$/a" + "x.txt" gives "$/a/x.txt", and "$/"
			// gives "$/x.txt".
			if(project.endsWith("/"))
				remotePath = project + fileName;
			else
				remotePath = project + "/" + fileName;
			FileInfo fEntry = cache.getFileEntryByPath(path);
			// Sharing keeps the type; unsharing maps 0→2, 1→7, 3→4 and 5→6. Other types are left
			// unchanged, and sharing resets the type to 0 below.
			switch(fEntry.type) {
			case 0:		fEntry.type = share ? 0 : 2; break;
			case 1:		fEntry.type = share ? 1 : 7; break;
			case 3:		fEntry.type = share ? 3 : 4; break;
			case 5:		fEntry.type = share ? 5 : 6; break;
			default: break;
			}
			showMessage("Sharing file " + path + "...: " + result.getStringValue(), true);
			if(share) {
				TransferItemList file1 = new TransferItemList();
				CryptoSettings iVersionInfo = new CryptoSettings();
				iVersionInfo.username = remotePath;
				iVersionInfo.maxRetries = 0;
				file1.add(iVersionInfo);
				errCode = super.getFileVersions(file1, 0,	iLockOutTime, result);
				if ( errCode != 0 || iLockOutTime.getBoolValue() ) {
					showMessage("Getting file " + path + " remote version...: " + result.getStringValue(), false);
					return errCode;
				}
				// After the call, maxRetries of the first item holds the value stored as the size.
				iVersionInfo = (CryptoSettings) file1.get(0);
				fEntry.created = Calendar.getInstance();
				fEntry.size = iVersionInfo.maxRetries;
				fEntry.type = 0;
				fEntry.comment = "";
				fEntry.path = "";
			}
			fEntry.modified = Calendar.getInstance();
			fEntry.flags = 0;
			fileList.add(fEntry);
		}

		// The cache is only opened for update when at least one file was processed.
		if(fileList.size() > 0) {
			int errCode = 0;
			errCode = updateCacheFile(result);
			if(errCode != 0) {
				showMessage(result.getStringValue(), false);
				return errCode;
			}

			for(int i = 0; i <fileList.size(); i++) {
				FileInfo fi = (FileInfo) fileList.get(i);
				String remotePath = new String("");
				if(project.endsWith("/"))
					remotePath = project + fi.name;
				else
					remotePath = project + "/" + fi.name;
				// The entry is created first when missing, so putFileEntry always has a target.
				if(!cache.hasFilePath(remotePath)) {
					cache.createFile(project, fi.name);
				}
				cache.putFileEntry(project, fi.name, fi);
			}
			errCode = this.commitCache(result);
			if(errCode != 0) {
				showMessage(result.getStringValue(), false);
				return errCode;
			}
		}
		return 0;
	}
}
