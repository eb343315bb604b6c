package com.talreren.sourceanywhere;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner {

    private static final int MODE_NONE = 0;
    private static final int MODE_BACKUP = 1;
    private static final int MODE_REFRESH = 3;

    protected DirectoryCache cache = new DirectoryCache();

    private static final int ERROR_30012 = 30012;
    private static final int ERROR_30013 = 30013;
    private static final int ERROR_30014 = 30014;
    private static final int ERROR_30017 = 30017;

    private class FileEntry {

        String localPath = "";
        String name = "";
        int version = 0;
        int flags = 0;

        public FileEntry() {}
    }

    private class FileEntryList extends ArrayList {

        private static final long serialVersionUID = 1L;

        /**
         * Elements that are not a FileEntry are dropped without an error. The boolean add returns
         * false for them.
         */
        public void add(int index, Object element) {
            if (element instanceof FileEntry) {
                super.add(index, element);
            }
        }

        public boolean add(Object element) {
            if (element instanceof FileEntry) {
                return super.add(element);
            }
            return false;
        }

        public Object replace(int index, FileEntry element) {
            if (element instanceof FileEntry) {
                return (FileEntry) super.set(index, element);
            }
            return null;
        }

        FileEntryList() {}
    }

    private class FileRecordList extends ArrayList {

        private static final long serialVersionUID = 1L;

        /**
         * Elements that are not a FileRecord are dropped without an error. The boolean add returns
         * false for them.
         */
        public void add(int index, Object element) {
            if (element instanceof FileRecord) {
                super.add(index, element);
            }
        }

        public boolean add(Object element) {
            if (element instanceof FileRecord) {
                return super.add(element);
            }
            return false;
        }

        public Object replace(int index, FileRecord element) {
            if (element instanceof FileRecord) {
                return (FileRecord) super.set(index, element);
            }
            return null;
        }

        FileRecordList() {}
    }

    private int syncFiles(StringList originalPath, StringList targetPath, int syncMode, int listMode, boolean overWrite, int errorEntry, TransferSettings status, TransferSettings errorCode) {
        assert originalPath.size() == targetPath.size();
        int pathCount = originalPath.size();
        // With no paths, the call still reports "Completed" and returns success without touching
        // the progress bar.
        if (pathCount == 0) {
            errorCode.setStringValue("Completed");
            showMessage("Undoing check out files ... : Completed", true);
            return 0;
        }

        // Progress is split into phases: 0-5 start, 5-20 listing, 20-50 undo, 50-100 cache update
        // and download.
        setProgressRange(0, 100);
        setProgressRange(0, 5);
        onProgress(5);
        setProgressRange(5, 20);
        TransferItemList transferItemList = new TransferItemList();
        int retVal = buildItemList(originalPath, targetPath, errorEntry, syncMode, transferItemList, status, errorCode, 5, 20);
        if (retVal != 0) {
            return retVal;
        }
        onProgress(20);
        setProgressRange(20, 50);
        BooleanOnlyList modifiedList = new BooleanOnlyList();
        MessageList messageList = new MessageList();
        FileEntryList fileEntryList = new FileEntryList();
        retVal = undoCheckOutFiles(transferItemList, targetPath, syncMode, listMode, overWrite, messageList, modifiedList, fileEntryList, errorCode);
        if (retVal != 0) {
            return retVal;
        }
        // From here on, pathCount counts messageList and no longer the input paths.
        pathCount = messageList.size();
        TransferSettings status2;
        if (pathCount > 0) {
            status2 = new TransferSettings();
            retVal = super.getFileStatus(messageList, status2, status, errorCode);
            // The call fails on a cancel (status), or on a non-zero result that status2 does not
            // mark as acceptable. A non-zero result with status2 set carries on.
            if (status.getBoolValue() || retVal != 0 && !status2.getBoolValue()) {
                showMessage("Undoing check out files ... : " + errorCode.getStringValue(), false);
                return retVal;
            }
            int i = 0;
            while (i < pathCount) {
                DirectoryEntry fileEntry = (DirectoryEntry) messageList.get(i);
                showMessage("Undoing check out " + fileEntry.name + "...: " + fileEntry.parentPath, fileEntry.depth == 0);
                i++;
            }
        }
        onProgress(50);
        setProgressRange(50, 100);
        ZipItemList zipItemList = new ZipItemList();
        FileEntryList fileEntryList2 = new FileEntryList();
        if (pathCount > 0) {
            // updateCacheFile and commitCache bracket each batch of record changes. On an error
            // between them, the method returns without committing.
            retVal = updateCacheFile(errorCode);
            if (retVal != 0) {
                showMessage(errorCode.getStringValue(), false);
                return retVal;
            }
            int i = 0;
            while (i < pathCount) {
                DirectoryEntry fileEntry = (DirectoryEntry) messageList.get(i);
                // fileEntryList and modifiedList are filled in step with messageList, so index i
                // refers to the same file in all three.
                FileEntry retNewPath = (FileEntry) fileEntryList.get(i);
                String localPath = retNewPath.localPath;
                int startIndex = retNewPath.flags;
                FileInfo zipItem = new FileInfo();
                zipItem.title = fileEntry.name;
                zipItem.description = localPath;
                zipItem.startIndex = startIndex;
                // Only depth-0 entries are stored and recorded. Deeper entries were only reported
                // as messages.
                if (fileEntry.depth == 0) {
                    storeFileEntry(fileEntry.name, fileEntry.itemCount, fileEntry.modified, fileEntry.owner, retNewPath.flags);
                    boolean local = ((Boolean) modifiedList.get(i)).booleanValue();
                    // In mode 2, a locally modified file gets a record with version 0 and the
                    // current time, and the working copy is deleted. In other modes it is fetched
                    // again, but only if its parent folder still exists.
                    if (local && syncMode == 2) {
                        updateFileRecord(fileEntry.name, localPath, retNewPath.flags, 0, false, false, Calendar.getInstance(), false, Calendar.getInstance());
                    }
                    if (!local && syncMode == 1) {
                        // In mode 1, an unmodified file keeps its version and takes its timestamp
                        // from the working copy on disk.
                        updateFileRecord(fileEntry.name, localPath, retNewPath.flags, retNewPath.version, false, true, getFileTime(localPath), false, Calendar.getInstance());
                    }
                    if (local) {
                        if (syncMode == 2) {
                            deleteFile(localPath);
                        } else if (fileExists(getParentPath2(localPath))) {
                            zipItemList.add(zipItem);
                            fileEntryList2.add(retNewPath);
                        }
                    }
                }
                i++;
            }
            retVal = commitCache(errorCode);
            if (retVal != 0) {
                showMessage(errorCode.getStringValue(), false);
                return retVal;
            }
        }
        pathCount = zipItemList.size();
        if (pathCount > 0) {
            retVal = super.downloadFiles(zipItemList, errorEntry, 0, status, errorCode);
            if (retVal != 0 || status.getBoolValue()) {
                showMessage("Getting files ... : " + errorCode.getStringValue(), false);
                return retVal;
            }
            retVal = updateCacheFile(errorCode);
            if (retVal != 0) {
                showMessage(errorCode.getStringValue(), false);
                return retVal;
            }
            int i = 0;
            while (i < pathCount) {
                FileInfo zipItem = (FileInfo) zipItemList.get(i);
                // Only items whose priority is 0 after the download are made read-only and
                // recorded. Any other item is left as it was.
                if (zipItem.priority == 0) {
                    setFileReadOnly(zipItem.description, overWrite);
                    updateFileRecord(zipItem.title, zipItem.description, zipItem.startIndex, zipItem.startIndex, true, true, getFileTime(zipItem.description), true, zipItem.startTime);
                }
                i++;
            }
            retVal = commitCache(errorCode);
            if (retVal != 0) {
                showMessage(errorCode.getStringValue(), false);
                return retVal;
            }
        }
        onProgress(100);
        setProgressRange(0, 100);
        return 0;
    }

    private int resolveCheckIn(String checkInFile, String localFile, boolean isMergeFile, FileEntryList2 requestedFileList, int replicaFlag, int undoCheckOut, int overwriteFlag, TransferSettings downloadSettings, TransferSettings fileOutofDate, TransferSettings fileEntryOutofDate, TransferSettings updateFileList, TransferSettings overWrite, TransferSettings downloadStatus, TransferSettings retVal, FileRecordList status) {
        if (isMergeFile) {
            // A value of 1 means no answer yet: onFileChanged asks the user and stores the choice.
            // After that, 0 cancels, 2 keeps the file, 3 overwrites and 4 merges.
            if (downloadSettings.getIntValue() == 1) {
                onFileChanged(downloadSettings, fileOutofDate, true, checkInFile + " is checked out, replace?");
            }

            if (downloadSettings.getIntValue() == 0) {
                return 30016;
            }

            if (downloadSettings.getIntValue() == 3) {
                // Unless fileOutofDate is set, the stored choice goes back to replicaFlag, so it
                // applies to this file only.
                if (!fileOutofDate.getBoolValue()) {
                    downloadSettings.setIntValue(replicaFlag);
                }
                overWrite.setBoolValue(true);
                return 0;
            }

            if (downloadSettings.getIntValue() == 2) {
                if (!fileOutofDate.getBoolValue()) {
                    downloadSettings.setIntValue(replicaFlag);
                }
                return 0;
            }

            if (downloadSettings.getIntValue() == 4) {
                boolean getSuccess = false;
                TransferStatus transferStatus = new TransferStatus();
                int i = 0;
                while (i < requestedFileList.size()) {
                    transferStatus = (TransferStatus) requestedFileList.get(i);
                    if (transferStatus.message.compareToIgnoreCase(localFile) == 0) {
                        getSuccess = true;
                        break;
                    }
                    i++;
                }

                // If no entry matches, transferStatus holds the last entry checked, or an empty
                // one when the list is empty. Only the assert guards this.
                assert getSuccess;

                // Merge only when the server holds a newer version than the one checked out
                if (transferStatus.retryCount > transferStatus.errorCode) {
                    String remoteFile1 = "CheckinMergeFile1" + Math.random();
                    String remoteFile2 = "CheckinMergeFile2" + Math.random();
                    remoteFile1 = buildTempPath(getTempFolder(), remoteFile1);
                    remoteFile2 = buildTempPath(getTempFolder(), remoteFile2);
                    ZipItemList zipFileInfo = new ZipItemList();
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.title = transferStatus.message;
                    fileInfo.description = remoteFile1;
                    fileInfo.startIndex = transferStatus.retryCount;
                    zipFileInfo.add(fileInfo);
                    fileInfo = new FileInfo();
                    fileInfo.title = transferStatus.message;
                    fileInfo.description = remoteFile2;
                    fileInfo.startIndex = transferStatus.errorCode;
                    zipFileInfo.add(fileInfo);
                    int retVal1 = super.downloadFiles(zipFileInfo, undoCheckOut, overwriteFlag, downloadStatus, retVal);
                    if (retVal1 == 0 && !downloadStatus.getBoolValue()) {
                        // The merge tool gets the base first, then the newer server copy, and
                        // writes its result over checkInFile itself.
                        retVal1 = runMergeTool(remoteFile2, remoteFile1, checkInFile, checkInFile, retVal,
                                "File : " + localFile + "Version : " + transferStatus.retryCount,
                                "File : " + checkInFile);
                        // The temp copies are removed whether or not the merge succeeded.
                        deleteFile(remoteFile1);
                        deleteFile(remoteFile2);

                        if (retVal1 == 0) {
                            fileInfo = (FileInfo) zipFileInfo.get(0);
                            // After a successful merge, the working file is recorded at the newer
                            // server version, taken from the first download item.
                            addFileRecord(fileInfo.title, checkInFile, fileInfo.startIndex, fileInfo.startIndex, false, true, fileInfo.endTime, true, fileInfo.startTime, status);
                        } else {
                            showMessage("Getting " + transferStatus.message + " ... : " + retVal.getStringValue(), false);
                        }

                        if (!fileOutofDate.getBoolValue()) {
                            downloadSettings.setIntValue(replicaFlag);
                        }
                        overWrite.setBoolValue(true);
                        return 0;
                    }

                    // A failed download only shows a message. The call still returns 0 with
                    // overWrite set, so the check-in goes ahead without a merge.
                    showMessage("Getting " + transferStatus.message + " ... : " + retVal.getStringValue(), false);
                    if (!fileOutofDate.getBoolValue()) {
                        downloadSettings.setIntValue(replicaFlag);
                    }
                    overWrite.setBoolValue(true);
                    return 0;
                }

                if (!fileOutofDate.getBoolValue()) {
                    downloadSettings.setIntValue(replicaFlag);
                }
                overWrite.setBoolValue(true);
                return 0;
            }
            assert false;
            return 30016;
        }

        // This uses the same codes as the merge branch, with updateFileList as the keep-the-choice
        // flag. Codes 3 and 4 both just overwrite here, since there is nothing to merge.
        if (fileEntryOutofDate.getIntValue() == 1) {
            onFileChanged(fileEntryOutofDate, updateFileList, false,
                    "Your working folder contains a writable copy of " + checkInFile + ".");
        }

        if (fileEntryOutofDate.getIntValue() == 0) {
            return 30016;
        }

        if (fileEntryOutofDate.getIntValue() != 3 && fileEntryOutofDate.getIntValue() != 4) {
            if (fileEntryOutofDate.getIntValue() != 2) {
                assert false;
                return 30016;
            }
            if (!updateFileList.getBoolValue()) {
                fileEntryOutofDate.setIntValue(replicaFlag);
            }
            return 0;
        }
        if (!updateFileList.getBoolValue()) {
            fileEntryOutofDate.setIntValue(replicaFlag);
        }
        overWrite.setBoolValue(true);
        return 0;
    }

    private void refreshFolderCache(String path, int folderIndex, FolderItemList items, int mode, boolean isSubFolder) {
        // Modes 0, 1, 3 and 4 sync sub-folders. Modes 2, 3 and 4 sync files, but mode 4 only at
        // the top folder.
        if (mode == 0 || mode == 1 || mode == 3 || mode == 4) {
            IndexList subFolderIndexes = new IndexList();
            collectSubFolderIndexes(folderIndex, subFolderIndexes, items);
            CachedFolderList cachedFolders = new CachedFolderList();
            cache.getCachedFolders(path, cachedFolders);
            // Drop cached sub-folders that are no longer listed
            int i = 0;
            while (i < cachedFolders.size()) {
                String name = ((CachedFolder) cachedFolders.get(i)).name;
                boolean missing = true;
                int j = 0;
                while (j < subFolderIndexes.size()) {
                    // Names are compared ignoring case, so a cached folder that differs only in
                    // case from a listed one is kept.
                    if (name.compareToIgnoreCase(((FolderItem) items.get(((Integer) subFolderIndexes.get(j)).intValue())).name) == 0) {
                        missing = false;
                        break;
                    }
                    j++;
                }
                if (missing) {
                    cache.removeCachedFolder(path, name);
                }
                i++;
            }
            i = 0;
            while (i < subFolderIndexes.size()) {
                FolderItem item = (FolderItem) items.get(((Integer) subFolderIndexes.get(i)).intValue());
                // A "/" is added only when path does not already end with one. For example, "a" +
                // "b" gives "a/b", and "a/" + "b" also gives "a/b".
                String subPath = path + (path.endsWith("/") ? "" : "/") + item.name;
                prepareFolder(subPath);
                // Modes 1 and 4 go one level down. The sub-folders of the top folder are pruned
                // and prepared, but their own children are not refreshed. Modes 0 and 3 go all the
                // way down.
                if (!(isSubFolder && (mode == 1 || mode == 4))) {
                    refreshFolderCache(subPath, ((Integer) subFolderIndexes.get(i)).intValue(), items, mode, true);
                }
                i++;
            }
        }

        // This skips the file pass for modes 0 and 1, and for mode 4 below the top folder.
        if (mode != 2 && mode != 3 && (mode != 4 || isSubFolder)) {
            return;
        }
        IndexList fileIndexes = new IndexList();
        collectFileIndexes(folderIndex, fileIndexes, items);
        CachedFileList cachedFiles = new CachedFileList();
        cache.getCachedFiles(path, cachedFiles);
        // Drop cached files that are no longer listed
        int i = 0;
        while (i < cachedFiles.size()) {
            String name = ((CachedFile) cachedFiles.get(i)).name;
            boolean missing = true;
            int j = 0;
            while (j < fileIndexes.size()) {
                int itemIndex = ((Integer) fileIndexes.get(j)).intValue();
                if (name.compareToIgnoreCase(((FolderItem) items.get(itemIndex)).name) == 0) {
                    missing = false;
                    break;
                }
                j++;
            }
            if (missing) {
                cache.removeCachedFile(path, name);
            }
            i++;
        }
        i = 0;
        while (i < fileIndexes.size()) {
            FolderItem item = (FolderItem) items.get(((Integer) fileIndexes.get(i)).intValue());
            String filePath = path + (path.endsWith("/") ? "" : "/") + item.name;
            i++;
            refreshFile(filePath, item);
        }
    }
}
