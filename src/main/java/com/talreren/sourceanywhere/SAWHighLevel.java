/*
 * Runs the client's multi-step repository operations (get, check out, check in, undo check-out,
 * add, delete, move, share, pin, label, diff and merge) on top of inherited single-call server
 * methods, and reports progress and results through abstract callbacks. Most operations check the
 * shared DirectoryCache, call the server, lock and reload the cache with updateCacheFile, apply
 * each item's result, then write and unlock it with commitCache. Parallel lists are built in step,
 * so one index names the same file in each. Lists longer than batchSize go in batches whose
 * results are copied back by position. User choices travel in TransferSettings holders.
 */
package com.talreren.sourceanywhere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JOptionPane;

/**
*Provides a high level interface for accessing the source anywhere server
 *
 * Builds multi-step operations from the low-level calls and records their results in the shared
 * directory cache.
 *
 * Base for the high-level operations: undo check out, delete, building the merge tool command line
 * and collecting files to sync. The cache maps repository paths, joined with '/', to local
 * folders.
 *
 * Wraps SAWLowLevelInner calls with progress messages and keeps the DirectoryCache in step with
 * server results.
 *
 * High-level project and file operations. Each one checks the local DirectoryCache, calls the
 * base-class operation, refreshes the cache with updateCacheFile, edits it, then commits it.
 * Returns 0 on success, 30002 when an item is not found, 30011 when the target already exists, and
 * 30013/30014 for the root project.
 */
public abstract class SAWHighLevel extends SAWLowLevelInner
{
    /**
     * Per-file bookkeeping kept beside a transfer list, so the loops that update the cache
     * afterwards can recover the local path and the version to record. When a version of NO_VALUE
     * reaches storeFileEntry as the flags argument, the cached flags and modified time stay as
     * they were.
     */
    private class FileEntry
    {
        String localPath = "";
        String name = "";
        int version = 0;
        int flags = 0;

        public FileEntry()
        {
        }
    }

    /**
     * Untyped list that keeps only FileEntry elements. The indexed add silently ignores anything
     * else and the plain add returns false, so callers that pair lists by index must add only
     * FileEntry objects, or the lists drift apart.
     */
    private class FileEntryList extends ArrayList
    {
        private static final long serialVersionUID = 1L;

        FileEntryList()
        {
        }

        public void add(int index, Object element)
        {
            if (!(element instanceof FileEntry))
                return;
            super.add(index, element);
        }

        public boolean add(Object element)
        {
            if (!(element instanceof FileEntry))
                return false;
            return super.add(element);
        }

        /**
         * Returns the element that was at index. A null element fails the instanceof test, so
         * replace(i, null) returns null and leaves the slot unchanged.
         */
        public Object replace(int index, FileEntry element)
        {
            if (!(element instanceof FileEntry))
                return null;
            else
                return (FileEntry)super.set(index, element);
        }
    }

    /**
     * Untyped list that keeps only Calendar elements and rejects others silently, like
     * FileEntryList; labelItems appends one label time per labelled project.
     */
    private class CalendarList extends ArrayList
    {
        private static final long serialVersionUID = 1L;

        CalendarList()
        {
        }

        public void add(int index, Object element)
        {
            if (!(element instanceof Calendar))
                return;
            super.add(index, element);
        }

        public boolean add(Object element)
        {
            if (!(element instanceof Calendar))
                return false;
            return super.add(element);
        }

        /**
         * A null element fails the instanceof test and gets a new current-time Calendar back, with
         * the slot left unchanged; otherwise the previous element is returned.
         */
        public Object replace(int index, Calendar element)
        {
            if (!(element instanceof Calendar))
                return Calendar.getInstance();
            else
                return (Calendar)super.set(index, element);
        }
    }

	/**
	 * Holds the arguments of one deferred storeFileEntry call. addFileRecord fills one before the
	 * cache is locked, and replayTimestamps passes its fields back to storeFileEntry in the same
	 * order once updateCacheFile has locked and reloaded the cache.
	 */
	private class FileRecord {
		/**
		 * Both times default to the moment of construction, and create, changeTime and changeRevision
		 * default to true.
		 */
		public FileRecord()
		{
			remotePath = "";
			localPath = "";
			size = 0;
			flags = 0;
			create = true;
			changeTime = true;
			modifiedTime = Calendar.getInstance();
			changeRevision = true;
			createdTime = Calendar.getInstance();
		}
		String remotePath;
		String localPath;
		int	   size;
		int	   flags;
		boolean create;
		boolean changeTime;
		Calendar modifiedTime;
		boolean changeRevision;
		Calendar createdTime;
	}

	// only accepts FileRecord items
	private class FileRecordList extends ArrayList
	{
		private static final long serialVersionUID = 1;
		/**
		 * Returns the previous element, or null without changing the list when element is null.
		 */
		public Object replace(int index, FileRecord element) {
			if(!(element instanceof FileRecord))
				return null;
			return (FileRecord)super.set(index, element);
		}
		public boolean add(Object element)
		{
			if(!(element instanceof FileRecord))
				return false;
			return super.add(element);
		}
		public void add(int index, Object element)
		{
			if(!(element instanceof FileRecord))
				return;
			super.add(index, element);
		}
		FileRecordList() {}
	}

    /**
     * Passed as 0 in the eol position of transferWithProgress in addFiles, and in the fileTimeMode
     * position of downloadFiles in checkInFiles.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_RECURSIVE = 1;
    private static final int MODE_FILES = 2;
    private static final int MODE_3 = 3;

    private static final int KIND_FILE = 0;
    private static final int KIND_FOLDER = 1;
    private static final int KIND_LINK = 2;
    private static final int KIND_OTHER = 3;
    private static final int KIND_UNKNOWN = 4;

    /**
     * Marks a FileEntry version that must not be written; storeFileEntry treats a flags value of
     * -1 as "leave flags and modified time alone".
     */
    private static final int NO_VALUE = -1;
    /**
     * Local paths of this many characters or more are refused: addFiles skips them, downloadFile
     * returns ESAW_LOCALPATHTOOLONG, and deleteFiles skips a file whose mapped folder is that
     * long. A 259-character path passes and a 260-character one is refused.
     */
    private static final int MAX_PATH_LENGTH = 260;

    /**
     * Lists longer than this are split into full batches of this size plus a remainder, so 1,203
     * items become batches of 500, 500 and 203. The field is static, so every instance shares it.
     */
    private static int batchSize = 500;
    private String loginAlias;
    /**
     * Set by loginDatabase after a successful login. updateCacheEntry compares each entry's owner
     * with it, ignoring case, to decide whether the cached local path is kept.
     */
    private String loginUser;
    /**
     * progressStart and progressEnd bound the current progress slice. setProgressRange sets both,
     * and setProgressPercent maps a percentage of the current step into them.
     */
    private int progressEnd;
    private String baseName;
    private int progressStart;
    private int progressValue;
    /**
     * Shared repository cache. Operations that edit it bracket the edits with updateCacheFile,
     * which locks and reloads, and commitCache, which writes and unlocks.
     */
    protected DirectoryCache cache;
    {
        // Instance initializer. It runs before any constructor body, so the cache and the empty
        // alias and base name exist before subclass code runs.
        loginAlias = "";
        baseName = "";
        cache = new DirectoryCache();
    }

    /**
     * Returned when the bundled diff tool cannot be launched or waited for, and by runDiffTool
     * when it has no command to run or the launch fails.
     */
    private static final int ERROR_DIFF_FAILED = 30008;

	/**
	 * Value of a choice holder meaning "ask the user"; a prompt callback may replace it with the
	 * user's answer.
	 */
	private static final int ASK_USER = 1;
	/**
	 * Passed to collectFiles so that describeOperation labels messages "Undoing Check out".
	 */
	private static final int OPERATION_UNDO_CHECK_OUT = 3;
	private static final int STATE_NONE = 0;
	private static final int STATE_ONE = 1;
	private static final int STATE_THREE = 3;
    private static final int MODE_BACKUP = 1;
    private static final int MODE_REFRESH = 3;
	private int status;
	private static final int MODE_GET = 0;
	private static final int MODE_OVERWRITE = 2;
	private static final int MODE_RENAME = 3;
 	/**
 	 * Server name saved by connectToServer on success and handed to the cache lock by
 	 * loginDatabase, so a connection must come before login for the lock to name the server.
 	 */
 	private String connectedServer = "";

    /**
     * Checks out the files named in remotePaths, whose local paths sit at the same index in
     * localPaths, so localPaths needs at least as many entries. Progress moves through 0-5, 5-10,
     * 10-20, 20-85 and 85-100. A nonzero error, or a set bool in cancelled, ends the run
     * early and returns that code.
     */
    private int checkOutFiles(StringList remotePaths, StringList localPaths, String comment, boolean useFilter, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message)
    {
        // An empty request reports completion and returns success without touching the server or
        // the cache.
        if (remotePaths.size() == 0)
        {
            message.setStringValue("Completed");
            showMessage("Checking out files... : Completed", true);
            return ErrorCodes.ESAW_SUCCESS;
        }

        // The 0-100 range is replaced at once by the 0-5 slice. Each onProgress call that follows
        // closes one slice before the next setProgressRange opens another.
        setProgressRange(0, 100);
        setProgressRange(0, 5);
        onProgress(5);
        setProgressRange(5, 10);

        // look up the properties of the requested items.
        CheckOutStateList items = new CheckOutStateList();
        // localPathList takes the first remotePaths.size() entries of localPaths in order, so
        // index i in items and in localPathList names the same file.
        StringList localPathList = new StringList();
        for (int i = 0; i < remotePaths.size(); i++)
        {
            String remotePath = (String)remotePaths.get(i);
            CheckOutState item = new CheckOutState();
            item.path = remotePath;
            items.add(item);
            localPathList.add(localPaths.get(i));
        }

        {
            // getFileStatus fills each CheckOutState in place, and the loop below reads exists and
            // checkedOutByMe from them.
            int ret = getFileStatus(items, cancelled, message);
            // A set bool in cancelled also stops the run, returning ESAW_SUCCESS if the
            // lookup itself did not fail.
            if (ret != ErrorCodes.ESAW_SUCCESS || cancelled.getBoolValue())
            {
                showMessage("Check out files... : " + message.getStringValue(), false);
                return ret;
            }
        }

        // fileInfoList and fileNamesToDownload are appended together, so after the transfer index
        // i of one still pairs with index i of the other.
        StringList fileNamesToDownload = new StringList();
        VersionQueryItemList fileInfoList = new VersionQueryItemList();
        FileEntryList fileEntryList = new FileEntryList();
        // overwriteMode starts at the caller's replaceWritable and may be overwritten by the
        // prompt. keepChoice records whether that answer should stand for later files.
        TransferSettings overwriteMode = new TransferSettings();
        overwriteMode.setIntValue(replaceWritable);
        TransferSettings keepChoice = new TransferSettings();
        keepChoice.setBoolValue(false);
        for (int i = 0; i < items.size(); i++)
        {
            CheckOutState itemStatus = (CheckOutState)items.get(i);
            // Only items whose exists flag is set go on; every other item is reported as not
            // found.
            if (!itemStatus.exists)
            {
                showMessage("Checking out " + itemStatus.path  + "... : " + itemStatus.path + " not found", false);
                continue;
            }

            // A file the current user already has checked out is reported and skipped, so it is
            // neither queried nor checked out again.
            if (itemStatus.checkedOutByMe)
            {
                showMessage("Checking out " + itemStatus.path + "... : " + "You currently have file " + itemStatus.path + " checked out", false);
                continue;
            }

            VersionQueryItem entry = new VersionQueryItem();
            String fileName = (String)localPathList.get(i);
            File file = new File(fileName);
            // localCopyExists records whether a local copy already exists; a directory at that path
            // skips the item.
            if (!file.exists())
                entry.localCopyExists = false;
            else if (file.isDirectory())
            {
                showMessage("Checking out " + itemStatus.path + "... : " + "Exists a same name of directory with  " + fileName, false);
                continue;
            }
            else
                entry.localCopyExists = true;

            entry.path = itemStatus.path;
            // The query goes out with version 0. After the transfer, the loop reads entry.version
            // back as the server's version and md5 as its digest.
            entry.version = 0;
            fileInfoList.add(entry);
            fileNamesToDownload.add(fileName);
        }
        onProgress(10);
        setProgressRange(10, 20);

        // Everything handed to checkOut. Each item added here is matched by exactly one FileEntry
        // in fileEntryList, in the same order, because the cache loop at the end pairs them by
        // index; a path whose folder cannot be created goes into neither list.
        ProjectStateList checkoutFileList = new ProjectStateList();

        // With useFilter nothing is transferred or hashed; every item is queued with download
        // false, with version and flags set to NO_VALUE.
        if (useFilter)
        {
            for (int i = 0; i < fileInfoList.size(); i++)
            {
                VersionQueryItem entry = (VersionQueryItem)fileInfoList.get(i);
                String fileName = (String)fileNamesToDownload.get(i);

                ProjectState item = new ProjectState();
                item.remotePath = entry.path;
                item.localPath = fileName;
                item.download = false;
                item.isBinary = false;

                // The item's local folder must exist before checkOut runs. If it cannot be
                // created, the item is reported and left out of both lists.
                String parent = getLocalParentPath(fileName);
                int folderStatus = ensureDirectory(parent);
                if (folderStatus != 0)
                {
                    showMessage("Getting " + entry.path + " ... : Failed to create Folder " + parent, false);
                    continue;
                }

                checkoutFileList.add(item);
                // record the entry as a new file.
                FileEntry fileEntry = new FileEntry();
                fileEntry.version = NO_VALUE;
                fileEntry.flags = NO_VALUE;
                fileEntry.localPath = fileName;
                fileEntry.name = entry.path;
                fileEntryList.add(fileEntry);
            }
        }
        else
        {
            // Queries version, digest and binary flag for every remaining item, reporting progress
            // across 10-20.
            int ret = 0;
            if (0 != (ret = transferWithProgress(fileInfoList, eol, cancelled, message, 10, 20)) || cancelled.getBoolValue())
            {
                showMessage("Check out files... : " + message.getStringValue(), false);
                return ret;
            }
            for (int i = 0; i < fileInfoList.size(); i ++ )
            {
                // fileInfoList and fileNamesToDownload still share indexes here, because
                // transferWithProgress writes its results back into the same positions.
                VersionQueryItem entry = (VersionQueryItem)fileInfoList.get(i);
                String fileName = (String)fileNamesToDownload.get(i);

                // A nonzero resultCode marks a failed transfer for this item; resultText holds the text
                // reported for it.
                if (entry.resultCode != 0)
                {
                    showMessage("Checking out " + entry.path + "... : " + entry.resultText, false);
                    continue;
                }

                // A missing local copy is queued for download with no prompt.
                if (!entry.localCopyExists)
                {
                    // need to download this file. store as the item
                    ProjectState item = new ProjectState();
                    item.remotePath = entry.path;
                    item.localPath = fileName;
                    item.download = true;
                    item.isBinary = entry.binary;

                    checkoutFileList.add(item);
                    // record the entry as a new file.
                    FileEntry fileEntry = new FileEntry();
                    fileEntry.version = entry.version;
                    fileEntry.flags = entry.version;
                    fileEntry.localPath = fileName;
                    fileEntry.name = entry.path;
                    fileEntryList.add(fileEntry);
                }
                else
                {
                    // compare the local file's digest with the item's one.
                    Hasher hasher = new Hasher();
                    // localDigest is compared with the server digest over their first 16 bytes;
                    // compareBytes returns 0 only when all 16 match.
                    byte localDigest[] = hasher.hash(fileName);

                    boolean isEqual = (0 == compareBytes(entry.md5, localDigest, 16));

                    // An identical local copy is queued with download false.
                    if (isEqual)
                    {
                        ProjectState item = new ProjectState();
                        item.remotePath = entry.path;
                        item.localPath = fileName;
                        item.download = false;
                        item.isBinary = entry.binary;
                        checkoutFileList.add(item);

                        // record the entry as a new file.
                        FileEntry fileEntry = new FileEntry();
                        fileEntry.version = entry.version;
                        fileEntry.flags = entry.version;
                        fileEntry.localPath = fileName;
                        fileEntry.name = entry.path;
                        fileEntryList.add(fileEntry);
                    }
                    else
                    {
                        // should check if user like to change this file's write mode
                        // if so, change it, otherwise, ignore it.
                        boolean readonly = isReadOnly(fileName);
                        ProjectState item = new ProjectState();
                        item.remotePath = entry.path;
                        item.localPath = fileName;
                        item.download = true;
                        item.isBinary = entry.binary;

                        // A read-only local copy that differs keeps download true and asks
                        // nothing; only a writable copy consults overwriteMode.
                        if (!readonly)
                        {
                            // display the message, and ask user to change it.
                            // change the flag of item.download base on the argument.
                            if (overwriteMode.getIntValue() == 1)
                            {
                                // show the message.

                                String msg = "Your working folder contains a writable copy of " + fileName;
                                // onFileChanged may overwrite overwriteMode with the user's answer
                                // and set keepChoice; false is passed as the isDownload argument.
                                onFileChanged(overwriteMode, keepChoice, false, msg);
                            }
                            // A 0, whether it came from the caller or from the user, abandons the
                            // whole check-out before anything has been sent to checkOut.
                            if (overwriteMode.getIntValue() == 0)
                                return ErrorCodes.ESAW_CANCELED;
                            // 2 downloads over the writable copy. 3 and 4 keep the local file but
                            // still queue the item with download false, so the server check-out
                            // goes ahead for it.
                            switch (overwriteMode.getIntValue())
                            {
                            // Case 2 keeps download true, the same as for a read-only copy, so the
                            // server version replaces the writable one.
                            case 2:
                                item.download = true;
                                break;

                            case 3:
                                item.download = false;
                                break;

                            case 4:
                                item.download = false;
                                break;

                            case 0:
                                return ErrorCodes.ESAW_CANCELED;

                            // Mode 1 still in place after asking, or any unknown mode, also ends
                            // the run with ESAW_CANCELED; the assert only fires when assertions are
                            // enabled.
                            case 1:
                            default:
                                assert(false);
                                return ErrorCodes.ESAW_CANCELED;
                            }
                        }

                        // Unless keepChoice was set, the mode goes back to replaceWritable so the
                        // next writable copy is asked again; once set, the chosen mode holds for
                        // the rest of the files.
                        if (!keepChoice.getBoolValue())
                            overwriteMode.setIntValue(replaceWritable);

                        // The folder is created before the item is queued; if that fails, the item
                        // is reported and left out of both lists.
                        String parent = getLocalParentPath(fileName);
                        int folderStatus = ensureDirectory(parent);
                        if (folderStatus != 0)
                        {
                            showMessage("Checking out " + entry.path + " ... : Failed to create Folder " + parent, false);
                            continue;
                        }

                        checkoutFileList.add(item);
                        // record the entry.
                        FileEntry fileEntry = new FileEntry();
                        // Items not downloaded store NO_VALUE as version, which storeFileEntry
                        // later receives.
                        if (item.download)
                            fileEntry.version = entry.version;
                        else
                            fileEntry.version = NO_VALUE;
                        fileEntry.flags = entry.version;
                        fileEntry.localPath = fileName;
                        fileEntry.name = entry.path;
                        fileEntryList.add(fileEntry);
                    }
                }
            }
        }

        // The 20-85 slice covers the server check-out calls.
        onProgress(20);
        setProgressRange(20, 85);
        if (checkoutFileList.size() > 0)
        {
            // Small lists go in one checkOut call. Larger ones are cut into batches, so each call
            // carries at most batchSize items.
            if (checkoutFileList.size() > batchSize)
            {
                int total = checkoutFileList.size();
                int nProgress = 20;
                // step is each item's share of the 65-point slice. With 1,203 items it is about
                // 0.054, so the first batch ends at 47, the second at 74, and the remainder runs
                // to 85.
                double step = (85 - 20) / (double)total;
                int nCount = 0;
                int ret = 0;

                ProjectStateList list = new ProjectStateList();
                // nCount counts finished batches and gives the offset, nCount * batchSize, at
                // which each batch's results are written back.
                for (int i = nCount = 0; i < checkoutFileList.size(); i++)
                {
                    list.add((ProjectState)checkoutFileList.get(i));
                    if (list.size() == batchSize)
                    {
                        int newProgress = nProgress + (int)(step * batchSize);
                        setProgressRange(nProgress, newProgress);
                        nProgress = newProgress;
                        ret = checkOut(list, comment, eol, fileTimeMode, cancelled, message);
                        if (ret != ErrorCodes.ESAW_SUCCESS || cancelled.getBoolValue())
                        {
                            onProgress(100);
                            showMessage("Check out files... : " + message.getStringValue(), false);
                            return ret;
                        }
                        // update checkoutFileList.
                        for (int j = 0; j < list.size(); j ++)
                            checkoutFileList.set(j + nCount * batchSize, list.get(j));
                        // Clearing the batch list after its results are copied back lets it take
                        // the next batchSize items.
                        list.clear();
                        nCount ++;
                    }
                }
                // The remainder batch, smaller than batchSize, gets the rest of the slice up to
                // 85.
                if (list.size() > 0)
                {
                    setProgressRange(nProgress, 85);

                    ret = checkOut(list, comment, eol, fileTimeMode, cancelled, message);
                    if (ret != ErrorCodes.ESAW_SUCCESS || cancelled.getBoolValue())
                    {
                        onProgress(100);
                        showMessage("Check out files... : " + message.getStringValue(), false);
                        return ret;
                    }
                    // update checkoutFileList.
                    for (int j = 0; j < list.size(); j ++)
                        checkoutFileList.set(j + nCount * batchSize, list.get(j));
                }
            }
            else
            {
                // checkOut updates the items in place, so the cache loop below reads their
                // resultCode, revision, status and dates from checkoutFileList.
                int ret = checkOut(checkoutFileList, comment, eol, fileTimeMode, cancelled, message);
                if (ret != ErrorCodes.ESAW_SUCCESS || cancelled.getBoolValue())
                {
                    onProgress(100);
                    showMessage("Check out files... : " + message.getStringValue(), false);
                    return ret;
                }
            }
        }
        onProgress(85);
        setProgressRange(85, 100);
        // If nothing was queued there is nothing to record, so the cache is neither locked nor
        // touched.
        if (checkoutFileList.size() != 0)
        {
            // updateCacheFile locks and reloads the cache. From here the method either returns
            // from a failed updateCacheFile, which unlocks by itself, or reaches commitCache,
            // which releases the lock.
            int ret = 0;
            // update the cache file.
            if ((ret = updateCacheFile(message)) != ErrorCodes.ESAW_SUCCESS)
            {
                showMessage(message.getStringValue(), false);
                return ret;
            }
            for (int i = 0; i < checkoutFileList.size(); i ++)
            {
                ProjectState item = (ProjectState)checkoutFileList.get(i);
                // only items with a zero resultCode are recorded.
                if (item.resultCode != 0)
                    continue;
                if (!useFilter)
                {
                    // The checked-out copy is made writable whether or not it was downloaded.
                    setFileReadOnly(item.localPath, false);
                    // resolveTimestamp stamps the local file according to fileTimeMode and returns
                    // the time it used, which becomes the cached modified time.
                    Calendar lastModified = resolveTimestamp(item.localPath, item.modified, item.checkedIn, fileTimeMode);
                    // the entry recorded for this item.
                    FileEntry entry = (FileEntry)fileEntryList.get(i);
                    // item.revision goes into the size slot and the recorded version into the
                    // flags slot. A NO_VALUE version leaves the cached flags and modified time as
                    // they were.
                    storeFileEntry(item.remotePath, item.localPath, item.revision, entry.version, true, true, lastModified, true, item.checkedIn);
                }
                else
                {
                    File file = new File(item.localPath);
                    if (file.exists())
                        setFileReadOnly(item.localPath, false);
                }

                // update cache entry.
                String parent = getLocalParentPath(item.localPath);
                // setCacheEntryValue stores the local parent folder in the entry's path field.
                // updateCacheEntry then overwrites type, created and owner, and clears that path
                // again when the owner is not loginUser or the type is 0, 1, 2 or 7.
                setCacheEntryValue(item.remotePath, parent);
                updateCacheEntry(item.remotePath, item.status, item.checkOutDate, item.checkedOutBy, item.revision);
            }
            // update whole cache file.
            if ((ret = commitCache(message)) != ErrorCodes.ESAW_SUCCESS)
            {
                showMessage(message.getStringValue(), false);
                return ret;
            }
        }
        onProgress(100);
        // Restores the full 0-100 range for the next operation.
        setProgressRange(0, 100);

        return ErrorCodes.ESAW_SUCCESS;
    }

	/**
	 * Check in the local files paired by index with remotePaths; localPaths must be at least as
	 * long. Returns 0 on success, including an empty request, or a non-zero code on failure or
	 * stop.
	 */
	private int checkInFiles(StringList remotePaths, StringList localPaths, boolean keepCheckedOut, boolean removeLocal, boolean readOnly, int eol, int unchangedFiles, String comment, TransferSettings cancelled, TransferSettings message) {
		int nRet = 0;
		int i;
		// An empty request reports completion and returns 0 without any server call.
		if (remotePaths.size() == 0) {
			message.setStringValue("Completed");
			showMessage("Checking in Files ... : Completed", true);
			return nRet;
		}
		else {
			setProgressRange(0, 100);
			// localFiles, checkInFiles and checkFilesStatusList are appended together in the else
			// branch below, so index i names the same file in all three.
			StringList localFiles = new StringList();
			VersionQueryItemList checkInFiles = new VersionQueryItemList();
			// undoEntries pairs with undoList and undoLocalPaths, while checkInEntries collects a
			// record for each file sent for check-in.
			FileEntryList undoEntries = new FileEntryList();
			FileEntryList checkInEntries = new FileEntryList();
			CheckOutStateList checkFilesStatusList = new CheckOutStateList();
			setProgressRange(0, 5);
			onProgress(5);
			setProgressRange(5, 10);
			// A missing local file, or a directory at that path, is reported and left out of every
			// list, so it is neither queried nor checked in.
			for (i=0; i<remotePaths.size(); i++) {
				String localFile = (String) localPaths.get(i);
				String remotePath = (String) remotePaths.get(i);
				File file = new File(localFile);
				if (!file.exists()) {
					showMessage("Checking in " + localFile + " ... : " + localPaths.get(i) + " not found", false);
				}
				else if (file.isDirectory()) {
					showMessage("Checking in " + localFile + " ... : A same name directory Exists with " + localPaths.get(i), false);
				}
				else {
					CheckOutState checkFileStatus = new CheckOutState();
					checkFileStatus.path = remotePath;
					checkFilesStatusList.add(checkFileStatus);
					
					VersionQueryItem checkInFile = new VersionQueryItem();
					checkInFile.path = remotePath;					
					checkInFile.version = 0;
					checkInFile.localCopyExists = true;
					checkInFiles.add(checkInFile);
					localFiles.add(localFile);
				}
			}
			// First query: the server version and digest of each file, reported across 5-10.
			nRet = transferWithProgress(checkInFiles, eol, cancelled, message, 5, 10);
			if (nRet != 0 || cancelled.getBoolValue())
			{
				showMessage("Check in Files ... : " + message.getStringValue(), false );
				return nRet;
			}
			
			// Second query: the check-out state of each file, giving checkedOutByMe, latestVersion
			// and checkedOutVersion.
			nRet = super.getFileStatus(checkFilesStatusList, cancelled, message);
			if (!(nRet != 0 || cancelled.getBoolValue())) {
				onProgress(10);
				setProgressRange(10, 15);
				UndoCheckOutList undoList = new UndoCheckOutList();
				StringList undoLocalPaths = new StringList(); 
				FileStateList files = new FileStateList();
				// unchangedAction starts at the caller's unchangedFiles and may be replaced by the
				// user's answer for one file. keepAnswer says whether that answer stands for the
				// rest of the files.
				TransferSettings unchangedAction = new TransferSettings();
				unchangedAction.setIntValue(unchangedFiles);
				TransferSettings keepAnswer = new TransferSettings();
				keepAnswer.setBoolValue(false);
				// Timestamp updates for files kept checked out are collected here and replayed
				// only after the cache is locked.
				FileRecordList fileRecords = new FileRecordList();
				// statusCode holds the undoCheckOut result; the local undo steps later run only
				// when it is 0.
				int statusCode = 0;
				for (i=0; i<checkInFiles.size(); i++) {
					VersionQueryItem checkInFile = (VersionQueryItem) checkInFiles.get(i);
					CheckOutState checkFileStatus = (CheckOutState) checkFilesStatusList.get(i);

					// A failed first query for this file is reported and the file is skipped.
					if (checkInFile.resultCode != 0) {
						showMessage("Checking in " + checkInFile.path + " ...: " + checkInFile.resultText, false);
					}
					else if (checkFileStatus.checkedOutByMe){
						// The base is the version checked out and the latest is the newest on the
						// server. When the latest is greater, both are fetched into temp files for
						// a merge.
						String localPath = (String) localFiles.get(i);
						int latestVersion = checkFileStatus.latestVersion;
						int baseVersion = checkFileStatus.checkedOutVersion;
						// The server holds a newer revision: fetch both revisions and merge them into the local file
						if (latestVersion > baseVersion) {
							// Temp names carry the loop index so each file's two copies differ,
							// for example CheckinMergeFile13 and CheckinMergeFile23 for index 3;
							// buildTempPath also adds a millisecond timestamp.
							String latestTempName = "CheckinMergeFile1" + i;
							String baseTempName = "CheckinMergeFile2" + i;
							String latestTempPath = buildTempPath(getTempDirectory(), latestTempName);
							String baseTempPath = buildTempPath(getTempDirectory(), baseTempName);
							TaskInfoList taskList = new TaskInfoList();
							TaskInfo latestTask = new TaskInfo();
							latestTask.remotePath = checkFileStatus.path;
							latestTask.localPath = latestTempPath;
							latestTask.version = latestVersion;
							taskList.add(latestTask);
							TaskInfo baseTask = new TaskInfo();
							baseTask.remotePath = checkFileStatus.path;
							baseTask.localPath = baseTempPath;
							baseTask.version = baseVersion;
							taskList.add(baseTask);
							// A failed download call or a stop aborts everything, while a failure
							// on one task (non-zero resultCode) skips only this file.
							nRet = super.downloadFiles(taskList, eol, MODE_NONE, cancelled, message);
							if (nRet != 0 || cancelled.getBoolValue()) {
								showMessage("Checking in " + checkFileStatus.path + " ... : " + message.getStringValue(), false);
								return nRet;
							}
							// A failure on either task skips this file only, and the other files
							// are still processed.
							if (latestTask.resultCode != 0) {
								showMessage("Checking in " + checkFileStatus.path + " ... : " + latestTask.comment, false);
								continue;
							}
							if (baseTask.resultCode != 0) {
								showMessage("Checking in " + checkFileStatus.path + " ... : " + baseTask.comment, false);
								continue;
							}		
							// runMergeTool gets the base, the latest server copy and the local
							// file, and writes the result back over localPath. A failed merge
							// skips the file, so it is not checked in.
							nRet = runMergeTool(baseTempPath, latestTempPath, localPath, localPath, message, "File : " + checkInFile.path + "Version : " + latestVersion, "File : " + localPath);
							// The temp copies are removed whether or not the merge succeeded.
							deleteFile(latestTempPath);
							deleteFile(baseTempPath);
							if (nRet != 0) {
								showMessage("Checking in " + checkFileStatus.path + " ... : " + message.getStringValue(), false);
								continue;
							} 
						}
						// The digest is taken after any merge, so a merged file that now differs
						// from the server digest goes down the changed-file branch.
						byte[] localDigest = new Hasher().hash(localPath);
						
						if (compareBytes(checkInFile.md5, localDigest, 16) == 0) {
							// With value 1 the user is asked, and onFileRemoved may replace
							// unchangedAction with the choice; 0 aborts, 2 checks in anyway, 3 undoes
							// the check-out.
							if (unchangedAction.getIntValue() == ASK_USER) {
								String sMessage = "File " + localPath;
								sMessage += " has not been changed.\n";
								sMessage += "Do you want to create a new version of the file on server?";
								onFileRemoved(unchangedAction, keepAnswer, sMessage);
							}	
							// After the prompt, the value decides this unchanged file: 0 stops
							// everything before any server call, 2 sends it as unchanged, and 3
							// undoes its check-out. Any other value trips the assert and cancels.
							switch (unchangedAction.getIntValue()) {
							case 0:
								return ErrorCodes.ESAW_CANCELED;
							case 2: {
								FileState fileState = new FileState();
								fileState.remotePath = checkInFile.path;
								fileState.localPath = localPath;
								fileState.unchanged = true;
								// An unchanged file checked in anyway is sent as unchanged with
								// fileSize 0.
								fileState.fileSize = 0;
								files.add(fileState);

								FileEntry checkOutFile = new FileEntry();
								checkOutFile.version = checkInFile.version;
								checkOutFile.flags = checkInFile.version;
								checkOutFile.localPath = localPath;
								checkOutFile.name = checkInFile.path;
								checkInEntries.add(checkOutFile);
								break;
							}
							case 3: {
								// With keepCheckedOut, case 3 makes no server call. The file stays
								// checked out and writable, and only a deferred timestamp record
								// is kept.
								if (keepCheckedOut)
								{
									setFileReadOnly(localPath, false);
									addFileRecord(checkInFile.path, localPath, checkInFile.version, checkInFile.version, true, true, getFileTime(localPath), false, Calendar.getInstance(), fileRecords);
								}
								else
								{
									// Otherwise the file's check-out is queued to be undone on the
									// server, and with removeLocal its local copy is deleted right
									// away.
									UndoCheckOutItem listItem = new UndoCheckOutItem();
									listItem.name = checkInFile.path;
									undoList.add(listItem);
									// undoList, undoLocalPaths and undoEntries grow together,
									// so the undo loop below can use one index for all three.
									undoLocalPaths.add(localPath);

									FileEntry checkOutFile = new FileEntry();
									checkOutFile.version = checkInFile.version;
									checkOutFile.flags = checkInFile.version;
									checkOutFile.localPath = localPath;
									checkOutFile.name = checkInFile.path;
									undoEntries.add(checkOutFile);
									if (removeLocal) {
										deleteFile(localPath);
									}
								}
								break;
							}
							default:
								assert(false);
								return ErrorCodes.ESAW_CANCELED;									
							}
							// Unless the answer is kept, unchangedAction goes back to unchangedFiles so the next
							// unchanged file is decided again.
							if (!keepAnswer.getBoolValue()) {
								unchangedAction.setIntValue(unchangedFiles);
							}
						}
						else {
							FileState fileState = new FileState();
							fileState.remotePath = checkInFile.path;
							fileState.localPath = localPath;
							fileState.unchanged = false;
							// A changed file is sent as changed and carries the local file length.
							fileState.fileSize = (int) getFileLength(localPath);
							files.add(fileState);

							FileEntry checkOutFile = new FileEntry();
							checkOutFile.version = checkInFile.version;
							checkOutFile.flags = checkInFile.version;
							checkOutFile.localPath = localPath;
							checkOutFile.name = checkInFile.path;
							checkInEntries.add(checkOutFile);
						}
					}
					else {
						showMessage("Checking in " + checkInFile.path + " ...: " + "You do not have file " + checkInFile.path + " currently checked out", false);
					}
				}
				// Undo runs in the 15-45 slice and check-in in 45-100.
				onProgress(15);
				setProgressRange(15, 45);
				
				// Undo calls are sent before check-ins. Both lists come from the loop above, which
				// puts each file into at most one of them.
				if (undoList.size() > 0) {					
					TransferSettings committed = new TransferSettings();
					statusCode = super.undoCheckOut(undoList, committed, cancelled, message);
					if (cancelled.getBoolValue()) {
						onProgress(100);
						showMessage("Undoing check out Files ... : " + message.getStringValue(), false);
						return ErrorCodes.ESAW_CANCELED;
					}
					// A nonzero result is tolerated when committed is set, but the local undo
					// steps below still require statusCode to be 0.
					if (statusCode != 0 && !committed.getBoolValue()) {
						onProgress(100);
						showMessage("Undoing check out Files ... : " + message.getStringValue(), false);
						return statusCode;
					}
				}
				onProgress(45);
				setProgressRange(45, 100);
				nRet = 0;
				if (files.size() > 0) {
					TransferSettings committed = new TransferSettings();
					// keepCheckedOut is forwarded to the server call together with the file
					// states, eol and comment.
					nRet = super.checkInFiles(files, eol, keepCheckedOut, comment, committed, cancelled, message);
					if (cancelled.getBoolValue()) {
						onProgress(100);						
						showMessage("Check in Files ... : " + message.getStringValue(), false);
						return ErrorCodes.ESAW_CANCELED;
					}
					if (nRet != 0 && !committed.getBoolValue()) {
						onProgress(100);
						showMessage("Check in Files ... : " + message.getStringValue(), false);
						return nRet;
					}
				}
				// The cache is touched only when something was recorded, undone or checked in.
				if (fileRecords.size() > 0 || undoList.size() > 0 || files.size() > 0) {
					nRet = updateCacheFile(message);
					if (nRet == 0)
					{
						replayTimestamps(fileRecords);
						// Local undo steps run only when undoCheckOut reported no error, and then
						// only for items with resultCode 0.
						if (statusCode == 0) {
							// undoList, undoLocalPaths and undoEntries are read with the same
							// index i.
							for (i=0; i<undoList.size(); i++) {
								String undoPath = (String)undoLocalPaths.get(i);
								UndoCheckOutItem undoItem = (UndoCheckOutItem) undoList.get(i);
								showMessage("Undoing check out " + undoItem.name + " ... : " + undoItem.resultMessage, undoItem.resultCode == 0);
								if (undoItem.resultCode == 0) {
									File file = new File(undoPath);
									if (file.exists())
									{
										// Only an existing local copy changes state; with
										// removeLocal it was already deleted in the loop above.
										setFileReadOnly(undoPath, readOnly);
									}
									// itemCount, modified and owner from the undo result become
									// the cached type, created time and owner. fileSize 0 keeps
									// the cached size.
									updateCacheEntry(undoItem.name, undoItem.itemCount, undoItem.modified, undoItem.owner, 0);
									// With removeLocal the record is stored with version 0 and the
									// current time, because the local copy was deleted earlier.
									if ( removeLocal )
									{
										FileEntry entry = (FileEntry) undoEntries.get(i);
										storeFileEntry(undoItem.name, undoPath, entry.flags, 0, true, false, Calendar.getInstance(), false, Calendar.getInstance());
									}
									else
									{
										FileEntry entry = (FileEntry) undoEntries.get(i);
										storeFileEntry(undoItem.name, undoPath, entry.flags, entry.version, true, true, getFileTime(undoPath), false, Calendar.getInstance());
									}
								}
								
							}
						}
						// Each FileState was filled by super.checkInFiles with its resultCode,
						// flags, checkedIn, owner and version, which are read here.
						for (i=0; i<files.size(); i++) {
							FileState fileState = (FileState) files.get(i);
							// Only states whose resultCode is 0 are treated as checked in and have
							// their local file and cache entry updated.
							if (nRet == 0 && fileState.resultCode == 0) {
								// The local copy is left writable when it stays checked out,
								// deleted with removeLocal, and otherwise set to the caller's
								// readOnly.
								if (keepCheckedOut) {
									setFileReadOnly(fileState.localPath, false);
								}
								else if (removeLocal) {
									deleteFile(fileState.localPath);
								}
								else {
									setFileReadOnly(fileState.localPath, readOnly);
								}
								// fileSize 0 keeps the cached size; the new version is written by
								// storeFileEntry below.
								updateCacheEntry(fileState.remotePath, fileState.flags, fileState.checkedIn, fileState.owner, 0);
								if (removeLocal) {
									// With removeLocal the flags are cleared and the time is left
									// alone, because no local file remains.
									storeFileEntry(fileState.remotePath, fileState.localPath, fileState.version, 0, true, false, Calendar.getInstance(), true, fileState.checkedIn);
								}
								else {
									storeFileEntry(fileState.remotePath, fileState.localPath, fileState.version, fileState.version, true, true, getFileTime(fileState.localPath), true, fileState.checkedIn);
								}
							}
						}
						// commitCache writes the cache and releases the lock taken by
						// updateCacheFile.
						nRet = commitCache(message);
						if (nRet != 0)
						{
							showMessage(message.getStringValue(), false);
							return nRet;
						}
					}
					else {
						showMessage(message.getStringValue(), false);
						return nRet;
					}
				}
				onProgress(100);
				setProgressRange(0, 100);
				return 0;
			}
			else
			{
				// Reached when the status lookup failed or was cancelled after the first query had
				// succeeded.
				showMessage("Check in Files ... : " + message.getStringValue(), false);
				return nRet;
			}
		}
	}

    /**
     * Adds local files to the repository at the paired remote paths, first asking the server which
     * targets already exist, are deleted or are excluded. A deleted copy can be purged and then
     * added again, or recovered instead; live names and excluded types are reported and skipped.
     * Progress runs through 0-5, 5-10 and 10-15, then 15-25 for purging, 25-35 for recovery, 35-95
     * for the add and 95-100 for the cache.
     */
    public int addFiles(StringList localPaths, StringList remotePaths, boolean keepCheckedOut, boolean readOnly, int fileType, int eol, String comment, TransferSettings message)
    {
        try
        {
            disconnect();
            int res = 0;

            // Mismatched list sizes or a null message return 0 with nothing added, which is
            // the same value as success.
            if(localPaths.size() != remotePaths.size() || message == null)
                return 0;
            
            setProgressRange(0, 100);
            // checkList and localPathList are appended together, so index i pairs each check with
            // its local file.
            StatusFlagsList checkList = new StatusFlagsList();//new local file list
            StringList localPathList = new StringList();//it contains all local file paths
            
            setProgressRange(0, 5);
            onProgress(5);
            setProgressRange(5, 10);
            
            for (int i = 0; i < localPaths.size(); i++) 
            {
                StatusFlags checkItem = new StatusFlags();
                String localFilePath = (String) localPaths.get(i);
                checkItem.path = (String) remotePaths.get(i);            
                
                // A local path of MAX_PATH_LENGTH or more characters is reported and neither
                // checked nor added.
                if(localFilePath.length() >= MAX_PATH_LENGTH)
                {
                    String tip = "Adding " + localFilePath + "...: " + "The length of the local file name \""+localFilePath + "\" is too long";
                    
                    showMessage(tip,false);
                    continue;
                    
                }
                
                File localFile = new File(localFilePath);
                
                // Missing files and directories are reported and left out of both lists.
                if ( !localFile.exists() )
                {
                    String tip = "Adding " + localFilePath + "... : " + localFilePath + " file not found";
                    
                    showMessage(tip,false);
                    continue;            
                }
                else if ( localFile.isDirectory() )
                {
                    String tip = "Adding " + checkItem.path + "... : " + " A directory with the name " + localFilePath + " already exists. The file can not be added";
                    
                    showMessage(tip,false);
                    continue;            
                }
                
                checkItem.enabled = false;
                
                checkList.add(checkItem);
                localPathList.add(localFilePath);
                
            }
            
            // The cancel holder is created here because addFiles takes none of its own.
            TransferSettings cancelled = new TransferSettings();
            // The loop below reads exists, deleted and excluded from these items after this call
            // returns.
            res = super.checkBeforeAdd(checkList, cancelled, message);
                    
            if ( res != 0 || cancelled.getBoolValue())
            {
                showMessage(message.getStringValue(), false);
                return res;
            }
            
            onProgress(10);
            setProgressRange(10, 15);
            
            // purgeList and purgePathList grow together, and so do fileList and fileEntries; the
            // loops below depend on both pairings.
            PurgeList purgeList = new PurgeList();
            StringList purgePathList = new StringList();

            RecoverItemList recoverItemList = new RecoverItemList();
            AddList fileList = new AddList();
            FileEntryList fileEntries = new FileEntryList();
            // choice keeps the starting value ASK_USER, so recoverChoice can be reset to it after
            // each answer.
            int choice = 0;
            
            // Holds the user's answer for a deleted copy of a file that already exists
            TransferSettings  recoverChoice = new TransferSettings();
            recoverChoice.setIntValue(ASK_USER);
            
            choice = recoverChoice.getIntValue();
            
            // Set when the answer is to be kept for the following files
            TransferSettings rememberChoice = new TransferSettings();
            
            // checkList and localPathList stay index-aligned because inputs skipped
            // above go into neither list.
            for (int i = 0; i < checkList.size(); i++) 
            {
                // remotePath is the server path the item was checked under, and localPath is the
                // file being added.
                StatusFlags checkItem = (StatusFlags) checkList.get(i);
                String localPath = (String) localPathList.get(i);
                String remotePath = checkItem.path;
                
                // exists means the server already holds an item at remotePath, either live or
                // deleted.
                if (checkItem.exists)
                {
                    // An existing item that is not deleted has the same name as a live file, so it
                    // is skipped rather than offered for recovery.
                    if (!checkItem.deleted)
                    {
                        showMessage("Adding " + localPath + "... : " + " A file with the name " + remotePath + " already exists. The file can not be added", false);
                        continue;
                    }

                    // recoverChoice starts at 1, which asks the user. After a purge (3) or recover (2)
                    // answer it goes back to 1 unless rememberChoice is set, so by default each
                    // deleted copy prompts again.
                    if (recoverChoice.getIntValue() == 1)
                    {
                        onFileAdded(recoverChoice, rememberChoice, "A deleted copy of this " + remotePath + " file already exists in this project.\r\nDo you want to recover the existing file?");
                    }

                    // 0 stops the add before any purge, recovery or add has been sent.
                    if (recoverChoice.getIntValue() == 0)
                        return ErrorCodes.ESAW_CANCELED;

                    // 3 queues the deleted copy for purging; once purged, the local file is queued
                    // as a new file below.
                    if (recoverChoice.getIntValue() == 3)
                    {
                        PurgeItem purgeItem = new PurgeItem();
                        purgeItem.path = remotePath;
                        purgeList.add(purgeItem);
                        purgePathList.add(localPath);
                    }

                    // 2 queues the deleted copy for recovery, and the local file itself is not
                    // added.
                    if (recoverChoice.getIntValue() == 2)
                    {
                        RecoverItem recoverItem = new RecoverItem();
                        recoverItem.path = remotePath;
                        recoverItemList.add(recoverItem);
                    }

                    if (recoverChoice.getIntValue() == 3 || recoverChoice.getIntValue() == 2)
                    {
                        if (!rememberChoice.getBoolValue())
                            recoverChoice.setIntValue(choice);
                        continue;
                    }

                    assert false;
                    return ErrorCodes.ESAW_CANCELED;
                }
                else if (checkItem.excluded)
                {
                    // An excluded file type is reported and neither added nor recorded.
                    showMessage("Adding " + localPath + "... : " + " The file type have been excluded in server", false);
                    
                }
                else
                {
                    // Fully qualified because, inside this class, the nested private FileRecord
                    // shadows the package-level class of the same name.
                    com.talreren.sourceanywhere.FileRecord fileRecord = new com.talreren.sourceanywhere.FileRecord();
                    fileRecord.remotePath = remotePath;
                    fileRecord.localPath = localPath;
                    // getFileLength returns 0 for a missing file, and the length is cast to int.
                    fileRecord.size = (int)getFileLength(localPath);
                    fileRecord.fileType = fileType;
                    fileRecord.keepCheckedOut = keepCheckedOut;
                    fileList.add(fileRecord);

                    FileEntry fileItem = new FileEntry();
                    fileItem.localPath = localPath;
                    fileItem.name = remotePath;
                    // A new file starts at version 1, later written as both the cached size and
                    // flags.
                    fileItem.version = 1;

                    fileEntries.add(fileItem);

                }
            }

            int fileCount = 0;

            onProgress(15);
            setProgressRange(15, 25);
            
            // Purges run first, so a name held by a deleted copy is free before the add call.
            if (purgeList.size() > 0)
            {

                // A failed or cancelled purge ends the add before recovery or the add runs.
                res = super.purgeDeletedItems(purgeList, cancelled, message);
                if ( res != 0 || cancelled.getBoolValue() )
                {

                    showMessage("Purging files... : " + message.getStringValue(), false);
                    
                    return res;
                }

                // purgeList and purgePathList share indexes, so iPurge finds the local path of
                // each purged item.
                for (int iPurge = 0; iPurge < purgeList.size(); iPurge++)
                {
                    PurgeItem purgedItem = (PurgeItem) purgeList.get(iPurge);
                    
                    showMessage("Purging "+ purgedItem.path +"... : " + purgedItem.resultMessage, purgedItem.resultCode == 0);
                    
                    
                    // Only purge entries that come back with resultCode 0 are queued again as new
                    // files. purgePathList shares purgeList's index and supplies their local
                    // paths.
                    if (purgedItem.resultCode == 0)
                    {
                        com.talreren.sourceanywhere.FileRecord fileRecord = new com.talreren.sourceanywhere.FileRecord();

                        String localPath = (String) purgePathList.get(iPurge);

                        fileRecord.remotePath = purgedItem.path;
                        fileRecord.localPath = localPath;
                        fileRecord.size = (int) getFileLength(localPath);
                        fileRecord.fileType = fileType;
                        fileRecord.keepCheckedOut = keepCheckedOut;

                        fileList.add(fileRecord);

                        FileEntry fileEntry = new FileEntry();
                        fileEntry.localPath = localPath;
                        fileEntry.name = purgedItem.path;
                        fileEntry.version = 1;

                        fileEntries.add(fileEntry);
                    }
                }
            }
            
            onProgress(25);
            setProgressRange(25, 35);

            if (recoverItemList.size() > 0)
            {
                // Recovery happens before the add call, and its cache updates are committed on
                // their own.
                res = super.recoverDeletedItems(recoverItemList, cancelled, message);

                if (res != 0 || cancelled.getBoolValue())
                {

                    showMessage("Recovering files... : " + message.getStringValue(), false);
                    
                    return res;
                }

                // One query per recovered path, in recoverItemList order, so the index lines up in
                // the cache loop below. localCopyExists false means no local digest is compared.
                VersionQueryItemList transferItemList = new VersionQueryItemList();
                for (int index = 0; index < recoverItemList.size(); ++index)
                {
                    VersionQueryItem versionItem = new VersionQueryItem();
                    versionItem.path = ((RecoverItem) recoverItemList.get(index)).path;
                    versionItem.localCopyExists = false;
                    versionItem.version =  0;
                    transferItemList.add(versionItem);
                }
                res = transferWithProgress(transferItemList, MODE_NONE, cancelled, message, 25, 35);

                if (res != 0 || cancelled.getBoolValue())
                {

                    showMessage("Recovering files... : " + message.getStringValue(), false);
                    
                    return res;
                }

                // Recovered items are written to the cache under their own lock and commit, before
                // the add begins.
                if ((res = updateCacheFile(message)) != 0)
                {
                    
                    showMessage(message.getStringValue(), false);
                    
                    return res;
                }

                for (int index = 0; index < recoverItemList.size(); ++index)
                {
                    RecoverItem recoveredItem = (RecoverItem) recoverItemList.get(index);

                    showMessage("Recovering " + recoveredItem.path + "... : " + recoveredItem.resultMessage, recoveredItem.resultCode == 0);

                    if (recoveredItem.resultCode == 0)
                    {
                        String path = recoveredItem.path;

                        // getParentPath and extractProjectName split "$/a/x.c" into "$/a" and
                        // "x.c".
                        String parentPath = getParentPath(path);
                        String filename = extractProjectName(path);

                        cache.hasFileByPath(path);
                        cache.createFile(parentPath, filename);

                        // The entry is created if needed, filled, and stored back under the same
                        // parent and name.
                        FileInfo entry = cache.getFileEntry(parentPath, filename);
                        entry.created = recoveredItem.date;
                        // version starts at 0 and is read back after the transfer as the file
                        // size for the cache.
                        entry.size = ((VersionQueryItem) transferItemList.get(index)).version;
                        cache.putFileEntry(parentPath, filename, entry);
                    }
                }

                if ((res = commitCache(message)) != 0)
                {
                    
                    showMessage(message.getStringValue(), false);
                    
                    return res;
                }
            }

            onProgress(35);
            setProgressRange(35, 95);

            // Only new files and purged files queued again reach the add call.
            if (fileList.size() > 0)
            {
                // Add the files
                TransferSettings committed = new TransferSettings();

                // committed reports whether the server kept the add even when res is nonzero.
                res = super.addFiles(fileList, comment, eol, committed, cancelled, message);

                onProgress(95);
                setProgressRange(95, 100);
                
                // A set cancelled flag takes precedence over res and always returns 30016.
                if ( cancelled.getBoolValue() )
                {
                    
                    showMessage("Adding files ...: " + message.getStringValue(), false);
                    
                    return ErrorCodes.ESAW_CANCELED;
                }
                else if ( res != 0 && !committed.getBoolValue() )
                {
                    
                    showMessage("Adding files ...: " + message.getStringValue(), false);
                    
                    return res;
                }

                // The cache is locked and reloaded only after the add succeeded or was committed.
                if ((res = updateCacheFile(message)) != 0)
                {

                    showMessage(message.getStringValue(), false);
                    
                    return res;
                }

                for (fileCount = 0; fileCount < fileList.size(); ++fileCount)
                {
                    com.talreren.sourceanywhere.FileRecord addedRecord = (com.talreren.sourceanywhere.FileRecord) fileList.get(fileCount);
                    // fileList and fileEntries are appended together in both places above, so the same
                    // index names the same file here; adding to one list without the other would
                    // pair records with the wrong local file.
                    FileEntry entry = (FileEntry) fileEntries.get(fileCount);

                    // A nonzero result with committed set treats every file as added. With a zero
                    // result, only records whose resultCode stayed 0 are entered in the cache, and the
                    // rest are passed over without a message.
                    if ( (res != 0 && committed.getBoolValue()) || (res == 0 && addedRecord.resultCode == 0) )
                    {
                        //read only
                        if ( readOnly )
                        {
                            // With readOnly set, the local copy is made read-only after it
                            // is added, if it still exists.
                            File   file   = new File(addedRecord.localPath);
                            if(file.exists())
                                file.setReadOnly();
                        }

                        // The remote path gives the cache key, and the folder of the local path is
                        // compared with the cache's mapping below.
                        String parentPath = getParentPath(addedRecord.remotePath);
                        String filename = extractProjectName(addedRecord.remotePath);
                        String path = getFileParent(addedRecord.localPath);

                        // createFile runs only when the file is not already cached.
                        if (!cache.hasFileByPath(addedRecord.remotePath))
                            cache.createFile(parentPath, filename);

                        FileInfo cachedEntry = cache.getFileEntry(parentPath, filename);
                        
                        // resolvePath gives the local folder mapped to the repository parent. For
                        // example, "$/a" mapped to "/w/A" and a file added from "/w/a/x.c" match
                        // ignoring case, so flags and modified time are set; a file added from
                        // another folder gets only size and created.
                        if ( cache.resolvePath(parentPath).compareToIgnoreCase(path) == 0 )
                        {
                            cachedEntry.flags = entry.version;
                            cachedEntry.modified = getFileTime(entry.localPath);
                        }
                        cachedEntry.size = entry.version;
                        // addDate is the time the server reports for the add.
                        cachedEntry.created = addedRecord.addDate;
                        cache.putFileEntry(parentPath, filename, cachedEntry);                    
                    }
                    else if ( res != 0 )
                    {
                        commitCache(message);
                        
                        onProgress(100);

                        showMessage("Add files ... : " + message.getStringValue(), false);
                        
                        return res;
                    }
                }

                // Writes the cache and releases the lock taken before the loop.
                if ( (res = commitCache(message)) != 0 )
                {
                    
                    showMessage(message.getStringValue(), false);
                    return res;
                }
            }

            onProgress(100);
            setProgressRange(0, 100);
            return 0;
        }
        catch (Throwable thrown)
        {
            // Any exception, checked or not, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows thrown unchecked. It never returns; the return type lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }

	/**
	 * Gets the latest server version of each remote name into the local path at the same index.
	 * Missing local copies are downloaded. Copies that match the server digest only get their
	 * read-only state set. Differing writable copies go through resolveCheckIn, which may keep
	 * them. Downloads run in batches of batchSize, and all cache changes happen under one lock
	 * after the downloads.
	 */
	private int getLatestFiles(StringList remoteNames, StringList localPaths, boolean writable,
			int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled,
			TransferSettings message) {

		// An empty request returns success without any server call.
		if (remoteNames.size() == 0) {
			message.setStringValue("Completed");
			showMessage("Getting latest files... : Completed", true);
			return ErrorCodes.ESAW_SUCCESS;
		}
		setProgressRange(0, 100);
		setProgressRange(0, 5);
		onProgress(5);
		setProgressRange(5, 15);

		// fileList and localList grow together; a directory at the local path leaves the name out
		// of both.
		VersionQueryItemList fileList = new VersionQueryItemList();
		StringList localList = new StringList();
		FileEntryList fileEntries = new FileEntryList();

		for (int i = 0; i < remoteNames.size(); i++) {

			String local = (String) localPaths.get(i);
			File localFile = new File(local);
			VersionQueryItem file = new VersionQueryItem();

			if (!localFile.exists())
				file.localCopyExists = false;
			else if (localFile.isDirectory()) {
				showMessage("Getting " + remoteNames.get(i) + " ...: a directory with the name " + local
						+ " already exists", false);
				continue;
			} else
				file.localCopyExists = true;
			file.path = (String) remoteNames.get(i);
			file.version = 0;
			fileList.add(file);
			localList.add(local);
		}

		// Fills version, md5, checkedOutByMe and resultCode for each item, reporting across 5-15.
		int result = transferWithProgress(fileList, eol, cancelled, message, 5, 15);

		// A true value in cancelled means the user cancelled, so it stops the operation just
		// like an error code.
		if (result != 0 || cancelled.getBoolValue()) {
			showMessage("Getting latest files... : " + message.getStringValue(), false);
			return result;
		}
		// Check-out details are fetched only for files the user has checked out, because
		// resolveCheckIn offers a merge only for them.
		CheckOutStateList remoteItems = new CheckOutStateList();

		for (int i = 0; i < fileList.size(); i++) {

			VersionQueryItem file = (VersionQueryItem) fileList.get(i);

			// Only entries flagged checkedOutByMe get their properties fetched.
			if (file.checkedOutByMe) {
				CheckOutState entry = new CheckOutState();
				entry.path = file.path;
				remoteItems.add(entry);
			}
		}

		// Skipped when no file is checked out by the user, so no empty status request is sent.
		if (remoteItems.size() > 0) {

			result = super.getFileStatus(remoteItems, cancelled, message);

			if (result != 0 || cancelled.getBoolValue()) {
				showMessage("Getting files... : " + message.getStringValue(), false);
				return result;
			}
		}
		// Two independent prompt states start from replaceWritable: one for files checked out by
		// the user and one for other writable copies, each with its own keep flag.
		TransferSettings checkedOutChoice = new TransferSettings();
		checkedOutChoice.setIntValue(replaceWritable);
		TransferSettings writableChoice = new TransferSettings();
		writableChoice.setIntValue(replaceWritable);
		TransferSettings keepCheckedOutChoice = new TransferSettings();
		keepCheckedOutChoice.setBoolValue(false);
		TransferSettings keepWritableChoice = new TransferSettings();
		keepWritableChoice.setBoolValue(false);
		// fileRecords collects timestamp updates for files that need no download. downloadTasks
		// and fileEntries grow together, so index i pairs them in the cache loop.
		FileRecordList fileRecords = new FileRecordList();
		TaskInfoList downloadTasks = new TaskInfoList();

		// fileList and localList are read with the same i.
		for (int i = 0; i < fileList.size(); i++) {

			VersionQueryItem file = (VersionQueryItem) fileList.get(i);
			String local = (String) localList.get(i);

			// A nonzero resultCode is reported for this file only, and the loop continues.
			if (file.resultCode != 0)
				showMessage("Getting " + file.path + " ... : " + file.resultText, false);
			else if (!file.localCopyExists) {
				// A missing local copy is queued with no prompt.
				TaskInfo entry = new TaskInfo();
				entry.localPath = local;
				entry.remotePath = file.path;
				entry.version = file.version;
				entry.endIndex = 0;
				// isReadOnly takes checkedOutByMe and is later passed to setWritable as
				// alsoWritable, so a file the user has checked out ends writable even when
				// writable is false.
				entry.isReadOnly = file.checkedOutByMe;
				downloadTasks.add(entry);
				FileEntry info = new FileEntry();
				info.version = file.version;
				info.flags = file.version;
				info.localPath = local;
				info.name = file.path;
				fileEntries.add(info);
			} else {

				// The local digest is compared with the server md5 over the first 16 bytes.
				byte[] localHash = new Hasher().hash(local);

				// The local copy already matches the server version
				if (compareBytes(file.md5, localHash, 16) == 0) {

					// A matching copy ends writable when writable is set or the user has it
					// checked out, and read-only otherwise.
					if (writable)
						setFileReadOnly(local, false);
					else if (file.checkedOutByMe)
						setFileReadOnly(local, false);
					else
						setFileReadOnly(local, true);
					// The record is replayed after the cache is locked, with the server version
					// stored as both size and flags.
					addFileRecord(file.path, local, file.version, file.version, true, true, getFileTime(local),
							false, Calendar.getInstance(), fileRecords);
				} else {

					boolean isReadOnly = isReadOnly(local);
					TaskInfo entry = new TaskInfo();
					entry.localPath = local;
					entry.remotePath = file.path;
					entry.version = file.version;
					entry.isReadOnly = file.checkedOutByMe;

					// A read-only copy that differs is overwritten without asking; only a writable
					// copy is offered to resolveCheckIn.
					if (!isReadOnly) {

						TransferSettings skipDownload = new TransferSettings();
						skipDownload.setBoolValue(false);
						result = resolveCheckIn(local, file.path, file.checkedOutByMe, remoteItems, replaceWritable,
								eol, fileTimeMode, checkedOutChoice, keepCheckedOutChoice, writableChoice,
								keepWritableChoice, skipDownload, cancelled, message, fileRecords);

						// Only ESAW_CANCELED stops the whole get; any other result carries on with
						// this file.
						if (result == ErrorCodes.ESAW_CANCELED)
							return result;

						// skipDownload means the local copy is kept, or was merged, so no download
						// is queued for it.
						if (skipDownload.getBoolValue())
							continue;
					}
					// The parent folder is created before downloading; a failure reports and skips
					// this file only.
					String parentPath = getLocalParentPath(local);
					result = ensureDirectory(parentPath);

					if (result != 0) {
						showMessage("Getting " + file.path + " file...:" + "Failed to create Folder "
								+ parentPath, false);
						continue;
					}
					downloadTasks.add(entry);
					FileEntry info = new FileEntry();
					info.version = file.version;
					info.flags = file.version;
					info.localPath = local;
					info.name = file.path;
					fileEntries.add(info);
				}
			}
		}
		onProgress(15);
		setProgressRange(15, 90);

		if (downloadTasks.size() > 0) {

			if (downloadTasks.size() > batchSize) {

				// Download in batches and copy each updated batch back into downloadTasks
				int rangeStart = 15;
				// ratio is each task's share of the 75-point slice. With 1,203 tasks it is about
				// 0.062, so the batches end at 46 and 77 and the remainder runs to 90.
				double ratio = (double) (90 - 15) / downloadTasks.size();
				int itemCount = 0;
				TaskInfoList tempList = new TaskInfoList();

				for (int i = 0; i < downloadTasks.size(); i++) {

					tempList.add((TaskInfo) downloadTasks.get(i));

					if (tempList.size() == batchSize) {
						int rangeEnd = (int) (rangeStart + batchSize * ratio);
						setProgressRange(rangeStart, rangeEnd);
						rangeStart = rangeEnd;
						result = super.downloadFiles(tempList, eol, fileTimeMode, cancelled, message);

						if (result != 0 || cancelled.getBoolValue()) {
							showMessage("Getting latest files... : " + message.getStringValue(), false);
							return result;
						}

						// Batch itemCount was taken from position itemCount * batchSize onward, so
						// its updated tasks go back into those slots.
						for (int j = 0; j < tempList.size(); j++)
							downloadTasks.set(itemCount * batchSize + j, tempList.get(j));

						itemCount++;
						tempList.clear();
					}
				}

				if (tempList.size() > 0) {

					setProgressRange(rangeStart, 90);
					result = super.downloadFiles(tempList, eol, fileTimeMode, cancelled, message);

					if (result != 0 || cancelled.getBoolValue()) {
						showMessage("Getting latest files... : " + message.getStringValue(), false);
						return result;
					}

					for (int j = 0; j < tempList.size(); j++)
						downloadTasks.set(itemCount * batchSize + j, tempList.get(j));
				}
			} else {

				result = super.downloadFiles(downloadTasks, eol, fileTimeMode, cancelled, message);

				if (result != 0 || cancelled.getBoolValue()) {
					showMessage("Getting latest files... : " + message.getStringValue(), false);
					return result;
				}
			}
		}
		onProgress(90);
		setProgressRange(90, 100);

		// The cache is touched only when something was downloaded or recorded.
		if (fileRecords.size() != 0 || downloadTasks.size() != 0) {

			result = updateCacheFile(message);

			if (result != 0) {
				showMessage(message.getStringValue(), false);
				return result;
			}
			// Deferred records are written first, and downloaded files are stored after them.
			replayTimestamps(fileRecords);

			for (int i = 0; i < downloadTasks.size(); i++) {

				TaskInfo file = (TaskInfo) downloadTasks.get(i);

				// Only tasks whose resultCode is still 0 after downloading are written to the cache.
				if (file.resultCode == 0) {
					// setWritable leaves the file writable when writable is set or the task was
					// flagged as checked out by the user.
					setWritable(file.localPath, writable, file.isReadOnly);
					Calendar fileTime = resolveTimestamp(file.localPath, file.modified, file.checkedIn, fileTimeMode);
					FileEntry entry = (FileEntry) fileEntries.get(i);
					// entry.flags, the server version, goes into the size slot and entry.version
					// into the flags slot; both hold the same number here.
					storeFileEntry(file.remotePath, file.localPath, entry.flags, entry.version, true, true, fileTime, true,
							file.checkedIn);
				}
			}
			result = commitCache(message);

			if (result != 0) {
				showMessage(message.getStringValue(), false);
				return result;
			}
		}
		onProgress(100);
		setProgressRange(0, 100);
		return 0;
	}

	// Gets the files of a project, either at a version or at a date, into the local folder.
	private int downloadFolder(String projectPath, String localPath,
			int version, Calendar date, boolean byVersion, boolean recursive,
			boolean writable, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled,
			TransferSettings message) {
		setProgressRange(0, 100);
		setProgressRange(0, 5);
		onProgress(5);
		setProgressRange(5, 20);
		int stepResult;
		int errCode = 0;

		// folderList receives every file and project the server lists for the version or date, and
		// isProject tells them apart.
		com.talreren.sourceanywhere.ProjectItemList folderList = new com.talreren.sourceanywhere.ProjectItemList();
		if (byVersion) {
			errCode = super.getFileVersionsByNumber(projectPath,
					version, recursive, folderList, eol, cancelled, message);
		} else {
			errCode = super.getFileVersionsByDate(projectPath, date,
					recursive, folderList, eol, cancelled, message);
		}

		// A set flag in cancelled ends the download before any file is touched; the message counts as
		// success only when errCode is 0.
		if (errCode != 0 || cancelled.getBoolValue()) {
			showMessage("Getting " + projectPath + "...: "
					+ message.getStringValue(), errCode == 0);
			return errCode;
		}

		onProgress(20);
		setProgressRange(20, 30);
		// pathList and queryList grow together, so index i gives each queued item its local path.
		StringList pathList = new StringList();
		com.talreren.sourceanywhere.ProjectItemList queryList = new com.talreren.sourceanywhere.ProjectItemList();
		FileEntryList downloadEntries = new FileEntryList();
		for (int j = 0; j < folderList.size(); j++) {
			ProjectItem item = (ProjectItem) folderList.get(j);
			// toLocalPath maps the repository path under localPath; that method has a worked
			// example.
			String filePath = toLocalPath(projectPath, localPath, item.path);
			// Entries with isProject unset are queued for download, and pathList gets their local
			// path at the same index as queryList; the rest only need their local folder to exist.
			if (!item.isProject) {
				queryList.add(item);
				pathList.add(filePath);
				continue;
			}
			// A project entry only needs its local folder, and failing to create one stops the
			// whole download.
			stepResult = this.ensureDirectory(filePath);
			if (stepResult != 0) {
				showMessage("Getting " + item.path + "...: "
						+ "Failed to create folder " + filePath, false);
				return stepResult;
			}
		}

		CheckOutStateList statusList = new CheckOutStateList();
		// Only entries with checkedOutByMe set get their properties fetched; statusList is passed on to
		// resolveCheckIn.
		for (int j = 0; j < queryList.size(); j++) {
			ProjectItem item = (ProjectItem) queryList.get(j);
			if (item.checkedOutByMe) {
				CheckOutState itemStatus = new CheckOutState();
				itemStatus.path = item.path;
				statusList.add(itemStatus);
			}
		}
		if (statusList.size() > 0) {
			errCode = super.getFileStatus(statusList, cancelled,
					message);
			if (errCode != 0 || cancelled.getBoolValue()) {
				showMessage("Getting files... : " + message.getStringValue(),
						false);
				return errCode;
			}
		}

		// Prompt states as in getLatestFiles: one for checked-out files and one for other writable
		// copies, each starting at replaceWritable with its own keep flag.
		TaskInfoList downloadTasks = new TaskInfoList();
		TransferSettings checkedOutChoice = new TransferSettings();
		checkedOutChoice.setIntValue(replaceWritable);
		TransferSettings keepCheckedOutChoice = new TransferSettings();
		keepCheckedOutChoice.setBoolValue(false);
		TransferSettings writableChoice = new TransferSettings();
		writableChoice.setIntValue(replaceWritable);
		TransferSettings keepWritableChoice = new TransferSettings();
		keepWritableChoice.setBoolValue(false);
		IntList downloadIndexes = new IntList();
		// queryIndex is incremented once per pass, so it equals i in the loop below.
		int queryIndex = -1;

		FileRecordList fileRecords = new FileRecordList();
		String errorText;
		for (int i = 0; i < queryList.size(); i++) {
			ProjectItem fileVersion = (ProjectItem) queryList.get(i);
			queryIndex++;
			TaskInfo task = new TaskInfo();
			task.remotePath = fileVersion.path;
			task.localPath = (String) pathList.get(i);
			task.version = fileVersion.version;
			// fileExists is also true for a directory, which is why the next check is needed.
			boolean exists = this.fileExists(task.localPath);
			// An existing directory at the path is reported and skipped. A file whose digest check
			// returns 0 is not downloaded; only its timestamp entry is queued in fileRecords.
			if (exists) {
				if (this.isExistingDirectory(task.localPath)) {
					errorText = "A directory with the name "
							+ task.localPath + " already exists";
					showMessage("Getting " + task.remotePath + "...: " + errorText, false);
				} else {
					// getFileDigest returns 0 when the first 16 bytes of the local file's digest
					// match the server md5.
					errCode = getFileDigest(task.localPath, fileVersion.md5);
					if (errCode == 0) {
						// An up-to-date file is made read-only unless writable is set.
						this.setFileReadOnly(task.localPath, !writable);
						Calendar calendar = getFileTime(task.localPath);
						// The record has size 0, so the cached size is kept, and create false, so
						// a file not already cached gets no entry.
						addFileRecord(task.remotePath, task.localPath,
								0, fileVersion.version, false, true, calendar, false,
								Calendar.getInstance(), fileRecords);
					} else {
						// A writable local file goes through resolveCheckIn first. 30016 aborts
						// the whole download, and a set skipDownload flag means the file needs no download.
						boolean readOnly = isReadOnly(task.localPath);
						if (!readOnly) {
							TransferSettings skipDownload = new TransferSettings();
							skipDownload.setBoolValue(false);
							stepResult = resolveCheckIn(task.localPath,
									fileVersion.path, fileVersion.checkedOutByMe, statusList, replaceWritable,
									eol, fileTimeMode, checkedOutChoice, keepCheckedOutChoice, writableChoice, keepWritableChoice, skipDownload,
									cancelled, message, fileRecords);
							if (stepResult == ErrorCodes.ESAW_CANCELED) {
								return stepResult;
							}
							if (skipDownload.getBoolValue()) {
								continue;
							}
						}
						// downloadTasks, downloadIndexes and downloadEntries are appended together
						// in both branches.
						downloadTasks.add(task);
						downloadIndexes.add(new Integer(queryIndex));
						FileEntry entry = new FileEntry();
						entry.version = fileVersion.version;
						entry.localPath = task.localPath;
						entry.name = fileVersion.path;
						downloadEntries.add(entry);
					}
				}
			} else {
				downloadTasks.add(task);
				downloadIndexes.add(new Integer(queryIndex));
				FileEntry entry = new FileEntry();
				entry.version = fileVersion.version;
				entry.localPath = task.localPath;
				entry.name = fileVersion.path;
				downloadEntries.add(entry);
			}
		}

		onProgress(30);
		setProgressRange(30, 90);
		if (downloadTasks.size() > 0) {
			if (byVersion) {
				// The download asks for the same version or date as the listing, so the files
				// fetched are the ones that were listed.
				errCode = super.getFilesByVersion(projectPath,
						version, recursive, downloadTasks, eol, fileTimeMode, cancelled,
						message);
			} else {
				errCode = super.getFilesByDate(projectPath,
						date, recursive, downloadTasks, eol, fileTimeMode, cancelled,
						message);
			}
			if (errCode != 0 || cancelled.getBoolValue()) {
				showMessage("Getting " + projectPath + "... : " + message.getStringValue(),
						false);
				return errCode;
			}
		} else {
			showMessage("Getting " + projectPath + "... : " + "Completd", true);
			// With nothing to download and no records there is nothing to cache, so the method
			// ends here.
			if (fileRecords.size() == 0)
				return 0;
		}

		onProgress(90);
		setProgressRange(90, 100);
		// The loop body runs once; the break after the commit leaves it.
		do {
			if (fileRecords.size() == 0 && downloadTasks.size() == 0) {
				onProgress(100);
				setProgressRange(0, 100);
				return 0;
			}

			errCode = updateCacheFile(message);
			if (errCode != 0) {
				showMessage(message.getStringValue(), false);
				return errCode;
			}

			replayTimestamps(fileRecords);

			// downloadEntries, downloadIndexes and downloadTasks are always appended together, so index j names
			// the same file in all three lists.
			for (int j = 0; j < downloadTasks.size(); j++) {
				TaskInfo task = (TaskInfo) downloadTasks.get(j);
				// Only tasks with resultCode 0 have their entry stored.
				if (task.resultCode == 0) {
					setWritable(task.localPath, writable, task.isReadOnly);
					Calendar fileTime = resolveTimestamp(task.localPath, task.modified,
							task.checkedIn, fileTimeMode);
					FileEntry curEntry = (FileEntry) downloadEntries.get(j);
					// size 0 and create false again: only files already cached are updated, and
					// their size is kept.
					storeFileEntry(task.remotePath, task.localPath, 0, curEntry.version, false,
							true, fileTime, true, task.checkedIn);
				}
			}

			errCode = this.commitCache(message);
			if (errCode != 0) {
				showMessage(message.getStringValue(), false);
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
	 * @param projectPath
	 *            The project to which the shared files are added.
	 * @param filePaths
	 *            The complete paths of the files to share.
	 * @param share
	 *            true to share the files, false otherwise.
	 * @param description
	 *            Description of the shared file.
	 * @param message
	 *            The shared status string to obtain share file operation.
	 */
	public int shareFiles(String projectPath, StringList filePaths,
			boolean share, String description,
			TransferSettings message) {
		
		this.disconnect();
		
		// Null or empty input, or a null message, returns 0 without any server call.
		if ((filePaths == null) || (filePaths.size() == 0) || (message == null)) {
			assert false;
			return 0;
		}

		// The root "$/" is accepted without a cache check; any other project must already be
		// cached.
		if(projectPath.compareToIgnoreCase("$/") != 0 && !cache.exists(projectPath)) {
			assert false;
			showMessage("Sharing files...: Project " + projectPath + " not found", false);
			return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
		}

		FileInfoList fileList = new FileInfoList();
		TransferSettings cancelled = new TransferSettings();
		for (int i = 0; i < filePaths.size(); i++) {
			// Once the flag in cancelled is set, the remaining paths are skipped.
			if (cancelled.getBoolValue())
				break;
			String path = (String) filePaths.get(i);
			String fileName = extractProjectName(path);
			// A path that is not in the cache is reported and skipped.
			if(!cache.hasFileByPath(path)) {
				assert false;
				showMessage("Sharing file " + path + "... : "
						+ "File " + path + " not found", false);
				continue;
			}
			// Each file is shared or unshared in its own call, so one failure does not stop the
			// others.
			int errCode = super.shareFile(projectPath, path, share,
					description, cancelled, message);
			// A failed share is reported and the loop moves to the next file. A failed version
			// lookup below returns at once.
			if (errCode != 0 || cancelled.getBoolValue()) {
				showMessage("Sharing file " + path + "...: "
						+ message.getStringValue(), false);
				continue;
			}
			String remotePath;
			// remotePath is where the file appears under projectPath; "$/p" and "x.c" give
			// "$/p/x.c".
			if(projectPath.endsWith("/"))
				remotePath = projectPath + fileName;
			else
				remotePath = projectPath + "/" + fileName;
			// The entry is read from the source path's cache entry and edited before the cache is
			// locked.
			FileInfo fileEntry = cache.getFileEntryByPath(path);
			// When unsharing, types 0, 1, 3 and 5 become 2, 7, 4 and 6. When sharing they stay as
			// they were, and other types are left alone.
			switch(fileEntry.type) {
			case 0:		fileEntry.type = share ? 0 : 2; break;
			case 1:		fileEntry.type = share ? 1 : 7; break;
			case 3:		fileEntry.type = share ? 3 : 4; break;
			case 5:		fileEntry.type = share ? 5 : 6; break;
			default: break;
			}
			showMessage("Sharing file " + path + "...: " + message.getStringValue(), true);
			// After sharing, the entry is reset as a plain new file: the server version as size,
			// type 0, and no comment or path.
			if(share) {
				VersionQueryItemList versionList = new VersionQueryItemList();
				VersionQueryItem versionInfo = new VersionQueryItem();
				versionInfo.path = remotePath;
				versionInfo.version = 0;
				versionList.add(versionInfo);
				// With 0 in the eol position, the query reads the current version of the file
				// under its new path.
				errCode = super.getFileVersions(versionList, 0,	cancelled, message);
				if ( errCode != 0 || cancelled.getBoolValue() ) {
					showMessage("Getting file " + path + " remote version...: " + message.getStringValue(), false);
					return errCode;
				}
				// After the call, version of the first item holds the value stored as the size.
				versionInfo = (VersionQueryItem) versionList.get(0);
				// created is stamped with the current time.
				fileEntry.created = Calendar.getInstance();
				fileEntry.size = versionInfo.version;
				fileEntry.type = 0;
				fileEntry.comment = "";
				fileEntry.path = "";
			}
			fileEntry.modified = Calendar.getInstance();
			fileEntry.flags = 0;
			// fileList holds the edited entries, which are written under projectPath after the
			// lock.
			fileList.add(fileEntry);
		}

		if(fileList.size() > 0) {
			int errCode = updateCacheFile(message);
			if(errCode != 0) {
				showMessage(message.getStringValue(), false);
				return errCode;
			}

			// Each entry is stored under projectPath and its own name, and the file entry is
			// created first if the target project lacks it.
			for(int i = 0; i <fileList.size(); i++) {
				FileInfo fileEntry = (FileInfo) fileList.get(i);
				String remotePath;
				if(projectPath.endsWith("/"))
					remotePath = projectPath + fileEntry.name;
				else
					remotePath = projectPath + "/" + fileEntry.name;
				if(!cache.hasFileByPath(remotePath)) {
					cache.createFile(projectPath, fileEntry.name);
				}
				cache.putFileEntry(projectPath, fileEntry.name, fileEntry);
			}
			errCode = this.commitCache(message);
			if(errCode != 0) {
				showMessage(message.getStringValue(), false);
				return errCode;
			}
		}
		return 0;
	}

	/**
	 * Gets one version of one file into localPath, with the same compare-and-prompt rules as
	 * getLatestFiles applied to a single item. A query error on the item returns that item's code,
	 * and a failed download task commits what was recorded and returns that task's code.
	 */
	private int downloadFile(String folderPath, String itemName, int itemVersion, String localPath, boolean writable, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message)
	{
		int errorCode = 0;
		// Joins folder and item with exactly one '/'; "$/a" and "$/a/" with "x.c" both give
		// "$/a/x.c".
		String remotePath = folderPath + (folderPath.endsWith("/") ? "" : "/") + itemName;
		if (localPath.length() >= MAX_PATH_LENGTH) {
			showMessage("Getting file " + remotePath + "... : The length of the local file name \"" + localPath + "\" is too long", false);
			return ErrorCodes.ESAW_LOCALPATHTOOLONG;
		}
		// The parent folder is created before any server call.
		String localDirectory = getLocalParentPath(localPath);
		if ((errorCode = ensureDirectory(localDirectory)) != 0) {
			showMessage("Failed to create " + localDirectory, false);
			return errorCode;
		}
		setProgressRange(0, 100);
		setProgressRange(0, 5);
		onProgress(5);
		setProgressRange(5, 15);
		VersionQueryItemList fileTransfers = new VersionQueryItemList();
		VersionQueryItem fileTransferInfo = new VersionQueryItem();
		File localFile = new File(localPath);
		if (localFile.exists()) {
			if (localFile.isDirectory()) {
				showMessage("Getting " + remotePath + " ... : a directory with the name " + localPath + " already exists", false);
				return ErrorCodes.ESAW_LOCALDIRECTORYEXISTS;
			}
			fileTransferInfo.localCopyExists = true;
		}
		else {
			fileTransferInfo.localCopyExists = false;
		}
		fileTransferInfo.path = remotePath;
		fileTransferInfo.version = itemVersion;
		fileTransfers.add(fileTransferInfo);
		// Queries version, digest and check-out state for the single item across 5-15.
		errorCode = transferWithProgress(fileTransfers, eol, cancelled, message, 5, 15);
		if ((errorCode == 0) && (!cancelled.getBoolValue()))  {
			// statusList lists the items the user has checked out, and it is passed as it stands
			// to resolveCheckIn for its merge choice.
			CheckOutStateList statusList = new CheckOutStateList();
			FileEntryList downloadEntries = new FileEntryList();
			for (int i = 0; i < fileTransfers.size(); i++) {
				fileTransferInfo = (VersionQueryItem)fileTransfers.get(i);
				if (fileTransferInfo.checkedOutByMe) {
					CheckOutState status = new CheckOutState();
					status.path = fileTransferInfo.path;
					statusList.add(status);
				}
			}
			TaskInfoList downloadTasks = new TaskInfoList();
			TransferSettings checkedOutChoice = new TransferSettings();
			checkedOutChoice.setIntValue(replaceWritable);
			TransferSettings writableChoice = new TransferSettings();
			writableChoice.setIntValue(replaceWritable);
			TransferSettings keepCheckedOutChoice = new TransferSettings();
			keepCheckedOutChoice.setBoolValue(false);
			TransferSettings keepWritableChoice = new TransferSettings();
			keepWritableChoice.setBoolValue(false);
			FileRecordList fileRecords = new FileRecordList();
			boolean localReadOnly;
			boolean isMatch = false;
			for (int i = 0; i < fileTransfers.size(); i++) {
				fileTransferInfo = (VersionQueryItem)fileTransfers.get(i);
				// Unlike getLatestFiles, an item error ends the call with that item's result code.
				if (fileTransferInfo.resultCode != 0) {
					showMessage("Getting " + fileTransferInfo.path + "... : " + fileTransferInfo.resultText, false);
					return fileTransferInfo.resultCode;
				}
				if (!fileTransferInfo.localCopyExists)
				{
					TaskInfo downloadTask = new TaskInfo();
					downloadTask.localPath = localPath;
					downloadTask.remotePath = remotePath;
					// The task asks for itemVersion as requested, while the FileEntry records the
					// version the query returned.
					downloadTask.version = itemVersion;
					downloadTask.isReadOnly = fileTransferInfo.checkedOutByMe;
					downloadTasks.add(downloadTask);
					FileEntry downloadEntry = new FileEntry();
					downloadEntry.version = fileTransferInfo.version;
					downloadEntry.localPath = localPath;
					downloadEntry.name = remotePath;
					downloadEntries.add(downloadEntry);
					continue;
				}
				Hasher hasher = new Hasher();
				byte[] localHash = hasher.hash(localPath);
				isMatch = compareBytes(fileTransferInfo.md5, localHash, 16) == 0;
				if (isMatch)
				{
					// Local copy is already up to date: only fix its read-only state and record it
					if (writable) {
						setFileReadOnly(localPath, false);
					}
					else if (fileTransferInfo.checkedOutByMe) {
						setFileReadOnly(localPath, false);
					}
					else {
						setFileReadOnly(localPath, true);
					}
					Calendar localTime = getFileTime(localPath);
					// size 0 and create false, so only an already cached file is updated.
					addFileRecord(fileTransferInfo.path, localPath, 0, fileTransferInfo.version, false, true, localTime, false, Calendar.getInstance(), fileRecords);
					continue;
				}
				localReadOnly = isReadOnly(localPath);
				TaskInfo downloadTask = new TaskInfo();
				downloadTask.localPath = localPath;
				downloadTask.remotePath = remotePath;
				downloadTask.version = itemVersion;
				// isReadOnly takes checkedOutByMe and is later passed to setWritable as
				// alsoWritable.
				downloadTask.isReadOnly = fileTransferInfo.checkedOutByMe;
				if (!localReadOnly)
				{
					// A writable local copy differs from the server: let the user decide what to do with it
					TransferSettings skipDownload = new TransferSettings();
					skipDownload.setBoolValue(false);
					errorCode = resolveCheckIn(localPath, fileTransferInfo.path, fileTransferInfo.checkedOutByMe, statusList, replaceWritable, eol, fileTimeMode, checkedOutChoice, keepCheckedOutChoice, writableChoice, keepWritableChoice, skipDownload, cancelled, message, fileRecords);
					
					// 30016 aborts the whole get. When skipDownload's flag is set instead, the
					// local file is kept and this item is neither downloaded nor recorded.
					if (errorCode == ErrorCodes.ESAW_CANCELED) {
						return errorCode;
					}
					if (skipDownload.getBoolValue()) {
						continue;
					}
				}
				downloadTasks.add(downloadTask);
				FileEntry downloadEntry = new FileEntry();
				downloadEntry.version = fileTransferInfo.version;
				downloadEntry.localPath = localPath;
				downloadEntry.name = remotePath;
				downloadEntries.add(downloadEntry);
			}
			onProgress(15);
			setProgressRange(15, 90);
			// The download runs in the 15-90 slice, and downloadTasks holds at most one task.
			errorCode = super.downloadFiles(downloadTasks, eol, fileTimeMode, cancelled, message);
			if ((errorCode != 0) || cancelled.getBoolValue()) {
				onProgress(100);
				showMessage("Getting files ... : " + message.getStringValue(), false);
				return errorCode;
			}
			onProgress(90);
			setProgressRange(90, 100);
			// The cache is touched only when a file was downloaded or recorded.
			if ((fileRecords.size() != 0) || (downloadTasks.size() != 0)) {
				if ((errorCode = updateCacheFile(message)) != 0)
				{
					showMessage(message.getStringValue(), false);
					return errorCode;
				}
				replayTimestamps(fileRecords);
				for (int i = 0; i < downloadTasks.size(); i++)
				{
					TaskInfo downloadTask = (TaskInfo)downloadTasks.get(i);
					// A failed task commits what was stored so far, releasing the lock, and
					// returns that task's code.
					if (downloadTask.resultCode != 0) {
						commitCache(message);
						return downloadTask.resultCode;
					}
					// The file ends writable when writable is set or the user has it checked out.
					setWritable(downloadTask.localPath, writable, downloadTask.isReadOnly);
					Calendar fileTime = resolveTimestamp(downloadTask.localPath, downloadTask.modified, downloadTask.checkedIn, fileTimeMode);
					// This pairs by index with downloadTasks, so every add to downloadTasks must
					// be matched by exactly one add to downloadEntries, in the same order.
					FileEntry downloadEntry = (FileEntry)downloadEntries.get(i);
					storeFileEntry(downloadTask.remotePath, downloadTask.localPath, 0, downloadEntry.version, false, true, fileTime, true, downloadTask.checkedIn);
				}
				if ((errorCode = commitCache(message)) != 0) {
					showMessage(message.getStringValue(), false);
					return errorCode;
				}
			}
			onProgress(100);
			setProgressRange(0, 100);
			return 0;
		}
		// Reached when the query failed or was cancelled; a cancellation with a zero code is shown
		// as a success.
		onProgress(100);
		showMessage("Getting files ... : " + message.getStringValue(), errorCode == 0);
		return errorCode;
	}

	/**
	 * Fetches two file versions into temp files and shows them side by side: with the bundled jar
	 * when no tool is configured, or through runDiffTool otherwise. A version of 0 gets no version
	 * suffix in the labels. Returns ESAW_TEMPDIRECTORYNOTAVAILABLE without a temp directory, a
	 * fetch's nonzero code, ERROR_DIFF_FAILED when the bundled tool cannot run, and otherwise the
	 * tool result.
	 */
	public int diffFiles(String remoteFile1, int version1, String remoteFile2, int version2, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		// The cancel flag is cleared first, so a flag seen set later came from one of the fetches.
		cancelled.setBoolValue(false);

		String tempDir = super.getTempDirectory();

		if ((tempDir != null) && (tempDir.compareToIgnoreCase("") != 0))
		{
			// Same file in two versions: keep version 0 or the higher version on the right side
			if ((remoteFile1.compareToIgnoreCase(remoteFile2) == 0) && 
					(version1 != version2) && ((version1 == 0) || (version2 != 0 && version1 > version2))) {
				// Worked swap: the same file at versions 5 and 3 becomes 3 on the left and 5 on
				// the right, and versions 0 and 4 become 4 and 0.
				int tempVersion = version2;
				version2 = version1;
				version1 = tempVersion;
			}
			String leftFileName = getFileName(remoteFile1);
			// The suffixes 1 and 2 keep the two temp names apart when both sides are the same
			// file; buildTempPath also adds a timestamp.
			String leftTempPath = buildTempPath(tempDir, leftFileName + "1");
			String rightFileName = getFileName(remoteFile2);
			String rightTempPath = buildTempPath(tempDir, rightFileName + "2");
			String folderPath = getParentPath(remoteFile1);
			// writable true and replaceWritable 2 make resolveCheckIn replace any writable temp
			// file without asking.
			result = fetchFileVersion(folderPath, leftFileName, version1, leftTempPath, true, 2, eol, fileTimeMode, cancelled, message);
			if (result != 0) {
				return result;
			}
			// A cancelled fetch returns its own result, which is 0.
			if (cancelled.getBoolValue()) {
				return result;
			}
			folderPath = getParentPath(remoteFile2);
			result = fetchFileVersion(folderPath, rightFileName, version2, rightTempPath, true, 2, eol, fileTimeMode, cancelled, message);
			if (result != 0) {
				return result;
			}
			if (cancelled.getBoolValue()) {
				return result;
			}
			boolean launched = true;
			COption options = new COption();
			options.load();
			// An empty or blank tool setting selects the bundled jar, and options that are off
			// become empty argument strings.
			if (options.getDiffMergeTool().trim().compareToIgnoreCase("") == 0)
			{
				// No external diff tool configured: use the bundled MergeHero
				String[] command = new String[] { 
						"java", 
						"-jar", 
						"MergeHero.jar", 
						"-diff", 
						leftTempPath, 
						rightTempPath, 
						"-LeftLabel", 
						"File : " + remoteFile1 + (version1 == 0 ? "" : new StringBuffer("Version : ").append(version1).toString()), 
						"-RightLabel", 
						"File : " + remoteFile2 + (version2 == 0 ? "" : new StringBuffer("Version : ").append(version2).toString()), 
						options.isIgnoreEOL() ? "-IgnoreEOL" : "", 
						options.isIgnoreCase() ? "-IgnoreCase" : "", 
						options.isShowIdenticalFiles() ? "-ShowIdenticalFiles" : "" };

				try
				{
					TransferSettings jarPath = new TransferSettings();
					// A missing jar is only reported; the launch is still attempted.
					if (!hasMergeHeroJar(jarPath))
					{
						showMessage("Diff tool " + jarPath.getStringValue() + " not found", false);
					}
					// inheritIO shares this process's console, and waitFor blocks until the tool
					// exits; the exit code is not read.
					Process displayProcess = new ProcessBuilder(command).inheritIO().start();
					displayProcess.waitFor();
					deleteFile(leftTempPath);
					deleteFile(rightTempPath);
				}
				catch (IOException e) {
					e.printStackTrace();
					launched = false;
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					launched = false;
				}

				return launched ? 0 : ERROR_DIFF_FAILED;
			}

			// A configured tool goes through runDiffTool, and "Version : n" is appended to a label
			// only for a nonzero version.
			result = 0;
			if (version1 == 0) {
				if (version2 == 0) {
					result = runDiffTool(leftTempPath, rightTempPath, remoteFile1, remoteFile2, false);
				} else {
					result = runDiffTool(leftTempPath, rightTempPath, remoteFile1, remoteFile2 + "Version : " + version2, false);
				}
			} else if (version2 == 0) {
				result = runDiffTool(leftTempPath, rightTempPath, remoteFile1 + "Version : " + version1, remoteFile2, false);
			} else { 
				if (version1 > version2) {
					result = runDiffTool(leftTempPath, rightTempPath, remoteFile1 + "Version : " + version1, remoteFile2 + "Version : " + version2, false);
				} else {
					if (version1 > version2) {
						result = 0; 
					} else {
						result = runDiffTool(leftTempPath, rightTempPath, remoteFile1 + "Version : " + version1, remoteFile2 + "Version : " + version2, false);
					}
				}
			}
			// The temp files are removed after the tool returns.
			deleteFile(leftTempPath);
			deleteFile(rightTempPath);
			message.setStringValue("Completed");
			showMessage("Completed", true);
			return result;
		}
		showMessage("Temp directory is not available", false);
		message.setStringValue("Temp directory is not available");
		return ErrorCodes.ESAW_TEMPDIRECTORYNOTAVAILABLE;
	}

    /**
     * Undoes the check-out of each file and then deals with its local copy according to mode. Mode
     * 2 deletes a copy flagged by undoCheckOutFiles, and the other modes download the server
     * version over it. Progress runs 0-5, then 5-20 for the query, 20-50 for the server undo and
     * 50-100 for the cache and downloads.
     */
    private int undoCheckOutPaths(StringList remotePaths, StringList localPaths, int mode, int changedFiles, boolean readOnly, int eol, TransferSettings cancelled, TransferSettings message) {
        assert remotePaths.size() == localPaths.size();
        int pathCount = remotePaths.size();
        if (pathCount == 0) {
            message.setStringValue("Completed");
            showMessage("Undoing check out files ... : Completed", true);
            return 0;
        }

        setProgressRange(0, 100);
        setProgressRange(0, 5);
        onProgress(5);
        setProgressRange(5, 20);
        VersionQueryItemList transferItemList = new VersionQueryItemList();
        // buildItemList queries version and digest for each path unless mode is 0, in which case
        // nothing is transferred.
        int retVal = buildItemList(remotePaths, localPaths, eol, mode, transferItemList, cancelled, message, 5, 20);
        if (retVal != 0) {
            return retVal;
        }
        onProgress(20);
        setProgressRange(20, 50);
        // undoCheckOutFiles fills undoList, modifiedList and checkOutEntries in step, one element
        // each per item to undo.
        BooleanOnlyList modifiedList = new BooleanOnlyList();
        UndoCheckOutList undoList = new UndoCheckOutList();
        FileEntryList checkOutEntries = new FileEntryList();
        retVal = undoCheckOutFiles(transferItemList, localPaths, mode, changedFiles, readOnly, undoList, modifiedList, checkOutEntries, message);
        if (retVal != 0) {
            return retVal;
        }
        // From here on, pathCount counts undoList and no longer the input paths.
        pathCount = undoList.size();
        TransferSettings committed;
        if (pathCount > 0) {
            committed = new TransferSettings();
            retVal = super.undoCheckOut(undoList, committed, cancelled, message);
            // The call fails on a cancel (cancelled), or on a non-zero result that committed does not
            // mark as acceptable. A non-zero result with committed set carries on.
            if (cancelled.getBoolValue() || retVal != 0 && !committed.getBoolValue()) {
                showMessage("Undoing check out files ... : " + message.getStringValue(), false);
                return retVal;
            }
            // Each result is reported, whether successful or not, before the cache is touched.
            int i = 0;
            while (i < pathCount) {
                UndoCheckOutItem undoItem = (UndoCheckOutItem) undoList.get(i);
                showMessage("Undoing check out " + undoItem.name + "...: " + undoItem.resultMessage, undoItem.resultCode == 0);
                i++;
            }
        }
        onProgress(50);
        setProgressRange(50, 100);
        TaskInfoList downloadTasks = new TaskInfoList();
        FileEntryList downloadEntries = new FileEntryList();
        if (pathCount > 0) {
            retVal = updateCacheFile(message);
            if (retVal != 0) {
                showMessage(message.getStringValue(), false);
                return retVal;
            }
            int i = 0;
            while (i < pathCount) {
                UndoCheckOutItem undoItem = (UndoCheckOutItem) undoList.get(i);
                // checkOutEntries and modifiedList are filled in step with undoList, so index i
                // refers to the same file in all three.
                FileEntry checkOutEntry = (FileEntry) checkOutEntries.get(i);
                String localPath = checkOutEntry.localPath;
                // The version recorded in the FileEntry is used both for the cache and for the
                // re-download.
                int version = checkOutEntry.flags;
                TaskInfo downloadTask = new TaskInfo();
                downloadTask.remotePath = undoItem.name;
                downloadTask.localPath = localPath;
                downloadTask.version = version;
                // Only resultCode-0 entries are stored and recorded. Failed entries were only reported
                // as messages.
                if (undoItem.resultCode == 0) {
                    // itemCount, modified and owner become the cached type, created time and
                    // owner. The version goes in as fileSize, so a version of 0 keeps the cached
                    // size.
                    updateCacheEntry(undoItem.name, undoItem.itemCount, undoItem.modified, undoItem.owner, checkOutEntry.flags);
                    boolean modified = ((Boolean) modifiedList.get(i)).booleanValue();
                    // Mode 2 with a flagged copy records the version as size, clears the flags
                    // when the folders match, and leaves the time unchanged, because the copy is
                    // about to be deleted.
                    if (modified && mode == 2) {
                        storeFileEntry(undoItem.name, localPath, checkOutEntry.flags, 0, false, false, Calendar.getInstance(), false, Calendar.getInstance());
                    }
                    // Mode 1 with an unflagged copy records the version as both size and flags,
                    // with the file's current time.
                    if (!modified && mode == 1) {
                        storeFileEntry(undoItem.name, localPath, checkOutEntry.flags, checkOutEntry.version, false, true, getFileTime(localPath), false, Calendar.getInstance());
                    }
                    // A flagged copy is deleted in mode 2. In other modes it is downloaded again,
                    // but only when its parent folder still exists.
                    if (modified) {
                        if (mode == 2) {
                            deleteFile(localPath);
                        } else if (fileExists(getLocalParentPath(localPath))) {
                            downloadTasks.add(downloadTask);
                            downloadEntries.add(checkOutEntry);
                        }
                    }
                }
                i++;
            }
            retVal = commitCache(message);
            if (retVal != 0) {
                showMessage(message.getStringValue(), false);
                return retVal;
            }
        }
        // pathCount now counts the queued downloads.
        pathCount = downloadTasks.size();
        if (pathCount > 0) {
            // 0 is passed in the argument position that other callers use for fileTimeMode.
            retVal = super.downloadFiles(downloadTasks, eol, 0, cancelled, message);
            if (retVal != 0 || cancelled.getBoolValue()) {
                showMessage("Getting files ... : " + message.getStringValue(), false);
                return retVal;
            }
            retVal = updateCacheFile(message);
            if (retVal != 0) {
                showMessage(message.getStringValue(), false);
                return retVal;
            }
            int i = 0;
            while (i < pathCount) {
                TaskInfo downloadTask = (TaskInfo) downloadTasks.get(i);
                // Only items whose resultCode is 0 after the download are made read-only and
                // recorded. Any other item is left as it was.
                if (downloadTask.resultCode == 0) {
                    // Downloaded copies get the caller's readOnly setting and are recorded at the
                    // downloaded version.
                    setFileReadOnly(downloadTask.localPath, readOnly);
                    storeFileEntry(downloadTask.remotePath, downloadTask.localPath, downloadTask.version, downloadTask.version, true, true, getFileTime(downloadTask.localPath), true, downloadTask.checkedIn);
                }
                i++;
            }
            retVal = commitCache(message);
            if (retVal != 0) {
                showMessage(message.getStringValue(), false);
                return retVal;
            }
        }
        onProgress(100);
        setProgressRange(0, 100);
        return 0;
    }

    /**
     * Decides what happens to a writable local file that differs from the server before a get
     * would overwrite it. A file the user has checked out uses checkedOutChoice and may be merged;
     * any other writable copy uses writableChoice. Returns ESAW_CANCELED to stop the caller's
     * whole operation, otherwise 0, with skipDownload set when the caller must not download over
     * the file.
     */
    private int resolveCheckIn(String localPath, String remotePath, boolean isCheckedOut, CheckOutStateList statusList, int replaceWritable, int eol, int fileTimeMode, TransferSettings checkedOutChoice, TransferSettings keepCheckedOutChoice, TransferSettings writableChoice, TransferSettings keepWritableChoice, TransferSettings skipDownload, TransferSettings cancelled, TransferSettings message, FileRecordList fileRecords) {
        if (isCheckedOut) {
            // A value of 1 means no answer yet: onFileChanged asks the user and stores the choice.
            // After that, 0 cancels, 2 replaces the file, 3 leaves it and 4 merges.
            if (checkedOutChoice.getIntValue() == 1) {
                onFileChanged(checkedOutChoice, keepCheckedOutChoice, true, localPath + " is checked out, replace?");
            }

            // 0 stops the caller's whole operation.
            if (checkedOutChoice.getIntValue() == 0) {
                return ErrorCodes.ESAW_CANCELED;
            }

            if (checkedOutChoice.getIntValue() == 3) {
                // Unless keepCheckedOutChoice is set, the stored choice goes back to replaceWritable, so it
                // applies to this file only.
                if (!keepCheckedOutChoice.getBoolValue()) {
                    checkedOutChoice.setIntValue(replaceWritable);
                }
                skipDownload.setBoolValue(true);
                return 0;
            }

            // 2 returns with skipDownload clear, so the caller downloads over the local file.
            if (checkedOutChoice.getIntValue() == 2) {
                if (!keepCheckedOutChoice.getBoolValue()) {
                    checkedOutChoice.setIntValue(replaceWritable);
                }
                return 0;
            }

            // 4 merges: the file's check-out state is looked up in statusList by path, ignoring
            // case.
            if (checkedOutChoice.getIntValue() == 4) {
                boolean found = false;
                CheckOutState itemStatus = new CheckOutState();
                int i = 0;
                while (i < statusList.size()) {
                    itemStatus = (CheckOutState) statusList.get(i);
                    if (itemStatus.path.compareToIgnoreCase(remotePath) == 0) {
                        found = true;
                        break;
                    }
                    i++;
                }

                // If no entry matches, itemStatus holds the last entry checked, or an empty
                // one when the list is empty. Only the assert guards this.
                assert found;

                // Merge only when the server holds a newer version than the one checked out
                if (itemStatus.latestVersion > itemStatus.checkedOutVersion) {
                    // Math.random keeps the temp names apart between calls, and buildTempPath adds
                    // a timestamp as well.
                    String latestTempPath = "CheckinMergeFile1" + Math.random();
                    String baseTempPath = "CheckinMergeFile2" + Math.random();
                    latestTempPath = buildTempPath(getTempDirectory(), latestTempPath);
                    baseTempPath = buildTempPath(getTempDirectory(), baseTempPath);
                    TaskInfoList downloadTasks = new TaskInfoList();
                    TaskInfo downloadTask = new TaskInfo();
                    downloadTask.remotePath = itemStatus.path;
                    downloadTask.localPath = latestTempPath;
                    downloadTask.version = itemStatus.latestVersion;
                    downloadTasks.add(downloadTask);
                    downloadTask = new TaskInfo();
                    downloadTask.remotePath = itemStatus.path;
                    downloadTask.localPath = baseTempPath;
                    downloadTask.version = itemStatus.checkedOutVersion;
                    downloadTasks.add(downloadTask);
                    // Index 0 holds the latest server version and index 1 the checked-out base.
                    int result = super.downloadFiles(downloadTasks, eol, fileTimeMode, cancelled, message);
                    if (result == 0 && !cancelled.getBoolValue()) {
                        // The merge tool gets the base first, then the newer server copy, and
                        // writes its result over localPath itself.
                        result = runMergeTool(baseTempPath, latestTempPath, localPath, localPath, message,
                                "File : " + remotePath + "Version : " + itemStatus.latestVersion,
                                "File : " + localPath);
                        deleteFile(latestTempPath);
                        deleteFile(baseTempPath);

                        if (result == 0) {
                            downloadTask = (TaskInfo) downloadTasks.get(0);
                            // The record takes the latest version as both size and flags, plus
                            // that version's server times; create false means only an entry
                            // already cached is updated.
                            addFileRecord(downloadTask.remotePath, localPath, downloadTask.version, downloadTask.version, false, true, downloadTask.modified, true, downloadTask.checkedIn, fileRecords);
                        } else {
                            // A failed merge is reported, and the call still returns 0 with
                            // skipDownload set, so the local file is kept unmerged.
                            showMessage("Getting " + itemStatus.path + " ... : " + message.getStringValue(), false);
                        }

                        if (!keepCheckedOutChoice.getBoolValue()) {
                            checkedOutChoice.setIntValue(replaceWritable);
                        }
                        skipDownload.setBoolValue(true);
                        return 0;
                    }

                    // A failed download only shows a message. The call still returns 0 with
                    // skipDownload set, so the check-in goes ahead without a merge.
                    showMessage("Getting " + itemStatus.path + " ... : " + message.getStringValue(), false);
                    if (!keepCheckedOutChoice.getBoolValue()) {
                        checkedOutChoice.setIntValue(replaceWritable);
                    }
                    skipDownload.setBoolValue(true);
                    return 0;
                }

                // With no newer version on the server there is nothing to merge, and the local
                // file is kept as it is.
                if (!keepCheckedOutChoice.getBoolValue()) {
                    checkedOutChoice.setIntValue(replaceWritable);
                }
                skipDownload.setBoolValue(true);
                return 0;
            }
            assert false;
            return ErrorCodes.ESAW_CANCELED;
        }

        // This uses the same codes as the merge branch, with keepWritableChoice as the keep-the-choice
        // flag. Codes 3 and 4 both leave the file here, since there is nothing to merge.
        if (writableChoice.getIntValue() == 1) {
            onFileChanged(writableChoice, keepWritableChoice, false,
                    "Your working folder contains a writable copy of " + localPath + ".");
        }

        // 0 stops the caller's whole operation.
        if (writableChoice.getIntValue() == 0) {
            return ErrorCodes.ESAW_CANCELED;
        }

        if (writableChoice.getIntValue() != 3 && writableChoice.getIntValue() != 4) {
            if (writableChoice.getIntValue() != 2) {
                assert false;
                return ErrorCodes.ESAW_CANCELED;
            }
            // 2 lets the caller download over the writable copy.
            if (!keepWritableChoice.getBoolValue()) {
                writableChoice.setIntValue(replaceWritable);
            }
            return 0;
        }
        if (!keepWritableChoice.getBoolValue()) {
            writableChoice.setIntValue(replaceWritable);
        }
        skipDownload.setBoolValue(true);
        return 0;
    }

    /**
     * Brings the cached tree under path in line with the server listing in items, starting at node
     * folderIndex. Mode 0 refreshes folders at every level. Mode 1 refreshes folders at path and
     * at its direct children. Mode 2 refreshes only the files of path. Mode 3 refreshes folders
     * and files at every level. Mode 4 refreshes folders as mode 1 does, plus the files of path
     * only.
     */
    private void refreshFolderCache(String path, int folderIndex, FileCheckInfoList items, int mode, boolean isSubFolder) {
        if (mode == 0 || mode == 1 || mode == 3 || mode == 4) {
            IntList subFolderIndexes = new IntList();
            // appendFolderChain gathers the item indexes of the sub-folders listed under this
            // node.
            appendFolderChain(folderIndex, subFolderIndexes, items);
            RemoteItemList cachedFolders = new RemoteItemList();
            cache.listDirectories(path, cachedFolders);
            // Drop cached sub-folders that are no longer listed
            int i = 0;
            while (i < cachedFolders.size()) {
                String name = ((RemoteItem) cachedFolders.get(i)).name;
                boolean missing = true;
                int j = 0;
                while (j < subFolderIndexes.size()) {
                    // Names are matched ignoring case, so "Src" in the cache and "src" in the
                    // listing count as the same folder.
                    if (name.compareToIgnoreCase(((FileCheckInfo) items.get(((Integer) subFolderIndexes.get(j)).intValue())).name) == 0) {
                        missing = false;
                        break;
                    }
                    j++;
                }
                if (missing) {
                    // removePath drops a cached folder that the listing no longer contains.
                    cache.removePath(path, name);
                }
                i++;
            }
            i = 0;
            while (i < subFolderIndexes.size()) {
                FileCheckInfo item = (FileCheckInfo) items.get(((Integer) subFolderIndexes.get(i)).intValue());
                String subPath = path + (path.endsWith("/") ? "" : "/") + item.name;
                // cacheFile adds a directory entry for subPath when the cache lacks one.
                cacheFile(subPath);
                // In modes 1 and 4 the top call recurses with isSubFolder true, and those calls do
                // not recurse again.
                if (!(isSubFolder && (mode == 1 || mode == 4))) {
                    refreshFolderCache(subPath, ((Integer) subFolderIndexes.get(i)).intValue(), items, mode, true);
                }
                i++;
            }
        }

        if (mode != 2 && mode != 3 && (mode != 4 || isSubFolder)) {
            return;
        }
        IntList fileIndexes = new IntList();
        // appendFileChain gathers the item indexes of the files listed under this node.
        appendFileChain(folderIndex, fileIndexes, items);
        FileInfoList cachedFiles = new FileInfoList();
        cache.listFiles(path, cachedFiles);
        // Drop cached files that are no longer listed
        int i = 0;
        while (i < cachedFiles.size()) {
            String name = ((FileInfo) cachedFiles.get(i)).name;
            boolean missing = true;
            int j = 0;
            while (j < fileIndexes.size()) {
                int itemIndex = ((Integer) fileIndexes.get(j)).intValue();
                if (name.compareToIgnoreCase(((FileCheckInfo) items.get(itemIndex)).name) == 0) {
                    missing = false;
                    break;
                }
                j++;
            }
            if (missing) {
                // removeFile drops a cached file that the listing no longer contains.
                cache.removeFile(path, name);
            }
            i++;
        }
        i = 0;
        while (i < fileIndexes.size()) {
            FileCheckInfo item = (FileCheckInfo) items.get(((Integer) fileIndexes.get(i)).intValue());
            String filePath = path + (path.endsWith("/") ? "" : "/") + item.name;
            i++;
            // writeFileRecord copies the listing's status, modified time, description and
            // attributes into the cache entry through updateCacheEntry.
            writeFileRecord(filePath, item);
        }
    }

    /**
     * itemList and localPaths must be index-aligned and the same size. For each item with
     * resultCode 0, one element each is appended to undoList, writableFlags and checkOutEntries, so
     * those three lists stay aligned too. Returns 30016 when the user cancels, else 0.
     */
    private int undoCheckOutFiles(VersionQueryItemList itemList, StringList localPaths, int mode, int changedFiles, boolean readOnly, UndoCheckOutList undoList, BooleanOnlyList writableFlags, FileEntryList checkOutEntries, TransferSettings message) {
        int size = itemList.size();
        assert size == localPaths.size();
        int numSuccessful = 0;
        int numFailures = 0;
        // changedChoice starts at the caller's changedFiles and may be replaced by the user's
        // answer; keepChoice says whether that answer stands for later files.
        TransferSettings changedChoice = new TransferSettings();
        changedChoice.setIntValue(changedFiles);
        TransferSettings keepChoice = new TransferSettings();
        for (int i = 0; i < size; i++) {
            UndoCheckOutItem item = new UndoCheckOutItem();
            VersionQueryItem file = (VersionQueryItem) itemList.get(i);
            String localFile = (String) localPaths.get(i);
            item.name = file.path;
            boolean isLocalWritable = false;
            int version = file.version;
            // A nonzero resultCode means the item failed; it is only reported and adds nothing to the
            // output lists.
            if (file.resultCode == 0) {
                // Mode 0 takes no digest, and the flag stays false.
                if (mode == 0) {
                    isLocalWritable = false;
                } else if (fileExists(localFile)) {
                    // getFileDigest returns 0 when the first 16 bytes of the local file's digest
                    // match the server md5.
                    boolean checksumSame = getFileDigest(localFile, file.md5) == 0;
                    if (!checksumSame) {
                        // changedChoice: 0 cancels, 1 asks, 2 goes on with the file, 3 skips it
                        if (changedChoice.getIntValue() == 1) {
                            onFileError(changedChoice, keepChoice, new StringBuffer(String.valueOf(localFile)).append(" has changed.\r\nUndo check out and lose changes?").toString());
                        }
                        // 0 stops the whole undo before any server call.
                        if (changedChoice.getIntValue() == 0) {
                            message.setStringValue("Canceled");
                            return ErrorCodes.ESAW_CANCELED;
                        } else if (changedChoice.getIntValue() == 3) {
                            // The chosen answer is kept for the next files only when the keepChoice
                            // flag is set; otherwise the user is asked again.
                            if (!keepChoice.getBoolValue()) {
                                changedChoice.setIntValue(changedFiles);
                            }
                            continue;
                        } else if (changedChoice.getIntValue() == 2) {
                            // 2 undoes the check-out and flags the changed copy, so the caller
                            // deletes it in mode 2 and downloads it again otherwise.
                            isLocalWritable = true;
                            if (!keepChoice.getBoolValue()) {
                                changedChoice.setIntValue(changedFiles);
                            }
                        } else {
                            message.setStringValue("Canceled");
                            assert false;
                            return ErrorCodes.ESAW_CANCELED;
                        }
                    } else {
                        // An unchanged copy in mode 1 only gets the caller's read-only setting. In
                        // mode 2 it is flagged, so the caller deletes it.
                        if (mode == 1) {
                            setFileReadOnly(localFile, readOnly);
                        }
                        isLocalWritable = mode == 2;
                    }
                } else {
                    // With no local copy, mode 1 flags the item so the caller downloads it again.
                    isLocalWritable = mode == 1;
                }
                // The three output lists are appended together here and nowhere else.
                undoList.add(item);
                writableFlags.add(new Boolean(isLocalWritable));
                FileEntry currentFile = new FileEntry();
                currentFile.version = version;
                currentFile.flags = version;
                currentFile.localPath = localFile;
                currentFile.name = file.path;
                checkOutEntries.add(currentFile);
            } else {
                StringBuffer sbTmpMessage = new StringBuffer("Undoing check out ").append(file.path).append("...");
                showMessage(new StringBuffer(String.valueOf(sbTmpMessage.toString())).append(": ").append(file.resultText).toString(), file.resultCode == 0);
            }
        }
        message.setStringValue("Completed");
        return 0;
    }

    /**
     * Removes the given repository paths from the server and, if askDeleteLocal is true, offers to delete
     * each matching local file. localFilePaths and files are filled in the same branch, so they
     * stay index-aligned.
     */
    public int deleteFiles(StringList remotePaths, boolean destroy, boolean askDeleteLocal, TransferSettings message) {
        disconnect();
        // localFilePaths and files grow together. Paths not in the cache, or with an over-long
        // local folder, go into neither.
        StringList localFilePaths = new StringList();
        NamedItemList files = new NamedItemList();
        TransferSettings cancelled = new TransferSettings();
        int i = 0;
        while (true) {
            if (i >= remotePaths.size()) {
                break;
            }
            String remotePath = (String) remotePaths.get(i);
            if (this.cache.hasFileByPath(remotePath)) {
                String parentPath = getParentPath(remotePath);
                // resolvePath gives the local folder mapped to the file's repository parent.
                String parentFolder = this.cache.resolvePath(parentPath);
                int localLength = parentFolder.length();
                // 260 is the Windows path length limit
                if (localLength < MAX_PATH_LENGTH) {
                    String localFolder = new StringBuffer(parentFolder).append(parentFolder.endsWith(File.separator) ? "" : File.separator).toString();
                    // lastIndexOf(47) finds the last '/' (character code 47), so "$/a/x.c" gives
                    // "x.c", which is joined to the mapped folder.
                    String fileName = remotePath.substring(remotePath.lastIndexOf(47) + 1);
                    localFilePaths.add(new StringBuffer(String.valueOf(localFolder)).append(fileName).toString());
                    NamedItem file = new NamedItem();
                    file.path = remotePath;
                    files.add(file);
                } else {
                    // Such a file is reported and not sent to the server.
                    showMessage(new StringBuffer("Deleting ").append(remotePath).append("...").toString(), true);
                    showMessage(new StringBuffer("The length of the local file name \"").append(parentFolder).append("\" is too long").toString(), false);
                }
            } else {
                assert false;
                showMessage(new StringBuffer("Deleting ").append(remotePath).append("...").toString(), true);
                showMessage(new StringBuffer(String.valueOf(remotePath)).append(" not found").toString(), false);
            }
            i++;
        }
        // Called even when files is empty, in which case the cache is left alone.
        int result = super.removeFiles(files, destroy, cancelled, message);
        // The cache is updated only when the server call succeeded and the cancelled flag is clear.
        // An empty list returns 0 without touching the cache.
        if (result == 0 && !cancelled.getBoolValue()) {
            if (files.size() > 0) {
                int errorCode = updateCacheFile(message);
                if (errorCode != 0) {
                    showMessage(message.getStringValue(), false);
                    return errorCode;
                }
                int index = 0;
                while (true) {
                    if (index >= files.size()) {
                        break;
                    }
                    NamedItem deletedItem = (NamedItem) files.get(index);
                    showMessage(new StringBuffer("Deleting ").append(deletedItem.path).append(" file...").toString(), true);
                    showMessage(deletedItem.resultMessage, deletedItem.resultCode == 0);
                    // Result code 0 marks a successful delete; only those files leave the cache and
                    // are offered for local deletion.
                    if (deletedItem.resultCode == 0) {
                        if (askDeleteLocal) {
                            String localFilePath = (String) localFilePaths.get(index);
                            File localCopy = new File(localFilePath);
                            if (localCopy.exists()) {
                                // Option type 0 is JOptionPane.YES_NO_OPTION and a return of 0 is
                                // YES_OPTION, so the local file is deleted only after a yes.
                                if (JOptionPane.showConfirmDialog(null, new StringBuffer("Delete local file ").append(localFilePath).append("?").toString(), "Example SCM Client for VSS", 0) == 0) {
                                    localCopy.delete();
                                }
                            }
                        }
                        // The cache entry is removed only after a successful server delete.
                        if (this.cache.hasFileByPath(deletedItem.path)) {
                            this.cache.removeFileByPath(deletedItem.path);
                        }
                    }
                    index++;
                }
                // commitCache releases the lock taken by updateCacheFile whether or not the write
                // succeeds.
                int commitCode = commitCache(message);
                if (commitCode == 0) {
                    return 0;
                }
                showMessage(message.getStringValue(), false);
                return commitCode;
            }
            return 0;
        }
        showMessage(new StringBuffer("Deleting files...: ").append(message.getStringValue()).toString(), false);
        return result;
    }

    /**
     * Returns the argument array for the merge tool, or null with a "not found" message in message.
     * An empty command means MergeHero.jar, resolved against the working directory.
     */
    private String[] buildMergeCommand(String mergeCommand, String mergeArguments, String baseFile, String theirsFile, String yoursFile, String resultFile, String baseTitle, String theirsTitle, String ignoreEOL, String ignoreCase, String showIdentical, TransferSettings message) {
        TransferSettings jarPath;
        // An empty command uses the jar in the working directory, and hasMergeHeroJar writes that
        // location into jarPath for the message.
        if (mergeCommand.compareToIgnoreCase("") == 0) {
            jarPath = new TransferSettings();
            try {
                if (!hasMergeHeroJar(jarPath)) {
                    message.setStringValue(new StringBuffer("Merge tool ").append(jarPath.getStringValue()).append(" not found").toString());
                    return null;
                }
            } catch (IOException e) {
                // If the working directory cannot be resolved, the exception is printed and the
                // bundled command is still returned.
                e.printStackTrace();
            }
            // Argument order: base, theirs, yours and result files, then the two labels and the
            // three option flags, any of which may be an empty string.
            return new String[]{"java", "-jar", "MergeHero.jar", "-Merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", baseTitle, "-RightLabel", theirsTitle, ignoreEOL, ignoreCase, showIdentical};
        } else if (mergeCommand.endsWith("MergeHero.jar")) {
            jarPath = new TransferSettings();
            // A configured path ending in the jar name is run with "java -jar" once that file is
            // found to exist.
            if (checkExists(mergeCommand, jarPath)) {
                return new String[]{"java", "-jar", mergeCommand, "-Merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", baseTitle, "-RightLabel", theirsTitle, ignoreEOL, ignoreCase, showIdentical};
            }
            message.setStringValue(new StringBuffer("Merge tool ").append(jarPath.getStringValue()).append(" not found").toString());
            return null;
        } else if (mergeCommand.endsWith("MergeHero.exe")) {
            TransferSettings toolPath = new TransferSettings();
            if (!checkExists(mergeCommand, toolPath)) {
                message.setStringValue(new StringBuffer("Merge tool ").append(toolPath.getStringValue()).append(" not found").toString());
                return null;
            }
            // A configured path ending in the executable name is run directly with the same
            // arguments.
            return new String[]{mergeCommand, "-Merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", baseTitle, "-RightLabel", theirsTitle, ignoreEOL, ignoreCase, showIdentical};
        } else {
            TransferSettings toolPath = new TransferSettings();
            if (!checkExists(mergeCommand, toolPath)) {
                message.setStringValue(new StringBuffer("Merge tool ").append(toolPath.getStringValue()).append(" not found").toString());
                return null;
            }
            // Any other tool builds its argument list from mergeArguments split at single spaces,
            // with the tool path, file paths and labels substituted into the matching tokens.
            String[] commandArguments = mergeArguments.split(" ");
            String[] commandList = new String[commandArguments.length];
            for (int i = 0; i < commandArguments.length; i++) {
                commandList[i] = commandArguments[i];
                // Each token gets at most one placeholder replaced, the first match in this order,
                // and only its first occurrence. The ignoreEOL, ignoreCase and showIdentical options are
                // not substituted here.
                if (commandList[i].indexOf("%DIFFMERGE_TOOL%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%DIFFMERGE_TOOL%", mergeCommand);
                } else if (commandList[i].indexOf("%BASE_FILE%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%BASE_FILE%", baseFile);
                } else if (commandList[i].indexOf("%THEIRS_FILE%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%THEIRS_FILE%", theirsFile);
                } else if (commandList[i].indexOf("%YOURS_FILE%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%YOURS_FILE%", yoursFile);
                } else if (commandList[i].indexOf("%RESULT_FILE%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%RESULT_FILE%", resultFile);
                } else if (commandList[i].indexOf("%FIRST_LABEL%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%FIRST_LABEL%", baseTitle);
                } else if (commandList[i].indexOf("%SECOND_LABEL%") != -1) {
                    commandList[i] = StringUtils.replaceOnce(commandList[i], "%SECOND_LABEL%", theirsTitle);
                }
            }
            return commandList;
        }
    }

    /**
     * Recursively appends repository paths ('/'-joined) to remotePaths and local paths
     * (File.separator-joined) to localPaths at the same index. For example, rootPath "$/a" or
     * "$/a/" with name "x.c" both give "$/a/x.c". Returns 30002 if rootPath is not in the cache.
     */
    private int collectFiles(String rootPath, String localFolder, boolean recursive, boolean useWorkingFolders, int operation, boolean createFolder, StringList remotePaths, StringList localPaths, DirectoryCache cache) {
        if (!cache.exists(rootPath)) {
            assert false;
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        // When createFolder is set, the local folder is created before any file is listed.
        if (createFolder) {
            // ensureDirectory creates the folder and any missing parents.
            int err = ensureDirectory(localFolder);
            if (err != 0) {
                showMessage(new StringBuffer(String.valueOf(describeOperation(operation))).append(" ").append(rootPath).append("...: ").append("Error creating folder ").append(localFolder).toString(), false);
                return err;
            }
        }
        FileInfoList items = new FileInfoList();
        // The files of this folder are appended before any sub-project is visited, so the lists
        // are in depth-first order with each folder's files first.
        cache.listFiles(rootPath, items);
        for (int j = 0; j < items.size(); j++) {
            String name = ((FileInfo) items.get(j)).name;
            remotePaths.add(new StringBuffer(String.valueOf(rootPath)).append(rootPath.endsWith("/") ? "" : "/").append(name).toString());
            localPaths.add(new StringBuffer(String.valueOf(localFolder)).append(localFolder.endsWith(File.separator) ? "" : File.separator).append(name).toString());
        }
        if (recursive) {
            RemoteItemList projects = new RemoteItemList();
            cache.listDirectories(rootPath, projects);
            for (int i = 0; i < projects.size(); i++) {
                RemoteItem folder = (RemoteItem) projects.get(i);
                String workingRootPath = new StringBuffer(String.valueOf(rootPath)).append(rootPath.endsWith("/") ? "" : "/").append(folder.name).toString();
                // A sub-project whose isReadOnly flag is set is reported as cloaked, and its whole
                // subtree is skipped.
                if (folder.isReadOnly) {
                    String operationName = describeOperation(operation);
                    showMessage(new StringBuffer(String.valueOf(operationName)).append(" ").append(workingRootPath).append("...: ").append("The project is cloaked").toString(), false);
                } else {
                    // With useWorkingFolders the child folder sits under localFolder; otherwise the
                    // cache's own mapping for the subproject is used.
                    String workingFolder = useWorkingFolders ? new StringBuffer(String.valueOf(localFolder)).append(localFolder.endsWith(File.separator) ? "" : File.separator).append(folder.name).toString() : cache.resolvePath(workingRootPath);
                    // The first error in a sub-project stops the walk, and the entries already
                    // appended stay in the lists.
                    int errorCode = collectFiles(workingRootPath, workingFolder, recursive, useWorkingFolders, operation, createFolder, remotePaths, localPaths, cache);
                    if (errorCode != 0) {
                        return errorCode;
                    }
                }
            }
        }
        return 0;
    }

	/**
	 * Builds the argument vector passed to ProcessBuilder for a two-file diff, or returns null after
	 * reporting when the configured tool file is missing. An empty command selects the bundled
	 * MergeHero.jar, a path ending in MergeHero.jar is run through "java -jar", and one ending in
	 * MergeHero.exe is run directly.
	 */
	private String[] buildDiffCommand(String command, String argumentTemplate, String filePath1, String filePath2,
			String label1, String label2, String ignoreEOL, String ignoreCase, String showIdentical, String recursive,
			String toolMacro, String leftPathMacro, String rightPathMacro, String leftLabelMacro, String rightLabelMacro, boolean isDiffDir) {
		String[] result;
		if (command.compareToIgnoreCase("") == 0) {
			TransferSettings toolPath = new TransferSettings();
			try {
				if (!this.hasMergeHeroJar(toolPath)) {
					this.showMessage("Diff tool " + toolPath.getStringValue() + " not found", false);
					return null;
				}
			} catch (IOException e) {
				// If the working directory cannot be resolved, the exception is printed and the
				// bundled command is still returned.
				e.printStackTrace();
			}
			// A directory diff passes only the recursive flag in place of the three option flags.
			if (!isDiffDir) {
				result = (new String[] { "java", "-jar", "MergeHero.jar", "-diff", filePath1, filePath2, "-LeftLabel",
						label1, "-RightLabel", label2, ignoreEOL, ignoreCase, showIdentical });

			} else {
				result = (new String[] { "java", "-jar", "MergeHero.jar", "-diff", filePath1, filePath2, "-LeftLabel",
						label1, "-RightLabel", label2, recursive });
			}
			return result;
		}
		// A configured path to the jar is run with "java -jar" once that file is found to exist.
		if (command.endsWith("MergeHero.jar")) {
			TransferSettings toolPath = new TransferSettings();
			if (!this.checkExists(command, toolPath)) {
				this.showMessage("Diff tool " + toolPath.getStringValue() + " not found", false);
				return null;
			}
			if (!isDiffDir) {
				result = (new String[] { "java", "-jar", command, "-diff", filePath1, filePath2, "-LeftLabel", label1,
						"-RightLabel", label2, ignoreEOL, ignoreCase, showIdentical });
			} else {
				result = (new String[] { "java", "-jar", command, "-diff", filePath1, filePath2, "-LeftLabel", label1,
						"-RightLabel", label2, recursive });
			}
			return result;
		}
		// A configured path to the executable is run directly.
		if (command.endsWith("MergeHero.exe")) {
			TransferSettings toolPath = new TransferSettings();
			if (!this.checkExists(command, toolPath)) {
				this.showMessage("Diff tool " + toolPath.getStringValue() + " not found", false);
				return null;
			}

			if (!isDiffDir) {
				result = (new String[] { command, "-diff", filePath1, filePath2, "-LeftLabel", label1, "-RightLabel",
						label2, ignoreEOL, ignoreCase, showIdentical });
			} else {
				result = (new String[] { command, "-diff", filePath1, filePath2, "-LeftLabel", label1, "-RightLabel",
						label2, recursive });
			}
			return result;
		}

		// Any other tool is taken from argumentTemplate, split at each single space, so
		// no token can hold a space. Each token gets only the first of the five macros it
		// contains replaced, once. A token holding both leftPathMacro and rightPathMacro receives filePath1
		// only.
		String[] segments = argumentTemplate.split(" ");
		String[] resultArgs = new String[segments.length];
		for (int i = 0; i < segments.length; i++) {
			resultArgs[i] = segments[i];
			if (resultArgs[i].indexOf(toolMacro) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], toolMacro, command);
			else if (resultArgs[i].indexOf(leftPathMacro) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], leftPathMacro, filePath1);
			else if (resultArgs[i].indexOf(rightPathMacro) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], rightPathMacro, filePath2);
			else if (resultArgs[i].indexOf(leftLabelMacro) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], leftLabelMacro, label1);
			else if (resultArgs[i].indexOf(rightLabelMacro) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], rightLabelMacro, label2);
		}
		return resultArgs;
	}

	/**
	 * Fetches the given version into a temp file and diffs it against localPath. It returns 30015
	 * without a temp directory, the transfer code if nonzero, and 30008 if the bundled tool cannot
	 * be run.
	 */
	public int diffFileVersion(String filePath, int versionNumber, String localPath, int eol, int fileTimeMode,
			TransferSettings cancelled, TransferSettings message) {
		disconnect();
		String tempPath;
		String parentDirPath;
		String fileName;
		int result = 0;
		// The cancel flag is cleared first, so a flag seen set later came from the fetch.
		cancelled.setBoolValue(false);
		tempPath = super.getTempDirectory();
		if (tempPath == null || tempPath.compareToIgnoreCase("") == 0) {
			this.showMessage("Temp directory is not available", false);
			message.setStringValue("Temp directory is not available");
			return ErrorCodes.ESAW_TEMPDIRECTORYNOTAVAILABLE;
		}

		fileName = this.extractProjectName(filePath);
		// The temp name starts from the item name, and buildTempPath adds a prefix and a
		// timestamp.
		tempPath = this.buildTempPath(tempPath, fileName);
		parentDirPath = this.getParentPath(filePath);
		// writable true and replaceWritable 2 make resolveCheckIn overwrite any writable temp file
		// without asking.
		int res = this.fetchFileVersion(parentDirPath, fileName, versionNumber, tempPath, true, 2, eol, fileTimeMode,
				cancelled, message);
		if (res != 0) {
			return res;
		}
		if (cancelled.getBoolValue()) {
			return res;
		}
		/* start diff tool */
		COption options = new COption();
		options.load();
		if (options.getDiffMergeTool().trim().compareToIgnoreCase("") == 0) {
			options.load();
			String[] cmd = { "java", "-jar", "MergeHero.jar", "-diff", tempPath, localPath, "-LeftLabel",
					"File : " + filePath + (versionNumber == 0 ? "" : "Version : " + versionNumber),
					"-RightLabel", "File : " + localPath,
					options.isIgnoreEOL() ? "-IgnoreEOL" : "", options.isIgnoreCase() ? "-IgnoreCase" : "",
					options.isShowIdenticalFiles() ? "-ShowIdenticalFiles" : "" };
			try {

				TransferSettings jarPath = new TransferSettings();
				// A missing jar is only reported; the launch is still attempted.
				if (!this.hasMergeHeroJar(jarPath)) {
					this.showMessage("Diff tool " + jarPath.getStringValue() + " not found", false);
				}
				// Blocks until the tool exits. The exit code is not read, and the temp file is
				// removed afterwards.
				Process proc = new ProcessBuilder(cmd).inheritIO().start();
				proc.waitFor();
				result = 0;
				deleteFile(tempPath);

			} catch (IOException e) {
				e.printStackTrace();
				result = ERROR_DIFF_FAILED;
			} catch (InterruptedException e) {
				e.printStackTrace();
				result = ERROR_DIFF_FAILED;
			}
			return result;
		} else {
			// A configured tool goes through runDiffTool, with a nonzero version appended to the
			// left label.
			result = this.runDiffTool(tempPath, localPath, versionNumber == 0 ? filePath: filePath + "Version : " + versionNumber, localPath, false);
			this.deleteFile(tempPath);
		}
		message.setStringValue("Completed");
		this.showMessage("Completed", true);
		return result;

	}

	/**
	 * Creates the given projects on the server and adds each created one to the cache under its
	 * parent. Every path is validated first, so an invalid name stops the call before anything is
	 * sent. A nested path whose parent is not yet cached ends the loop with
	 * ESAW_FILEORPROJECTNOTFOUND, so callers list parents before children, as addDirectory does.
	 */
	protected int createProjects(StringList projectPaths, String comment, TransferSettings cancelled,
			TransferSettings message) {
		LabelInfoList projects = new LabelInfoList();
		int resultCode = 0;
		for (int i = 0; i < projectPaths.size(); i++) {
			String projectPath = (String) projectPaths.get(i);
			LabelInfo newProject = new LabelInfo();
			newProject.path = projectPath;
			// validateProjectName writes the reason into message.
			if (!this.validateProjectName(newProject.path, message)) {
				this.showMessage("Creating project " + newProject.path + "...", true);
				this.showMessage(message.getStringValue(), false);
				return ErrorCodes.ESAW_PROJECTNAMEINVALID;
			}
			projects.add(newProject);
		}
		// All projects go to the server in one call, and each LabelInfo gets its resultCode and
		// resultMessage back.
		resultCode = super.addProjects(projects, comment, cancelled, message);
		if (resultCode != 0) {
			this.showMessage(message.getStringValue(), false);
			return resultCode;
		}
		boolean proceed=true;
		resultCode = this.updateCacheFile(message);
		if (resultCode != 0) {
			this.showMessage(message.getStringValue(), false);
			return resultCode;
		}
		for (int i = 0; i < projects.size(); i++) {
			this.showMessage("Creating project " + projectPaths.get(i) + "...", true);
			LabelInfo projectInfo = (LabelInfo) projects.get(i);
			// 0 is reported as completed. 2 is reported as a success with its message and falls
			// through to default. 3 is reported as a failure and stops the loop. Other codes pass
			// without a message.
			switch (projectInfo.resultCode) {
			case 0:
				proceed = true;
				this.showMessage("Completed", true);
				break;
            case 3:
                proceed = false;
                this.showMessage(projectInfo.resultMessage, false);
                break;
            case 2:
                proceed = true;
                this.showMessage(projectInfo.resultMessage, true);
			default:
				break;
			}
			// A failure commits the projects added so far and releases the lock before returning.
			if (!proceed) {
				this.commitCache(message);
				return ErrorCodes.ESAW_CREATEPROJECTFAILED;
			}
			// Splits at the last '/': "$/a" gives parent "$" and name "a", and "$/a/b" gives "$/a"
			// and "b".
			int lastSlash = projectInfo.path.lastIndexOf('/');
			String parentPath = projectInfo.path.substring(0, lastSlash);
			// The root must be written "$/" for the cache lookup.
			if (parentPath.compareToIgnoreCase("$") == 0)
				parentPath = "$/";
			String projectLabel = projectInfo.path.substring(lastSlash+1, projectInfo.path.length());
			// A project already cached is left alone, and an uncached parent ends the call.
			if (cache.exists(parentPath)) {
				if (!cache.exists(projectInfo.path))
					cache.createDirectory(parentPath, projectLabel);
			} else {
				assert (false);
				this.commitCache(message);
				return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
			}
		}
		resultCode = this.commitCache(message);
		if (resultCode != 0) {
			this.showMessage(message.getStringValue(), false);
			return resultCode;
		}
		return resultCode;
	}

	/**
	 * Checks that name is a project path starting with "$/", with no empty segments and no
	 * reserved characters. For example "$/a/b" passes, "$/a:b" fails on the colon, "$/a." fails
	 * because a segment ending in '.' must be exactly "." or "..", and "$/" fails because its only
	 * segment is empty.
	 */
	private boolean validateProjectName(String name, TransferSettings message) {
		assert (message != null);
		name.trim();
		if (name.length() < 2 || !name.startsWith("$/")) {
			message.setStringValue("Invalid project name: " + name);
			return false;
		}
		if (name.indexOf("//") != -1) {
			message.setStringValue("Invalid project name: " + name);
			return false;
		}
		// The "$/" prefix is dropped and a '/' appended, so every segment, including the last, is
		// followed by a slash; "$/a/b" becomes "a/b/".
		String path = name.substring(2);
		path = path + "/";

		int startPosition = 0;
		// Each pass takes the text up to the next '/' as one segment and moves past that slash.
		while (path.indexOf("/", startPosition) != -1) {
			int slashIndex = path.indexOf("/", startPosition);
			String projectName = path.substring(startPosition, slashIndex);
			boolean isDot = true;
			// For a non-empty segment, isDot ends up equal to whether the segment ends with '.'.
			// For an empty segment the loop does not run and isDot stays true.
			for (int i = 0; i < projectName.length(); i++) {
				if (projectName.endsWith(".")) {
					continue;
				}
				isDot = false;
				break;
			}
			// containsAnyChar tests the segment against the reserved characters, including '$' and
			// '%'.
			if (!isDot) {
				if (this.containsAnyChar(projectName, new char[] { '\\', '/', ':', ';', '*', '?', '\"', '<', '>', '|',
						'%', '$' })) {
					message.setStringValue("Invalid character:$ %% \\ / : ; * ? \" < > |");
					return false;
				}
			} else {
				// A segment ending in '.', or an empty one, passes only when it is exactly "." or
				// "..".
				if ((projectName.compareToIgnoreCase(".") == 0) || (projectName.compareToIgnoreCase("..") == 0))
					;
				else {
					message.setStringValue("Invalid project name: " + projectName);
					return false;
				}
			}
			startPosition = slashIndex + 1;
		}
		return true;
	}

	/**
	 * Recovers the items and records the recovered paths in recoveredPaths. folderFlags is
	 * indexed with the same i as the items, so it must line up with itemPaths, where 0 marks a
	 * file.
	 */
	@SuppressWarnings("unchecked")
	public int recoverItems(StringList itemPaths, ByteList folderFlags, StringList recoveredPaths, TransferSettings cancelled,
			TransferSettings message) {
		disconnect();
		int resultCode = 0;
		int i = 0;
		RecoverItemList recoverItems = new RecoverItemList();

		// One RecoverItem per path, in input order, so index i also picks the matching folderFlags
		// entry.
		for (i = 0; i < itemPaths.size(); i++) {
			RecoverItem item = new RecoverItem();
			item.path = (String) itemPaths.get(i);
			recoverItems.add(item);
		}
		/* check the item status */
		resultCode = super.recoverDeletedItems(recoverItems, cancelled, message);
		// A true cancelled flag also stops the call, returning the zero code.
		if (resultCode != 0 || cancelled.getBoolValue()) {
			this.showMessage("Recover items ...: " + message.getStringValue(), false);
			return resultCode;
		}

		// With nothing to record, the cache is not locked.
		if (recoverItems.size() <= 0)
			return 0;

		/* update cache file */
		resultCode = this.updateCacheFile(message);
		if (resultCode != 0 ) {
			this.showMessage(message.getStringValue(), false);
			return resultCode;
		}

		for (i = 0; i < recoverItems.size(); i++) {
			RecoverItem item = (RecoverItem) recoverItems.get(i);
			this.showMessage("Recoving " + item.path + " item...: " + item.resultMessage, item.resultCode == 0);
			if (item.resultCode == 0) {
				// Only paths recovered successfully are appended to recoveredPaths.
				recoveredPaths.add(item.path);
				String parentDirPath = this.getParentPath(item.path);
				String fileName = this.extractProjectName(item.path);
				// A file entry is created if needed and given the recovery date; a folder only
				// needs its directory entry.
				if (((Byte) folderFlags.get(i)).byteValue()==0) {
					if (!cache.hasFileByPath(item.path)) {
						cache.createFile(parentDirPath, fileName);
					}
					FileInfo fileInfoEntry = cache.getFileEntry(parentDirPath, fileName);
					fileInfoEntry.created = item.date;
					cache.putFileEntry(parentDirPath, fileName, fileInfoEntry);
				} else {
					// createDirectory is called only when no folder entry exists yet.
					if (!cache.exists(item.path)) {
						cache.createDirectory(parentDirPath, fileName);
					}
				}
			}
		}

		resultCode = this.commitCache(message);
		if (resultCode != 0) {
			this.showMessage(message.getStringValue(), false);
			return resultCode;
		}

		return 0;
	}

    /**
     * Runs super.getFileVersions over itemList, which fills each item's version, digest and result
     * in place, reporting progress between iStart and iEnd. Lists longer than batchSize go in
     * batches whose results are copied back into the same positions. Returns the code from the
     * call that stopped it, which is 0 when only the cancel flag was set, or 0 after the last
     * call.
     */
    private int transferWithProgress(VersionQueryItemList itemList, int eol, TransferSettings cancelled, TransferSettings message, int iStart,
                                     int iEnd) {
        double dStep = 0.0D;
        int iErr = 0;
        int iIndex = 0;
        showMessage("Getting files common info...", true);
        if (itemList.size() > batchSize) {
            // Large lists are sent in batches, each advancing the progress range
            dStep = (double) (iEnd - iStart) / itemList.size();
            // Worked example: 1,203 items over 10-20 give a dStep of about 0.0083, so the batches
            // end at 14 and 18 and the remainder runs to 20.
            int iCurStart = iStart;
            VersionQueryItemList batch = new VersionQueryItemList();
            for (int i = 0; i < itemList.size(); i++) {
                // Every item must be a VersionQueryItem, or this cast throws.
                batch.add((VersionQueryItem) itemList.get(i));
                if (batch.size() == batchSize) {
                    int iCurEnd = (int) (iCurStart + dStep * batchSize);
                    setProgressRange(iCurStart, iCurEnd);
                    iErr = super.getFileVersions(batch, eol, cancelled, message);
                    iCurStart = iCurEnd;
                    // Each batch ends by reporting the end of its slice.
                    onProgress(iCurEnd);
                    // On error, or when cancelled is flagged, progress is forced to 100 and later
                    // batches are not sent. Slots from earlier batches already hold their results.
                    if (iErr != 0 || cancelled.getBoolValue()) {
                        onProgress(100);
                        return iErr;
                    }
                    for (int j = 0; j < batch.size(); j++) {
                        // Batch k was filled from position k*batchSize onward, so its results go
                        // back into the same slots of itemList.
                        itemList.set(iIndex * batchSize + j, batch.get(j));
                    }
                    iIndex++;
                    batch.clear();
                }
            }
            // The remainder batch, with fewer than batchSize items, closes the slice at iEnd.
            if (batch.size() > 0) {
                setProgressRange(iCurStart, iEnd);
                iErr = super.getFileVersions(batch, eol, cancelled, message);
                onProgress(iEnd);
                if (iErr != 0 || cancelled.getBoolValue()) {
                    onProgress(100);
                    return iErr;
                }
                for (int j = 0; j < batch.size(); j++) {
                    itemList.set(iIndex * batchSize + j, batch.get(j));
                }
            }
        } else {
            setProgressRange(iStart, iEnd);
            iErr = super.getFileVersions(itemList, eol, cancelled, message);
            onProgress(iEnd);
            if (iErr != 0 || cancelled.getBoolValue()) {
                onProgress(100);
                return iErr;
            }
        }
        // The message left by the last server call is shown as a success.
        showMessage(message.getStringValue(), true);
        return iErr;
    }

    /**
     * Removes one project on the server and, when that succeeds, removes its subtree from the
     * cache.
     */
    public int deleteProject(String strProject, boolean recursive, TransferSettings message) {
        disconnect();
        // An empty path returns 0 as completed without a server call.
        if (strProject.length() == 0) {
            assert false;
            message.setStringValue("Completed");
            showMessage(message.getStringValue(), true);
            return 0;
        }
        // An unknown project is reported and returns 30002 before any flags are set.
        if (!this.cache.exists(strProject)) {
            assert false;
            message.setStringValue(strProject + " project not found");
            showMessage("Deleting " + strProject + " project...", true);
            showMessage(strProject + " project not found", false);
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        NamedItemList removeList = new NamedItemList();
        NamedItem nitem = new NamedItem();
        nitem.path = strProject;
        removeList.add(nitem);
        TransferSettings cancelled = new TransferSettings();
        // recursive is passed in the argument position that deleteFiles uses for destroy.
        int iErr = super.removeFiles(removeList, recursive, cancelled, message);
        if (iErr != 0 || cancelled.getBoolValue()) {
            showMessage(message.getStringValue(), false);
            return iErr;
        }
        // removeList is handed to removeFiles, and its contents afterwards decide what is removed.
        // Only entries with resultCode 0 leave the cache.
        if (removeList.size() > 0) {
            iErr = updateCacheFile(message);
            if (iErr != 0) {
                showMessage(message.getStringValue(), false);
                return iErr;
            }
            for (int i = 0; i < removeList.size(); i++) {
                nitem = (NamedItem) removeList.get(i);
                showMessage("Deleting " + nitem.path + " project...", true);
                showMessage(nitem.resultMessage, nitem.resultCode == 0);
                // The cached subtree is removed only for a successful result whose path is still
                // in the cache.
                if (nitem.resultCode == 0 && this.cache.exists(nitem.path)) {
                    this.cache.removeDirectoryPath(nitem.path);
                }
            }
            iErr = commitCache(message);
            if (iErr != 0) {
                showMessage(message.getStringValue(), false);
                return iErr;
            }
        }
        return 0;
    }

    /**
     * Labels each project in turn and stops at the first failure. It then records each labelled
     * project's label time and current version in its cache entry.
     */
    public int labelItems(StringList strProjects, String label, String comment, TransferSettings cancelled, TransferSettings message) {
        int iError = 0;
        disconnect();
        VersionQueryItemList versionList = new VersionQueryItemList();
        CalendarList labelTimes = new CalendarList();
        for (int i = 0; i < strProjects.size(); i++) {
            String strName = (String) strProjects.get(i);
            showMessage("Labeling " + strName + "...", true);
            // The time is taken before the label call and later stored as the entry's created
            // time.
            Calendar labelTime = Calendar.getInstance();
            iError = super.applyLabel(strName, label, comment, labelTime, cancelled, message);
            // Only successful labels add to versionList and labelTimes, which keeps the two lists
            // paired.
            if (iError == 0) {
                VersionQueryItem versionItem = new VersionQueryItem();
                versionItem.path = strName;
                versionItem.version = 0;
                versionList.add(versionItem);
                labelTimes.add(labelTime);
            }
            showMessage(message.getStringValue(), iError == 0);
            // The first failure, or a set cancelled flag, stops labeling, and nothing is written to
            // the cache.
            if (iError != 0 || cancelled.getBoolValue()) {
                return iError;
            }
        }
        if (versionList.size() > 0) {
            // One version query for every labelled path, with 0 in the eol position.
            iError = super.getFileVersions(versionList, 0, cancelled, message);
            if (iError != 0 || cancelled.getBoolValue()) {
                showMessage("Getting items' remote version..." + message.getStringValue(), false);
                return iError;
            }
            int iCacheError = updateCacheFile(message);
            if (iCacheError != 0) {
                showMessage(message.getStringValue(), false);
                return iCacheError;
            }
            // versionList and labelTimes only ever grow together, on success, so index i refers to the
            // same project in both.
            for (int i = 0; i < versionList.size(); i++) {
                VersionQueryItem versionItem = (VersionQueryItem) versionList.get(i);
                // getFileEntryByPath is used for each labelled path, so the label targets are read
                // as file entries.
                FileInfo fiEntry = this.cache.getFileEntryByPath(versionItem.path);
                fiEntry.created = (Calendar) labelTimes.get(i);
                fiEntry.size = versionItem.version;
                this.cache.putFileEntryByPath(versionItem.path, fiEntry);
            }
            iCacheError = commitCache(message);
            if (iCacheError != 0) {
                showMessage(message.getStringValue(), false);
                return iCacheError;
            }
        }
        return iError;
    }

    /**
     * Walks a local folder and appends each regular file to slLocalFiles, with its server path at
     * the same index in slRemoteFiles. With recursive, each sub-folder's server path goes into
     * slRemoteFolders before its contents are visited, so parents always come before children
     * there. The order inside a folder is whatever File.list returns.
     */
    private void collectFiles(String strFolder, String strRemoteFolder, boolean recursive, StringList slLocalFiles, StringList slRemoteFiles,
                              StringList slRemoteFolders) {
        File file = new File(strFolder);
        if (!file.exists()) {
            return;
        }
        // list returns null when the path is not a readable directory, and the walk stops there.
        String strListDir[] = file.list();
        if (strListDir == null) {
            return;
        }
        int nListDirSiz = strListDir.length;
        for (int i = 0; i < nListDirSiz; i++) {
            String strMember = "";
            // The separator is added only when strFolder does not already end with one.
            if ((strFolder.substring(strFolder.length() - 1).compareToIgnoreCase(File.separator)) == 0) {
                strMember = strFolder + strListDir[i];
            } else {
                strMember = strFolder + File.separator + strListDir[i];
            }
            file = new File(strMember);
            if (file.isFile()) {
                slLocalFiles.add(strMember);
                // The server path follows the same rule with '/', so "$/p" and "x.c" give
                // "$/p/x.c".
                if ((strRemoteFolder.substring(strRemoteFolder.length() - 1).compareToIgnoreCase("/")) == 0) {
                    slRemoteFiles.add(strRemoteFolder + file.getName());
                } else {
                    slRemoteFiles.add(strRemoteFolder + "/" + file.getName());
                }
            } else if (recursive && file.isDirectory()) {
                String strRemoteMember = "";
                if ((strRemoteFolder.substring(strRemoteFolder.length() - 1).compareToIgnoreCase("/")) == 0) {
                    strRemoteMember = strRemoteFolder + file.getName();
                } else {
                    strRemoteMember = strRemoteFolder + "/" + file.getName();
                }
                slRemoteFolders.add(strRemoteMember);
                collectFiles(strMember, strRemoteMember, recursive, slLocalFiles, slRemoteFiles, slRemoteFolders);
            }
        }
    }

    /**
     * Runs a three-way merge. With a configured tool it hands the work to mergeThreeWay; otherwise
     * it runs the bundled jar with the base, theirs, yours and result files and the two labels.
     * Returns 0 or ESAW_MERGEFILEFAILED.
     */
    private int runMergeTool(String baseFile, String theirsFile, String yoursFile, String resultFile,
                             TransferSettings message, String strLeftLabel, String strRightLabel) { 
        boolean result = true;
        COption option = new COption();
        option.load();
        String mergeTool = option.getDiffMergeTool();
        // A configured external tool takes precedence over the bundled MergeHero.jar
        if (mergeTool.trim().compareToIgnoreCase("") != 0) {
            return mergeThreeWay(baseFile, theirsFile, yoursFile, resultFile, strLeftLabel, strRightLabel, message);
        }
        String mergeCommand[] = {
                "java", "-jar", "MergeHero.jar", "-merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", strLeftLabel,
                "-RightLabel", strRightLabel, (option.isIgnoreEOL()) ? "-IgnoreEOL" : "", (option.isIgnoreCase()) ? "-IgnoreCase" : "",
                (option.isShowIdenticalFiles()) ? "-ShowIdenticalFiles" : "" };
        try {
            TransferSettings jarPath = new TransferSettings();
            // A missing jar is only reported; the launch is still attempted.
            if (!hasMergeHeroJar(jarPath)) {
                showMessage("Merge tool " + jarPath.getStringValue() + " not found", false);
            }
            // Blocks until the tool exits. Its exit code is ignored, so only a launch failure or
            // an interruption yields ESAW_MERGEFILEFAILED.
            new ProcessBuilder(mergeCommand).inheritIO().start().waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = false;
        }
        if (result) {
            return 0;
        } else {
            return ErrorCodes.ESAW_MERGEFILEFAILED;
        }
    }

    /**
     * Diffs two files, or two folders when isDiffDir is set, with the configured tool or, when
     * none is configured, the bundled jar, using the command built by buildDiffCommand. Labels get
     * a "File : " or "Project : " prefix. Returns 0 once the tool has exited, or
     * ERROR_DIFF_FAILED.
     */
    private int runDiffTool(String strFilePath1, String strFilePath2, String leftName, String rightName, boolean isDiffDir) {
        COption option = new COption();
        option.load();
        // The setting is trimmed, so a value of blanks counts as no tool.
        String diffTool = option.getDiffMergeTool().trim();
        
        boolean isIgnoreEOL = option.isIgnoreEOL(); 
        String ignoreEOL = (isIgnoreEOL) ? "-IgnoreEOL" : "";
        boolean isIgnoreCase = option.isIgnoreCase();
        String ignoreCase = (isIgnoreCase) ? "-IgnoreCase" : "";
        boolean isShowIdenticalFiles = option.isShowIdenticalFiles();
        String showIdenticalFiles = (isShowIdenticalFiles) ? "-ShowIdenticalFiles" : "";  
        boolean isRecursive = option.isRecursive();
        String recursive = (isRecursive) ? "-r" : "";
        
        String strToolMacro = "%DIFFMERGE_TOOL%";
        String strLeftLabelMacro = "%FIRST_LABEL%";
        String strRightLabelMacro = "%SECOND_LABEL%";
        String strArguments;
        String strLeftPathMacro;
        String strRightPathMacro;
        String strLeftLabel;
        String strRightLabel;
        // Directory diffs use the directory argument template with the FIRST_DIR and SECOND_DIR
        // macros; file diffs use the file template with FIRST_FILE and SECOND_FILE.
        if (isDiffDir) {
            strArguments = option.getDiffDirArguments().trim();
            strLeftPathMacro = "%FIRST_DIR%";
            strRightPathMacro = "%SECOND_DIR%";
            strLeftLabel = "Project : " + leftName;
            strRightLabel = "Project : " + rightName;
        } else {
            strArguments = option.getDiffFileArguments().trim();
            strLeftPathMacro = "%FIRST_FILE%";
            strRightPathMacro = "%SECOND_FILE%";
            strLeftLabel = "File : " + leftName;
            strRightLabel = "File : " + rightName;
        }

        String strDiffCmd[] = buildDiffCommand(diffTool, strArguments, strFilePath1, strFilePath2, strLeftLabel, strRightLabel, ignoreEOL,
                                               ignoreCase, showIdenticalFiles, recursive, strToolMacro, strLeftPathMacro, strRightPathMacro,
                                               strLeftLabelMacro, strRightLabelMacro, isDiffDir);
        // A null command is reported as ERROR_DIFF_FAILED without launching anything.
        if (strDiffCmd == null) {
            return ERROR_DIFF_FAILED;
        }
        
        try {
            // Blocks until the tool exits; the exit code is not read.
            new ProcessBuilder(strDiffCmd).inheritIO().start().waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            showMessage("The arguments for diff files or directories are invalid", false);
            return ERROR_DIFF_FAILED;
        } catch (InterruptedException e) {
            e.printStackTrace();
            showMessage("The arguments for diff files or directories are invalid", false);
            return ERROR_DIFF_FAILED;
        }

        return 0;
    }

    /**
     * Writes one file's details into the cache entry for strRemotePath, creating the entry and any
     * missing parent folders when create is set. An iSize of 0 keeps the size. An iFlags of 0
     * clears the flags, -1 leaves flags and time alone, and any other value sets the flags and an
     * attributes record.
     */
    private void storeFileEntry(String strRemotePath, String strLocalPath, int iSize, int iFlags, boolean create, boolean changeTime,
                                Calendar chtime, boolean changeRevision, Calendar crttime) {
        String strParentPath = getParentPath(strRemotePath);
        String strItemName = extractProjectName(strRemotePath);
        String strLocalParent = getFileParent(strLocalPath);
        // With create false an uncached file is skipped entirely, so callers can update only files
        // the cache already knows.
        if (!(cache.hasFileByPath(strRemotePath))) {
            if (!create) {
                return;
            }
            if (!this.cache.exists(strParentPath)) {
                // ensureCached adds every missing folder from the root down.
                ensureCached(strParentPath, this.cache);
            }
            this.cache.createFile(strParentPath, strItemName);
        }
        // ti carries iFlags and chtime, and is handed to attributes.replace under the lower-cased
        // local path when the flags are set below.
        TaskInfo ti = new TaskInfo();
        ti.version = iFlags;
        ti.modified = chtime;
        FileInfo fiEntry = this.cache.getFileEntry(strParentPath, strItemName);
        if (iSize != 0) {
            fiEntry.size = iSize;
        }
        // changeRevision decides whether crttime replaces the created time.
        if (changeRevision) {
            fiEntry.created = crttime;
        }
        // Flags and time change only when the entry's resolved parent matches the parent of
        // strLocalPath, compared ignoring case.
        if (this.cache.resolvePath(strParentPath).compareToIgnoreCase(strLocalParent) == 0) {
            if (iFlags == 0) {
                fiEntry.flags = 0;
            } else if (iFlags != -1) {
                fiEntry.flags = iFlags;
                fiEntry.attributes.replace(strLocalPath.toLowerCase(), ti);
            }
            if (changeTime && iFlags != -1) {
                fiEntry.modified = chtime;
            }
        }
        this.cache.putFileEntry(strParentPath, strItemName, fiEntry);
    }

    /**
     * Moves a project under destParent on the server, then refreshes destParent from the server
     * and drops the old path from the cache.
     */
    public int moveProject(String projectPath, String destParent, TransferSettings cancelled, TransferSettings message)
    {
        disconnect();
        int result;
        // The root project cannot be moved.
        if(projectPath.compareToIgnoreCase("$/") == 0)
        {
            assert false;
            showMessage((new StringBuffer("Moving ")).append(projectPath).append("...: ").append("You can not move the root project").toString(), false);
            return ErrorCodes.ESAW_CANNOTMOVEROOT;
        }
        String projectName = extractProjectName(projectPath);
        if(!cache.exists(projectPath))
        {
            assert false;
            showMessage((new StringBuffer("Moving ")).append(projectPath).append("...: ").append(projectPath).append(" not found").toString(), false);
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        // newPath is where the project lands; moving "$/a/x" under "$/y" or "$/y/" gives "$/y/x".
        String newPath = "";
        if(destParent.endsWith("/"))
            newPath = (new StringBuffer(String.valueOf(destParent))).append(projectName).toString();
        else
            newPath = (new StringBuffer(String.valueOf(destParent))).append("/").append(projectName).toString();
        if(cache.exists(newPath))
        {
            showMessage((new StringBuffer("Moving ")).append(projectPath).append("...: ").append("Project ").append(newPath).append(" already exists").toString(), false);
            return ErrorCodes.ESAW_FILEORPROJECTEXISTS;
        }
        // The target was checked in the cache before this call, so an existing target is refused
        // without contacting the server.
        result = super.moveItemTo(projectPath, destParent, cancelled, message);
        if(result != 0)
        {
            showMessage((new StringBuffer("Moving ")).append(projectPath).append("...: ").append(message.getStringValue()).toString(), false);
            return result;
        }
        showMessage((new StringBuffer("Moving ")).append(projectPath).append("...: ").append(message.getStringValue()).toString(), true);
        // listFiles refreshes destParent through setItemState, which locks and commits the cache
        // by itself, before the old path is removed here.
        result = listFiles(destParent, cancelled, message);
        if(result != 0)
            return result;
        result = updateCacheFile(message);
        if(result != 0)
        {
            showMessage(message.getStringValue(), false);
            return result;
        }
        // The old subtree is removed under a second lock and commit.
        if(cache.exists(projectPath))
            cache.removeDirectoryPath(projectPath);
        result = commitCache(message);
        if(result != 0)
        {
            showMessage(message.getStringValue(), false);
            return result;
        } else
        {
            return result;
        }
    }

    /**
     * Renames a project on the server and then updates its cached folder information.
     */
    public int renameProject(String parentPath, String oldName, String newName, TransferSettings message)
    {
        disconnect();
        // oldPath and newPath join parentPath and the name with one '/'; "$/a" and "x" give
        // "$/a/x".
        String oldPath = "";
        if(parentPath.endsWith("/"))
            oldPath = (new StringBuffer(String.valueOf(parentPath))).append(oldName).toString();
        else
            oldPath = (new StringBuffer(String.valueOf(parentPath))).append("/").append(oldName).toString();
        int result;
        // The root check uses oldName, not the joined path oldPath.
        if(oldName.compareToIgnoreCase("$/") == 0)
        {
            showMessage((new StringBuffer("Renaming project ")).append(oldPath).append(" to ").append(newName).append("...: ").append("You can not rename the root project").toString(), false);
            return ErrorCodes.ESAW_CANNOTRENAMEROOT;
        }
        if(!cache.exists(oldPath))
        {
            assert false;
            showMessage((new StringBuffer("Renaming project ")).append(oldPath).append(" to ").append(newName).append("...: ").append("Project ").append(oldPath).append(" not found").toString(), false);
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        String newPath = "";
        if(parentPath.endsWith("/"))
            newPath = (new StringBuffer(String.valueOf(parentPath))).append(newName).toString();
        else
            newPath = (new StringBuffer(String.valueOf(parentPath))).append("/").append(newName).toString();
        // An existing target name is refused before any server call.
        if(cache.exists(newPath))
        {
            showMessage((new StringBuffer("Renaming project ")).append(oldPath).append(" to ").append(newName).append("...: ").append("Project ").append(newPath).append(" already exists").toString(), false);
            return ErrorCodes.ESAW_FILEORPROJECTEXISTS;
        }
        TransferSettings cancelled = new TransferSettings();
        // The cancel holder is created here because the method takes none.
        result = super.renameItem(oldPath, newName, cancelled, message);
        // A true flag aborts with result, which may be 0, so callers can see 0 for an operation
        // that did nothing.
        if(result != 0 || cancelled.getBoolValue())
        {
            showMessage((new StringBuffer("Renaming project ")).append(oldPath).append(" to ").append(newName).append("...: ").append(message.getStringValue()).toString(), false);
            return result;
        }
        result = updateCacheFile(message);
        if(result != 0)
        {
            showMessage(message.getStringValue(), false);
            return result;
        }
        RemoteItem oldInfo = cache.getDirInfo(oldPath);
        // Only the deleted, pinned, directory and comment fields carry over. The new name goes
        // into name, and the entry stays keyed under oldPath.
        RemoteItem newInfo = new RemoteItem();
        newInfo.isReadOnly = oldInfo.isReadOnly;
        newInfo.isChanged = oldInfo.isChanged;
        newInfo.isContentChanged = oldInfo.isContentChanged;
        newInfo.name = newName;
        newInfo.comment = oldInfo.comment;
        // updateDirInfo writes the new information under oldPath.
        cache.updateDirInfo(oldPath, newInfo);
        result = commitCache(message);
        if(result != 0)
        {
            showMessage(message.getStringValue(), false);
            return result;
        } else
        {
            showMessage((new StringBuffer("Renaming project ")).append(oldPath).append(" to ").append(newName).append("...: ").append(message.getStringValue()).toString(), true);
            return 0;
        }
    }

    /**
     * Reads the server's project tree under path for the given mode and applies it to the cache
     * through refreshFolderCache, which documents what each mode refreshes. Returns
     * ESAW_FILEORPROJECTNOTFOUND for an uncached path, otherwise the first nonzero code or 0.
     */
    private int setItemState(String path, int mode, TransferSettings cancelled, TransferSettings message)
    {
        if(!cache.exists(path))
        {
            message.setStringValue("Project not found");
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        int toVersion = 0;
        int fromVersion = 0;
        // Maps mode to the change-log arguments (fromVersion, toVersion). Values outside 0..4 leave both at
        // 0. Modes 3 and 4 also mark the path changed before the log is read.
        switch(mode)
        {
        case 0: // '\0'
            fromVersion = -1;
            toVersion = 0;
            break;

        case 1: // '\001'
            fromVersion = 2;
            toVersion = 0;
            break;

        case 2: // '\002'
            fromVersion = 0;
            toVersion = 1;
            break;

        case 3: // '\003'
            fromVersion = -1;
            toVersion = -1;
            cache.markChanged(path);
            break;

        case 4: // '\004'
            fromVersion = 2;
            toVersion = 1;
            cache.markChanged(path);
            break;
        }
        FileCheckInfoList entries = new FileCheckInfoList();
        int result = super.getProjectTree(path, fromVersion, toVersion, entries, cancelled, message);
        if(result != 0)
            return result;
        // A cancelled request returns result, which is 0 here, without touching the cache.
        if(cancelled.getBoolValue())
        {
            return result;
        } else
        {
            result = updateCacheFile(message);
            if(result != 0)
                return result;
            // The walk starts at node 0 of entries, taken as path itself.
            refreshFolderCache(path, 0, entries, mode, false);
            // Mode 3 clears the directory tree only after refreshFolderCache has applied the log.
            if(mode == 3)
                clearDirectoryTree(path);
            result = commitCache(message);
            if(result != 0)
                return result;
            else
                return 0;
        }
    }

    /**
     * Pins a cached file at version on the server and records the pin in its cache entry.
     */
    protected int pinItem(String filePath, int version, TransferSettings message)
    {
        if(!cache.hasFileByPath(filePath))
        {
            assert false;
            showMessage((new StringBuffer("Pining ")).append(filePath).append("...: ").append("File ").append(filePath).append(" not found").toString(), false);
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        TransferSettings cancelled = new TransferSettings();
        Calendar pinTime = Calendar.getInstance();
        // setTime overwrites every field set by set, so pinTime ends up as the current time.
        pinTime.set(0, 0, 0, 0, 0, 0);
        pinTime.setTime(new Date(System.currentTimeMillis()));
        // The same pinTime is later stored as the entry's created time.
        int result = super.pinFile(filePath, version, pinTime, cancelled, message);
        if(result != 0 || cancelled.getBoolValue())
        {
            showMessage((new StringBuffer("Pining ")).append(filePath).append("...: ").append(message.getStringValue()).toString(), false);
            return result;
        } else
        {
            showMessage((new StringBuffer("Pining ")).append(filePath).append("...: ").append(message.getStringValue()).toString(), true);
            result = updateCacheFile(message);
            if(result != 0)
            {
                showMessage(message.getStringValue(), false);
                return result;
            }
            String parentPath = getParentPath(filePath);
            String fileName = extractProjectName(filePath);
            FileInfo fileInfo = cache.getFileEntryByPath(filePath);
            // Type 0 becomes 1 and type 2 becomes 7; other types are kept.
            switch(fileInfo.type)
            {
            case 0: // '\0'
                fileInfo.type = 1;
                break;

            case 2: // '\002'
                fileInfo.type = 7;
                break;
            }
            fileInfo.created = pinTime;
            // The version is recorded in the size field.
            fileInfo.size = version;
            cache.putFileEntry(parentPath, fileName, fileInfo);
            result = commitCache(message);
            if(result == 0)
                return 0;
            showMessage(message.getStringValue(), false);
            return result;
        }
    }

    public int branchItem(String itemPath, String dateTime, TransferSettings cancelled, TransferSettings message)
    {
        disconnect();
        TransferSettings itemType = new TransferSettings();
        // Starts at 0. The server call sets it, and the value is stored as the branched entry's
        // type.
        itemType.setIntValue(0);
        if(!cache.hasFileByPath(itemPath))
        {
            assert false;
            showMessage((new StringBuffer("Branching item ")).append(itemPath).append("...: ").append("Item ").append(itemPath).append(" not found").toString(), false);
            return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
        }
        // As in pinItem, setTime replaces the zeroed fields with the current time, which is later
        // stored as created.
        Calendar commitTime = Calendar.getInstance();
        commitTime.set(0, 0, 0, 0, 0, 0);
        commitTime.setTime(new Date(System.currentTimeMillis()));
        int result = super.branchFile(itemPath, dateTime, commitTime, itemType, cancelled, message);
        // Both messages are shown whether the server call failed or not. The second one is flagged
        // as success only when result is 0.
        showMessage((new StringBuffer("Branching item ")).append(itemPath).append("...").toString(), true);
        showMessage(message.getStringValue(), result == 0);
        if(result != 0)
            return result;
        if(cancelled.getBoolValue())
            return result;
        VersionQueryItemList versionList = new VersionQueryItemList();
        VersionQueryItem versionItem = new VersionQueryItem();
        // The VersionQueryItem entry carries the item path in path. Its version starts at 0
        // and is read back after getFileVersions as the new file entry's size.
        versionItem.path = itemPath;
        versionItem.version = 0;
        versionList.add(versionItem);
        result = super.getFileVersions(versionList, 0, cancelled, message);
        if(result != 0 || cancelled.getBoolValue())
        {
            showMessage((new StringBuffer("Getting item ")).append(itemPath).append(" remote version...").append(message.getStringValue()).toString(), false);
            return result;
        }
        result = updateCacheFile(message);
        if(result != 0)
        {
            showMessage(message.getStringValue(), false);
            return result;
        }
        String parentPath = getParentPath(itemPath);
        String fileName = extractProjectName(itemPath);
        FileInfo fileInfo = cache.getFileEntry(parentPath, fileName);
        fileInfo.created = commitTime;
        // The type set by the server call replaces the cached type.
        fileInfo.type = itemType.getIntValue();
        fileInfo.size = ((VersionQueryItem)versionList.get(0)).version;
        cache.putFileEntry(parentPath, fileName, fileInfo);
        result = commitCache(message);
        if(result == 0)
            return result;
        showMessage(message.getStringValue(), false);
        return result;
    }

    // Copies the subtree rooted at node nodeIndex into the given cache: directories recursively, then files.
    private void cacheSubtree(String path, int nodeIndex, SubItemList nodes, boolean ignoreDeleted, boolean ignoreDisplayNames, DirectoryCache targetCache)
    {
        // A deleted directory is set read-only in the target cache only when ignoreDeleted is false. A
        // display name is set only when ignoreDisplayNames is false.
        if(cache.exists(path))
        {
            // dirInfo comes from this object's cache, while the changes are written into
            // targetCache.
            RemoteItem dirInfo = cache.getDirInfo(path);
            if(!ignoreDeleted && dirInfo.isReadOnly)
                targetCache.setReadOnly(path);
            if(!ignoreDisplayNames)
                targetCache.setDisplayName(path, cache.resolvePath(path));
        }
        IntList subdirIndexes = new IntList();
        // appendDirChain lists the sub-folder nodes of nodeIndex through firstProject and
        // nextSibling.
        appendDirChain(nodeIndex, subdirIndexes, nodes);
        int subdirCount = subdirIndexes.size();
        for(int index = 0; index < subdirCount; index++)
        {
            int subdirIndex = (Integer)subdirIndexes.get(index);
            String subdirName = ((SubItemNode)nodes.get(subdirIndex)).name;
            // The folder is created in the target cache before recursing, so its children have a
            // parent to go under.
            targetCache.createDirectory(path, subdirName);
            String subdirPath = (new StringBuffer(String.valueOf(path))).append(path.endsWith("/") ? "" : "/").append(subdirName).toString();
            cacheSubtree(subdirPath, subdirIndex, nodes, ignoreDeleted, ignoreDisplayNames, targetCache);
        }

        IntList fileIndexes = new IntList();
        // Files come after all sub-folders and are only created, with no details.
        appendDirFileChain(nodeIndex, fileIndexes, nodes);
        int fileCount = fileIndexes.size();
        for(int fileIndex = 0; fileIndex < fileCount; fileIndex++)
        {
            int fileNodeIndex = (Integer)fileIndexes.get(fileIndex);
            targetCache.createFile(path, ((SubItemNode)nodes.get(fileNodeIndex)).name);
        }
    }

    /**
     * Builds one version query per name, paired by index with localPaths, and runs
     * transferWithProgress over them unless syncMode is 0. Returns the transfer result; a failure
     * or a set cancel flag is also reported.
     */
    private int buildItemList(StringList itemNames, StringList localPaths, int eol, int syncMode, VersionQueryItemList itemList, TransferSettings cancelled, TransferSettings message, int progressStart, int progressEnd)
    {
        int itemCount = itemNames.size();
        int pathCount = localPaths.size();
        // The two lists run in parallel. itemNames supplies the item names, and localPaths
        // supplies the paths tested by fileExists.
        assert itemCount == pathCount;
        for(int index = 0; index < itemCount; index++)
        {
            VersionQueryItem item = new VersionQueryItem();
            String localPath = (String)localPaths.get(index);
            item.path = (String)itemNames.get(index);
            item.version = 0;
            item.resultCode = 0;
            // Each item starts as a success, so with syncMode 0 every item reads as completed with
            // version 0.
            item.resultText = "Completed";
            // An item is enabled only when transfer is requested (syncMode != 0) and its local file
            // exists.
            if(syncMode != 0 && fileExists(localPath))
                item.localCopyExists = true;
            else
                item.localCopyExists = false;
            itemList.add(item);
        }

        int result = 0;
        // With syncMode == 0 nothing is transferred, and the method returns 0 unless the flag is already
        // set.
        if(syncMode != 0)
            result = transferWithProgress(itemList, eol, cancelled, message, progressStart, progressEnd);
        // A set flag is reported like a failure, even when result is 0.
        if(result == 0 && !cancelled.getBoolValue())
            return result;
        showMessage((new StringBuffer("Getting files common info...: ")).append(message.getStringValue()).toString(), false);
        return result;
    }

    /**
     * Purges deleted items on the server and appends each successfully purged path to purgedPaths.
     * The cache is not edited.
     */
    public int purgeItems(StringList itemPaths, StringList purgedPaths, TransferSettings cancelled, TransferSettings message)
    {
        int result = 0;
        disconnect();
        // An empty list reports completion without a server call.
        if(itemPaths.size() == 0)
        {
            showMessage("Completed", true);
            return 0;
        }
        PurgeList purgeList = new PurgeList();
        for(int j = 0; j < itemPaths.size(); j++)
        {
            PurgeItem purgeItem = new PurgeItem();
            purgeItem.path = (String)itemPaths.get(j);
            purgeList.add(purgeItem);
        }

        // Only a nonzero result stops the method here; the cancel flag is not read.
        result = super.purgeDeletedItems(purgeList, cancelled, message);
        if(result != 0)
        {
            showMessage((new StringBuffer("Purging items... : ")).append(message.getStringValue()).toString(), false);
            return result;
        }
        for(int k = 0; k < purgeList.size(); k++)
        {
            PurgeItem purgedItem = (PurgeItem)purgeList.get(k);
            // resultCode 0 marks a purged item. Only their paths go to purgedPaths. Failed items are
            // reported but still leave the method returning 0.
            if(purgedItem.resultCode == 0)
                purgedPaths.add(purgedItem.path);
            showMessage((new StringBuffer("Purging ")).append(purgedItem.path).append("...: ").append(purgedItem.resultMessage).toString(), purgedItem.resultCode == 0);
        }

        return 0;
    }

   /**
    * Renames a file inside projectPath on the server and sets the new name on its cache entry.
    */
   public int renameFile(String projectPath, String fileName, String newName, TransferSettings message) {
      this.disconnect();
      // Joins project and file with one '/'; "$/p" and "x.c" give "$/p/x.c".
      String itemPath = projectPath + (projectPath.endsWith("/")?"":"/") + fileName;
      if(!this.cache.hasFile(projectPath, fileName)) {
         assert false;
         this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + fileName + " not found", false);
         return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
      } else if(this.cache.hasFile(projectPath, newName)) {
         this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + newName + " already exists", false);
         return ErrorCodes.ESAW_FILEORPROJECTEXISTS;
      } else {
         // renameStatus is passed in the cancel position, and a set flag is treated as a failure.
         TransferSettings renameStatus = new TransferSettings();
         int result = super.renameItem(itemPath, newName, renameStatus, message);
         if(result == 0 && !renameStatus.getBoolValue()) {
            this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + message.getStringValue(), true);
            int updateResult = this.updateCacheFile(message);
            if(updateResult != 0) {
               this.showMessage(message.getStringValue(), false);
               return updateResult;
            } else {
               // The entry is read by its old path and written back under the old fileName; only
               // its name field takes newName.
               FileInfo fileEntry = this.cache.getFileEntryByPath(itemPath);
               fileEntry.name = newName;
               this.cache.putFileEntry(projectPath, fileName, fileEntry);
               int commitResult = this.commitCache(message);
               if(commitResult == 0) {
                  return 0;
               } else {
                  this.showMessage(message.getStringValue(), false);
                  return commitResult;
               }
            }
         } else {
            this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + message.getStringValue(), false);
            return result;
         }
      }
   }

   /**
    * Returns 30002 when the item is not cached or message is null.
    */
   public int unpinItem(String itemPath, TransferSettings message) {
      this.disconnect();
      if(!this.cache.hasFileByPath(itemPath) || message == null) {
         assert false;
         this.showMessage("Unpining " + itemPath + "...: " + "File " + itemPath + " not found", false);
         return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
      }

      Calendar calendar = Calendar.getInstance();
      // All fields are zeroed and version set to 0 before unpinFile, so these defaults are what
      // gets stored if the call leaves them unchanged.
      calendar.set(0, 0, 0, 0, 0, 0);
      TransferSettings version = new TransferSettings();
      version.setIntValue(0);
      TransferSettings cancelled = new TransferSettings();
      int result = super.unpinFile(itemPath, calendar, version, cancelled, message);
      if(result != 0 || cancelled.getBoolValue()) {
         this.showMessage("Unpinning " + itemPath + "...: " + message.getStringValue(), false);
         return result;
      }

      // The version query reads the unpinned file's current version, which is stored as the cached
      // size.
      VersionQueryItemList items = new VersionQueryItemList();
      VersionQueryItem item = new VersionQueryItem();
      item.path = itemPath;
      item.version = 0;
      items.add(item);
      int versionsResult = super.getFileVersions(items, 0, cancelled, message);
      if(versionsResult != 0 || cancelled.getBoolValue()) {
         this.showMessage("Getting item " + itemPath + " remote version..." + message.getStringValue(), false);
         return versionsResult;
      }

      this.showMessage("Unpining " + itemPath + "...: " + message.getStringValue(), true);
      int updateResult = this.updateCacheFile(message);
      if(updateResult != 0) {
         this.showMessage(message.getStringValue(), false);
         return updateResult;
      } else {
         String parentPath = this.getParentPath(itemPath);
         String itemName = this.extractProjectName(itemPath);
         FileInfo fileEntry = this.cache.getFileEntryByPath(itemPath);
         // The int value unpinFile left in version becomes the cached type; it is 0 if the call
         // left it unchanged.
         fileEntry.type = version.getIntValue();
         fileEntry.created = calendar;
         fileEntry.size = ((VersionQueryItem)items.get(0)).version;
         this.cache.putFileEntry(parentPath, itemName, fileEntry);
         int commitResult = this.commitCache(message);
         if(commitResult == 0) {
            return 0;
         } else {
            this.showMessage(message.getStringValue(), false);
            return commitResult;
         }
      }
   }

   /**
    * Runs the configured three-way merge tool with the base, theirs, yours and result files and
    * two labels, blocking until it exits. Returns ESAW_MERGEFILEFAILED, with a message, when no
    * command can be built or the launch fails, otherwise 0; the tool's exit code is not read.
    */
   private int mergeThreeWay(String baseFile, String theirsFile, String yoursFile, String resultFile, String firstTitle, String secondTitle, TransferSettings message) {
      COption option = new COption();
      option.load();
      String diffMergeTool = option.getDiffMergeTool().trim();
      String mergeArguments = option.getMergeThreeFileArguments();
      String ignoreEOL = option.isIgnoreEOL()?"-IgnoreEOL":"";
      // buildMergeCommand returns null, with its reason in message, when the tool file is missing.
      String[] command = this.buildMergeCommand(diffMergeTool, mergeArguments, baseFile, theirsFile, yoursFile, resultFile, firstTitle, secondTitle, ignoreEOL, option.isIgnoreCase()?"-IgnoreCase":"", option.isShowIdenticalFiles()?"-ShowIdenticalFiles":"", message);
      if(command == null) {
         return ErrorCodes.ESAW_MERGEFILEFAILED;
      } else {
         try {
            new ProcessBuilder(command).inheritIO().start().waitFor();
            return 0;
         } catch (IOException e) {
            message.setStringValue("The arguments for three-way merge are invalid");
            return ErrorCodes.ESAW_MERGEFILEFAILED;
         } catch (InterruptedException e) {
            message.setStringValue("The arguments for three-way merge are invalid");
            return ErrorCodes.ESAW_MERGEFILEFAILED;
         }
      }
   }

   /**
    * Adds a local folder as a new project under projectPath. It creates a project for the folder
    * and, with recursive, one for each sub-folder, then adds every file found at the server path
    * that mirrors its local one.
    */
   public int addDirectory(String projectPath, String dirPath, String comment, boolean recursive, boolean keepCheckedOut, boolean readOnly, int fileType, int eol, TransferSettings cancelled, TransferSettings message) {
      this.disconnect();
      // The target parent project must already be cached.
      if(!this.cache.exists(projectPath)) {
         message.setStringValue("Project not found");
         this.showMessage("Project not found", false);
         return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
      } else {
         File dir = new File(dirPath);
         if(dir.exists() && dir.isDirectory()) {
            StringList remoteFiles = new StringList();
            StringList localFiles = new StringList();
            StringList remoteDirs = new StringList();
            StringList localDirs = new StringList();
            // getFileName drops trailing separators, so "/w/lib/" gives "lib" where the separator
            // is '/'. An empty name is refused.
            String dirName = this.getFileName(dirPath);
            if(dirName.compareToIgnoreCase("") == 0) {
               this.showMessage("The specified folder: " + dirPath + " can not be added", false);
               return ErrorCodes.ESAW_LOCALDIRECTORYCANNOTBEADDED;
            } else {
               String remotePath;
               String lastChar = projectPath.substring(projectPath.length() - 1);
               if(lastChar.compareToIgnoreCase("/") == 0) {
                  remotePath = projectPath + dirName;
               } else {
                  remotePath = projectPath + "/" + dirName;
               }

               // The folder's own project is listed first, and collectFiles appends sub-folders
               // before their contents, so createProjects meets parents before children.
               remoteDirs.add(remotePath);
               localDirs.add(dirPath);
               this.collectFiles(dirPath, remotePath, recursive, localFiles, remoteFiles, remoteDirs);
               if(remoteDirs.size() > 0) {
                  // Any nonzero result, such as an invalid folder name, stops the call before any
                  // file is added.
                  int createResult = this.createProjects(remoteDirs, comment, cancelled, message);
                  if(createResult != 0) {
                     return createResult;
                  }
               }

               // Both file lists come from the same walk, so they have equal sizes and pass
               // addFiles's size check.
               return this.addFiles(localFiles, remoteFiles, keepCheckedOut, readOnly, fileType, eol, comment, message);
            }
         } else {
            message.setStringValue("The directory " + dirPath + "to add not found");
            this.showMessage("The directory " + dirPath + "to add not found", false);
            return ErrorCodes.ESAW_LOCALDIRECTORYNOTFOUND;
         }
      }
   }

   /**
    * Creates the cache entry for filePath if needed and stores the type, created time and owner,
    * replacing the size only when fileSize is nonzero. The owner goes into comment.
    */
   private void updateCacheEntry(String filePath, int type, Calendar created, String owner, int fileSize) {
      if(!this.cache.hasFileByPath(filePath)) {
         // getParentPath and extractProjectName split the path into the parent and name keys that
         // createFile takes.
         String parentPath = this.getParentPath(filePath);
         String itemName = this.extractProjectName(filePath);
         this.cache.createFile(parentPath, itemName);
      }

      FileInfo fileInfo = this.cache.getFileEntryByPath(filePath);
      if(fileSize != 0) {
         fileInfo.size = fileSize;
      }

      fileInfo.type = type;
      fileInfo.created = created;
      fileInfo.comment = owner;
      // The path is cleared when owner differs from loginUser, compared ignoring case. Types 0,
      // 1, 2 and 7 clear it regardless.
      if(owner.compareToIgnoreCase(this.loginUser) != 0) {
         fileInfo.path = "";
      }

      switch(fileInfo.type) {
      case 0:
      case 1:
      case 2:
      case 7:
         fileInfo.path = "";
         fileInfo.comment = owner;
         this.cache.putFileEntryByPath(filePath, fileInfo);
         break;
      case 3:
      case 4:
         fileInfo.comment = owner;
         this.cache.putFileEntryByPath(filePath, fileInfo);
         break;
      // Types 5 and 6 store owner with "..." appended.
      case 5:
      case 6:
         fileInfo.comment = owner + "...";
         this.cache.putFileEntryByPath(filePath, fileInfo);
         break;
      default:
         this.cache.putFileEntryByPath(filePath, fileInfo);
      }

   }

   /**
    * Copies in 1 MiB blocks, whole blocks first and then the remainder; a 2,500,000-byte file
    * gives two 1,048,576-byte blocks and one of 402,848 bytes. Every exception is swallowed, and
    * the result is true only when the copy was written and closed.
    */
   private boolean copyFile(File source, File dest) {
      FileInputStream sourceStream = null;
      FileOutputStream destStream = null;

      try {
         sourceStream = new FileInputStream(source);
         destStream = new FileOutputStream(dest);
         // 1048576 is 1 MiB; the buffer is reused for every whole block.
         int bufferSize = 1048576;
         byte[] buf = new byte[bufferSize];

         // One loop pass per whole block; source.length() is read again on each pass.
         for(int i = 0; i < source.length() / bufferSize; ++i) {
            destStream.write(buf, 0, sourceStream.readNBytes(buf, 0, buf.length));
         }

         // The remainder is read into a buffer of exactly its size.
         int remainder = (int)(source.length() % bufferSize);
         if(remainder > 0) {
            buf = new byte[remainder];
            destStream.write(buf, 0, sourceStream.readNBytes(buf, 0, buf.length));
         }

         // Closing sits in its own try, so a failed close falls through to return false.
         try {
            sourceStream.close();
            sourceStream = null;
            destStream.close();
            destStream = null;
            return true;
         } catch (IOException e) {
            ;
         }
      } catch (Exception e) {
         // Any failure closes whichever streams were opened, ignoring close errors, and returns
         // false.
         try {
            if(sourceStream != null) {
               sourceStream.close();
            }

            if(destStream != null) {
               destStream.close();
            }
         } catch (IOException closeError) {
            ;
         }
      }

      return false;
   }

   /**
    * Maps a repository path under projectPath to a local path under localPath. For example,
    * projectPath "$/a", localPath "/w" and filePath "$/a/b/x.c" give "/b/x.c", then "b/x.c", and
    * finally "/w/b/x.c" with a '/' separator. Returns an empty string when either path lacks "$/"
    * or filePath is not longer than projectPath.
    */
   private String toLocalPath(String projectPath, String localPath, String filePath) {
      if(projectPath.startsWith("$/") && filePath.startsWith("$/") && filePath.length() > projectPath.length()) {
         String result = filePath.substring(projectPath.length());

         while(result.startsWith("/")) {
            result = result.substring(1);
         }

         result = result.replace('/', File.separatorChar);
         return localPath + (localPath.endsWith(File.separator)?"":File.separator) + result;
      } else {
         assert false;
         return "";
      }
   }

   /**
    * Moves a cached file to destPath on the server. Only the server call runs; the cache is not
    * edited here.
    */
   public int moveItem(String sourcePath, String destPath, TransferSettings cancelled, TransferSettings message) {
      this.disconnect();
      if(!this.cache.hasFileByPath(sourcePath)) {
         assert false;
         this.showMessage("Moving " + sourcePath + "...: " + sourcePath + " not found", false);
         return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
      } else {
         String itemName = this.extractProjectName(sourcePath);
         String targetPath;
         if(destPath.endsWith("/")) {
            targetPath = destPath + itemName;
         } else {
            targetPath = destPath + "/" + itemName;
         }

         // The target is checked in the cache before the server call.
         if(this.cache.hasFileByPath(targetPath)) {
            this.showMessage("Moving " + sourcePath + "...: " + "Project " + targetPath + " already exists", false);
            return ErrorCodes.ESAW_FILEORPROJECTEXISTS;
         } else {
            int moveResult = super.moveItemTo(sourcePath, destPath, cancelled, message);
            if(moveResult != 0) {
               this.showMessage("Moving " + sourcePath + "...: " + message.getStringValue(), false);
            } else {
               this.showMessage("Moving " + sourcePath + "...: " + message.getStringValue(), true);
            }

            return moveResult;
         }
      }
   }

   /**
    * remoteAdmin selects mode 1, folders at two levels, instead of mode 0, folders at every level;
    * refreshFolderCache gives the details.
    */
   public int updateProjectTree(String projectPath, TransferSettings cancelled, TransferSettings message, boolean remoteAdmin) {
      this.disconnect();
      this.showMessage("Updating project tree of " + projectPath + "...", true);
      int result = remoteAdmin?this.setItemState(projectPath, 1, cancelled, message):this.setItemState(projectPath, 0, cancelled, message);
      // Web projects are fetched only when the call succeeds and the flag in cancelled is false.
      if(result == 0 && !cancelled.getBoolValue()) {
         this.fetchWebProjects(message);
      }

      this.showMessage(message.getStringValue(), result == 0);
      return result;
   }

   /**
    * Lists the items under projectPath from the server and copies them into targetCache.
    */
   private int getSubItemsInfo(String projectPath, boolean recursive, boolean useWorkingFolders, DirectoryCache targetCache, TransferSettings cancelled, TransferSettings message) {
      // Existence is checked against this object's cache, but results are written into
      // targetCache.
      if(!this.cache.exists(projectPath)) {
         assert false;
         message.setStringValue("Project not found");
         return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
      } else {
         this.showMessage("Getting sub items info...", true);
         SubItemList nodes = new SubItemList();
         int result = super.getProjectItems(projectPath, recursive, nodes, cancelled, message);
         this.showMessage(message.getStringValue(), result == 0);
         if(result == 0) {
            // useWorkingFolders is passed as ignoreDisplayNames, so with working folders the
            // mapped local folders are not copied; folders flagged read-only are always copied as
            // read-only.
            this.cacheSubtree(projectPath, 0, nodes, false, useWorkingFolders, targetCache);
         }

         return result;
      }
   }

   /**
    * Does nothing when the path is missing, is not a regular file or cannot be copied.
    */
   protected void setFileReadOnly(String localPath, boolean readOnly) {
      File theFile = new File(localPath);

      if(!theFile.exists() || !theFile.isFile()) {
         return;
      }

      // Making a file read-only takes one call; making it writable rebuilds it below.
      if(readOnly) {
         theFile.setReadOnly();
         return;
      }

      // Rewrite the file through a temporary copy so it is writable again, keeping its timestamp.
      try {
         long lastModified = theFile.lastModified();
         long now = System.currentTimeMillis();
         // The temp file goes to the default temp folder, with the current time in its prefix.
         File tempFile = File.createTempFile("~~~saw" + String.valueOf(now), ".TMP");
         if(!this.copyFile(theFile, tempFile)) {
            tempFile.delete();
            return;
         }
         // The original is deleted and created again by this process, so the new file does not
         // carry the old read-only flag, and it is then refilled from the copy.
         theFile.delete();
         theFile.createNewFile();
         this.copyFile(tempFile, theFile);
         tempFile.delete();
         // The original modified time is restored, since the rewrite would otherwise leave the
         // current time.
         theFile.setLastModified(lastModified);
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Returns the parent of a repository path: "$/a/b" gives "$/a", "$/a" gives "$/", and "$/"
    * gives itself. An empty string, or a path not starting with "$/", gives null.
    */
   private String getParentPath(String projectPath) {
      if(projectPath.compareToIgnoreCase("") != 0) {
         if(projectPath.length() >= 2 && projectPath.substring(0, 2).compareToIgnoreCase("$/") == 0) {
            if(projectPath.compareToIgnoreCase("$/") == 0) {
               return "$/";
            } else {
               int index = projectPath.lastIndexOf('/');
               String parent = projectPath.substring(0, index);
               return parent.compareToIgnoreCase("$") == 0?"$/":parent;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

	/**
	 * Creates one project named newProjectName under parentPath through createProjects. A missing
	 * parent returns ESAW_CREATEPROJECTFAILED and an existing target returns
	 * ESAW_FILEORPROJECTEXISTS, both before any server call.
	 */
	public int createProject(String parentPath, String newProjectName,
				String comment, TransferSettings cancelled, TransferSettings message) {
		disconnect();
		DirectoryCache projectCache = cache;
		if(!projectCache.exists(parentPath)) {
			showMessage("Project not found", false);
			return ErrorCodes.ESAW_CREATEPROJECTFAILED;
		}
		String projectPath = parentPath + (parentPath.endsWith("/")? "" : "/")
											+ newProjectName;
		StringList projectPaths = new StringList();
		projectPaths.add(projectPath);
		if(cache.exists(projectPath))
		{
			showMessage("Project already exists", false);
			return ErrorCodes.ESAW_FILEORPROJECTEXISTS;
		}
		return createProjects(projectPaths, comment, cancelled, message);
	}

	/**
	 * Gives the verb that opens progress messages: 0 to 3 give "Getting", "Checking out",
	 * "Checking in" and "Undoing Check out", and any other value gives an empty string.
	 */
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
	 * 0 stamps the file with the current time, 1 with modifiedTime and 2 with checkInTime. Any other
	 * value trips the assert when assertions are enabled; otherwise it returns modifiedTime without
	 * touching the file.
	 */
	private Calendar resolveTimestamp(String localPath, Calendar modifiedTime, Calendar checkInTime, int fileTimeMode)
	{
		if(fileTimeMode==0)
		{
			Calendar curTime = Calendar.getInstance();
			setFileTime(localPath, curTime);
			return curTime;
		}
		else if(fileTimeMode==2)
		{
			setFileTime(localPath, checkInTime);
			return checkInTime;
		}
		else if(fileTimeMode==1)
		{
			setFileTime(localPath, modifiedTime);
			return modifiedTime;
		}
		else
			assert(false);
		return modifiedTime;
	}

	/**
	 * Returns 0 when the first length bytes are equal and 1 at the first difference, so it tells
	 * equality only, not order. Both arrays need at least length elements, or the indexing throws.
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

	/**
	 * Shares sourcePath into projectPath on the server. The root "$/" is accepted without a cache
	 * check, and any other project must be cached. The cache is not edited here.
	 */
	public int shareProject(String sourcePath, String projectPath, boolean doSet, boolean doRecursively,
			String privilege, TransferSettings message)
	{
		int result = 0;
		disconnect();
		if(projectPath.compareToIgnoreCase("$/")==0 || cache.exists(projectPath))
		{
			result = super.shareItem(sourcePath, projectPath, doSet, doRecursively, privilege, new TransferSettings(), message);
		}
		else
		{
			assert(false);
			showMessage("Sharing project " + projectPath + "... : " + "Project " + projectPath + " not found", false);
			return ErrorCodes.ESAW_FILEORPROJECTNOTFOUND;
		}
		if(result==0)
			showMessage("Sharing project " + projectPath + "... : " + message.getStringValue(), true);
		else
			showMessage("Sharing project " + projectPath + "... : " + message.getStringValue(), false);
		return result;
	}

	/**
	 * Reads the web project list from the server and marks the listed paths as content-changed in
	 * the cache.
	 */
	public int fetchWebProjects(TransferSettings message)
	{
		int result = 0;
		disconnect();
		StringList localPaths = new StringList();
		StringList remotePaths = new StringList();
		result = super.listWebProjects(localPaths, remotePaths, new TransferSettings(), message);
		// The cache is marked changed only on success; on failure only the message is reported.
		if(result!=0) 
		{
			showMessage("Getting web projects...", true);
			showMessage(message.getStringValue(), (result == 0));
		} else {
			cache.markContentChanged(localPaths);
		}
		return result;
	}

	/**
	 * Refreshes folders and files at every level under path through setItemState mode 3, then
	 * reads the web project list.
	 */
	public int getSubItemsInfo(String path, TransferSettings cancelled, TransferSettings message)
	{
		// path is the path of a parent project
		int result = 0;
		disconnect();
		showMessage("Getting sub items info of " + path + "...", true);
		result = setItemState(path, 3, cancelled, message);
		// fetchWebProjects reuses message, so the message shown below is whatever that call left in
		// it.
		if(result==0 && !cancelled.getBoolValue())
			fetchWebProjects(message);
		showMessage(message.getStringValue(), (result == 0));
		return result;
	}

	/**
	 * Mode 4 refreshes folders two levels down and the files of parentPath itself, then reads the
	 * web project list.
	 */
	public int updateItem(String parentPath, TransferSettings cancelled, TransferSettings message) {
		int result = 0;
		disconnect();
		showMessage("Updating " + parentPath + "...", true);
		result = setItemState(parentPath, 4, cancelled, message);
		if(result==0 && !cancelled.getBoolValue())
			fetchWebProjects(message);
		showMessage(message.getStringValue(), (result == 0));
		return result;
	}

	/**
	 * Marks path and every cached folder below it as changed, depth first.
	 */
	private void clearDirectoryTree(String path)
	{
		cache.markChanged(path);
		RemoteItemList subItems = new RemoteItemList();
		cache.listDirectories(path, subItems);
		for(int i=0; i < subItems.size(); i++)
		{
			RemoteItem item = (RemoteItem)subItems.get(i);
			String childPath = path + (path.endsWith("/")? "" : "/") + item.name;
			clearDirectoryTree(childPath);
		}
	}

	/**
	 * Returns the last segment of a repository path: "$/a/x.c" gives "x.c" and "$/" gives "$/".
	 * Anything empty, shorter than two characters or not starting with "$/" gives an empty string.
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

	/**
	 * Shows each operation result through showMessage and skips results with an empty message.
	 */
	public void onOperateResultSend(OperationResultList operateResults)
	{
		for(int i=0; i < operateResults.size(); i++)
		{
			OperationResult operationResult = (OperationResult)operateResults.get(i);
			String info = operationResult.message;
			boolean result = operationResult.success;
			if(info.compareToIgnoreCase("")==0)
			  continue;
			showMessage(info, result);
		}
	}

	/**
	 * Connects through the inherited connect and keeps server in connectedServer on success; the
	 * error holder's text is shown either way.
	 */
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
		if(result==0)
		  connectedServer = server;
		showMessage(error.getStringValue(), (result == 0));
		return result;
	}

	/**
	 * Logs in to a database alias and, on success, saves the user and alias and initialises the
	 * cache lock with the server, alias and user.
	 */
	public int loginDatabase(String userName, String password,
						String alias, byte[] key,
						TransferSettings keyChanged, TransferSettings keyIndex,
						TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		showMessage("Logging in database...", true);
		result = super.connectWithKey(userName, password, alias, key,
						keyChanged, keyIndex, cancelled, message);
		if(result==0)
		{
		  loginUser = userName;
		  loginAlias = alias;
		  // connectedServer is empty unless connectToServer has succeeded first.
		  cache.initLock(connectedServer, loginAlias, loginUser);
		}
		showMessage(message.getStringValue(), (result == 0));
		return result;
	}

	/**
	 * Returns true when token contains any character of sep. For example, "a:b" checked against 12
	 * characters, with ':' at index 1, sums to 1 - 11 = -10, not -12, so the result is true.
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
	 * Returns 0 when path exists, after creating it and any missing parents if needed, or
	 * ESAW_CREATELOCALDIRECTORYFAILED if it still does not exist. A file already at path also
	 * counts as existing.
	 */
	private int ensureDirectory(String path)
	{
		int ret;
		File directory = new File(path);
		if (directory.exists()) {
			ret = 0;
		}
		else {
			directory.mkdirs();
			if (!directory.exists()) {
				ret = ErrorCodes.ESAW_CREATELOCALDIRECTORYFAILED;
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * Returns the parent of a local path after stripping trailing separators, so "/w/a/b/" gives
	 * "/w/a" where the separator is '/'. An empty path gives null, and so does a path with no
	 * parent.
	 */
	private String getLocalParentPath(String childPath)
	{
		if(childPath.compareToIgnoreCase("")==0)
			return null;
		while (childPath.endsWith(File.separator))
		{
		    int endIndex = childPath.length()-1;
		    childPath = childPath.substring(0,endIndex);
		}
		File childFile = new File(childPath);
      	return childFile.getParent();
	}

	/**
	 * Returns the last name of a local path after stripping trailing separators, so "/w/lib/"
	 * gives "lib" where the separator is '/'. An empty path gives null.
	 */
	private String getFileName(String filePath)
	{
		if(filePath.compareTo("")==0)	
			return null;
		// strip every trailing separator
		while(filePath.substring(filePath.length()-1).compareToIgnoreCase(File.separator)==0)
		{
			int endIndex = filePath.length()-1;
      		filePath = filePath.substring(0,endIndex);
		}
		File file = new File(filePath);
      	return file.getName();
	}

	/**
	 * Sends the new password through the inherited call and shows the result message.
	 */
	public int changePassword(String newPassword, TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		showMessage("Changing password...", true);
		result = super.setNewPassword(newPassword, cancelled, message);
		showMessage(message.getStringValue(),(result == 0));
		return result;
	}

	/**
	 * Resolves the jar name against the current working directory and writes that path into the
	 * holder, for messages, even when the file is missing. Returns whether the file exists.
	 */
	private boolean hasMergeHeroJar(TransferSettings mergeHeroJar) throws IOException
	{
		String curPath = (new File(".")).getCanonicalPath();
		curPath = curPath + (curPath.endsWith(File.separator)? "" : File.separator) + "MergeHero.jar";
		File jarFile = new File(curPath);
		mergeHeroJar.setStringValue(curPath);
		return jarFile.exists();
	}

	/**
	 * Checks in the files of a project: it builds a fresh cache of the project tree from the
	 * server, lists the project's files with their local paths, and passes both lists to
	 * checkInFileList.
	 */
	public int checkInProject(String projectPath, String localPath, boolean recursive, boolean useWorkingFolders,
			boolean keepCheckedOut, boolean removeLocal, boolean readOnly, 
			int eol, int unchangedFiles,
			String comment, TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		// A separate DirectoryCache holds the server listing, so the walk does not change this
		// object's cache.
		DirectoryCache projectCache = new DirectoryCache();
		ensureCached(projectPath, projectCache);
		result = getSubItemsInfo(projectPath, recursive, useWorkingFolders, projectCache, cancelled, message);
		if(result!=0)
			return result;
		StringList remotePaths = new StringList();
		StringList localPaths = new StringList();
		// Operation 2 labels messages "Checking in", and createFolder false means no local folders
		// are made.
		result = collectFiles(projectPath, localPath, recursive, useWorkingFolders, 
			2, false, remotePaths, localPaths, projectCache);
		if(result!=0)
			return result;
		result = checkInFileList(remotePaths, localPaths, keepCheckedOut, removeLocal, readOnly, 
			eol, unchangedFiles, 
			comment, new TransferSettings(), cancelled, message);
		return result;
	}

	public int deployWebProject(String projectPath, boolean enabled,
								TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		showMessage("Deploying web project " + projectPath + "..." , true);
		result = super.deployProject(projectPath, enabled, cancelled, message);
		showMessage(message.getStringValue(), (result == 0));
		return result;
	}

	public int getDatabaseAliases(StringList aliases, TransferSettings cancelled,
									TransferSettings message)
	{
		int result =0;
		disconnect();
		showMessage("Getting the database aliases...", true);
		result = super.listDatabases(aliases, cancelled, message);
		showMessage(message.getStringValue(), (result == 0));
		return result;
	}

	private void replayTimestamps(FileRecordList records)
	{
		for(int i=0; i < records.size(); i++)
		{
		  	FileRecord record = ((FileRecord)records.get(i));
		  	storeFileEntry(record.remotePath, record.localPath, record.size, record.flags, record.create, record.changeTime,
			record.modifiedTime, record.changeRevision, record.createdTime);
		}
	}

	private boolean isExistingDirectory(String filesystemPath)
	{
		boolean exists =false;
		File dir = new File(filesystemPath); 
		if (dir.isDirectory() && dir.exists()) 
		    exists=true; 
		return exists;
    }

	/**
	 * Gets the latest version of every file in a project, listing the files from a fresh cache of
	 * its tree as checkInProject does.
	 */
	public int getProject(String projectPath, String localPath,
			boolean recursive, boolean useWorkingFolders,
			boolean writable, int replaceWritable,
			int eol, int fileTimeMode,
            TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		DirectoryCache projectCache = new DirectoryCache();
		ensureCached(projectPath, projectCache);
		result = getSubItemsInfo(projectPath, recursive, useWorkingFolders, projectCache, 
			cancelled, message);
		if(result!=0)
			return result;
		StringList remotePaths = new StringList();
		StringList localPaths = new StringList();
		// Operation 0 labels messages "Getting", and createFolder true makes each local folder
		// first.
		result = collectFiles(projectPath, localPath, recursive, useWorkingFolders, 
			0, true, remotePaths, localPaths, projectCache);
		if(result!=0)
			return result;
		return getLatestFileList(remotePaths, localPaths, writable, replaceWritable, eol, 
			fileTimeMode, cancelled, message);
	}

	/**
	 * Sets the file's modified time. A read-only file is made writable, stamped, and made
	 * read-only again.
	 */
	private void setFileTime(String fileName, Calendar modifiedTime)
	{
		File file = new File(fileName);
		if(!file.canWrite())
		{
			setFileReadOnly(fileName, false);
			long time = modifiedTime.getTimeInMillis();
			file.setLastModified(time);
			file.setReadOnly();
		}
		else
		{
			long time = modifiedTime.getTimeInMillis();
			file.setLastModified(time);
		}
	}

	/**
	 * The file ends writable when either flag is set, and read-only otherwise.
	 */
	private void setWritable(String fileName, boolean writable, boolean alsoWritable)
	{
		setFileReadOnly(fileName, !(writable||alsoWritable));
	}

	/**
	 * Returns the web project lists to the caller without touching the cache, unlike
	 * fetchWebProjects.
	 */
	public int getWebProjects(StringList localPaths, StringList remotePaths, TransferSettings message)
	{
		int result = 0;
		disconnect();
		TransferSettings cancelled = new TransferSettings();
		showMessage("Get web projects...", true);
		result = super.listWebProjects(localPaths, remotePaths, cancelled, message);
		showMessage(message.getStringValue(), result == 0);
		return result;
	}

	/**
	 * Labels one project at the current time; unlike labelItems, it does not update the cache.
	 */
	public int labelItem(String projectPath, String label, String comment,
			TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		showMessage("Labeling " + projectPath + "..." , true);
		result = super.applyLabel(projectPath, label, comment, Calendar.getInstance(),
			cancelled, message);
		showMessage(message.getStringValue(), result == 0);
		return result;
	}

	/**
	 * Checks out every file in a project, listing the files from a fresh cache of its tree.
	 */
	public int checkOutProject(String projectPath, String localPath,
								String comment, boolean useFilter,
								boolean recursive, boolean useWorkingFolders,
								int replaceWritable,
								int eol,
								int fileTimeMode, TransferSettings cancelled, TransferSettings message)
	{
		int result = 0;
		disconnect();
		DirectoryCache projectCache = new DirectoryCache();
		ensureCached(projectPath,projectCache);
		result = getSubItemsInfo(projectPath, recursive, useWorkingFolders, 
			projectCache, cancelled, message);
		if (result!=0)
            return result;
		StringList remotePaths = new StringList();
		StringList localPaths = new StringList();
		// Operation 1 labels messages "Checking out", and createFolder true makes each local
		// folder first.
		result = collectFiles(projectPath, localPath, recursive, useWorkingFolders,
			1,true,remotePaths, localPaths,projectCache);
		if (result!=0)
            return result;
		return checkOutFileList(remotePaths, localPaths, comment, useFilter, 
			replaceWritable, eol, fileTimeMode,
			new TransferSettings(), cancelled, message);
	}

	/**
	 * Undoes the check-out of every file in a project, listing the files from a fresh cache of its
	 * tree; no local folders are created.
	 */
	public int undoCheckOutProject(String projectPath, String localPath, boolean recursive, boolean useWorkingFolders, int mode, int changedFiles, boolean readOnly, int eol, TransferSettings cancelled, TransferSettings message) 
	{
		disconnect();
		
		DirectoryCache projectCache = new DirectoryCache();
		ensureCached(projectPath, projectCache);
		
		int ret = getSubItemsInfo(projectPath, recursive, useWorkingFolders, projectCache, cancelled, message);
		if (ret != 0)
			return ret;
	    
		StringList localPaths = new StringList();
		StringList remotePaths = new StringList();
		
		ret = collectFiles(projectPath, localPath, recursive, useWorkingFolders, OPERATION_UNDO_CHECK_OUT, false, remotePaths, localPaths, projectCache);
		if (ret != 0)
		 	return ret;
				
		return undoCheckOutFileList(remotePaths, localPaths, mode, changedFiles, readOnly, eol, cancelled, message);
	}

	public int updateFileList(String projectPath, TransferSettings cancelled, TransferSettings message)
	{
		disconnect();
		
		// The result message comes from message and is shown as a success only when ret is 0.
		showMessage("Updating file list of " + projectPath + "...", true);
		
		// MODE_FILES is mode 2, which refreshes only the files directly under projectPath.
		int ret = setItemState(projectPath, MODE_FILES, cancelled, message);
		
		showMessage(message.getStringValue(), ret == 0);
		
		return ret;
	}

	/**
	 * Appends the indexes of the file chain under startIndex, in chain order: it starts at
	 * fileListHead and follows nextIndex until -1.
	 */
	private void appendFileChain(int startIndex, IntList indices, FileCheckInfoList items) 
	{
		int mark = ((FileCheckInfo)items.get(startIndex)).fileListHead;
		
		while (mark != -1) 
		{
			indices.add(new Integer(mark));
			mark = ((FileCheckInfo)items.get(mark)).nextIndex;
		}
	}

	/**
	 * Same chain walk over nodes, starting at firstProject and linked through nextSibling.
	 */
	private void appendDirChain(int startIndex, IntList indices, SubItemList nodes)
	{
		int idx = ((SubItemNode)nodes.get(startIndex)).firstProject;
		
		while (idx != -1) 
		{
			indices.add(new Integer(idx));
			idx = ((SubItemNode)nodes.get(idx)).nextSibling;
		}
	}

	/**
	 * Same walk as appendFileChain, but starting at folderListHead.
	 */
	private void appendFolderChain(int startIndex, IntList indices, FileCheckInfoList items) 
	{
		int mark = ((FileCheckInfo)items.get(startIndex)).folderListHead;
		
		while (mark != -1) 
		{
			indices.add(new Integer(mark));
			mark = ((FileCheckInfo)items.get(mark)).nextIndex;
		}
	}

	/**
	 * Same as appendDirChain but starting at firstFile.
	 */
	private void appendDirFileChain(int startIndex, IntList indices, SubItemList nodes)
	{
		int idx = ((SubItemNode)nodes.get(startIndex)).firstFile;
		
		while (idx != -1) 
		{
			indices.add(new Integer(idx));
			idx = ((SubItemNode)nodes.get(idx)).nextSibling;
		}
	}

	/**
	 * True when the process cannot write the file, which includes a missing file.
	 */
	private boolean isReadOnly(String source)
	{
		File file = new File(source);
		return !file.canWrite();
	}

	/**
	 * Locks the cache and reloads it if the cache file has changed. On success the lock stays
	 * held, and the caller must finish with commitCache to write the cache and release the lock.
	 */
	private int updateCacheFile(TransferSettings response)
	{
		if (!cache.lock(response)) {
			return ErrorCodes.ESAW_READLOCALCACHEFILEFAILED;
		}
		
		// A failed reload writes the cache, replaces the message and releases the lock before
		// returning.
		if (!cache.reloadIfChanged(true, response)) {
			cache.writeCacheFile(response);
			response.setStringValue("Failed to update cache file. Please try again later");
			cache.unlock();
			return ErrorCodes.ESAW_READLOCALCACHEFILEFAILED;
		}
		
		return 0;
	}

	/**
	 * Builds a temp path: base "/tmp" and name "x.c1" give "/tmp/~_~_~_x.c1", followed by the
	 * current milliseconds and "~~~.tmp". An empty base gives null.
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
	 * Returns the file's modified time, or the current time when the file is missing or the lookup
	 * throws.
	 */
	private Calendar getFileTime(String filePath)
	{
		long timeValue = 0;
		
		try
		{
			File file = new File(filePath);
			
			if( !file.exists() )
				timeValue = System.currentTimeMillis();
			else
				timeValue = file.lastModified();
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
	 * Makes sure sourcePath and its ancestors are directories in targetCache, creating the missing
	 * ones from the top down by recursing on the parent first. Returns true when the path was
	 * already there, otherwise the result of the last createDirectory.
	 */
	private boolean ensureCached(String sourcePath, DirectoryCache targetCache)
	{
		if (targetCache.exists(sourcePath)) {
			return true;
		}
		
		String parentPath = getParentPath(sourcePath);
		String projName = extractProjectName(sourcePath);
		boolean result = ensureCached(parentPath, targetCache);
		if (!result) {
			return false;
		}
		
		return targetCache.createDirectory(parentPath, projName);
	}

	/**
	 * Adds a directory entry for sourcePath to this object's cache when it has none.
	 */
	private void cacheFile(String sourcePath)
	{
		if (!cache.exists(sourcePath)) {
			String parentPath = getParentPath(sourcePath);
			String projName = extractProjectName(sourcePath);
			cache.createDirectory(parentPath, projName);
		}		
	}

	/**
	 * Writes the cache and releases the lock in both outcomes; a failed write returns
	 * ESAW_WRITELOCALCACHEFILEFAILED.
	 */
	private int commitCache(TransferSettings response)
	{
		if (!cache.writeCacheFile(response)) {
			cache.unlock();
			return ErrorCodes.ESAW_WRITELOCALCACHEFILEFAILED;
		}
		
		cache.unlock();
		
		return 0;
	}

	/**
	 * Returns the parent folder of a local path, or null for an empty path or one without a
	 * parent.
	 */
	private String getFileParent(String name)
	{
		if (name.compareTo("") == 0)
			return null;
		
		File file = new File(name);
		return file.getParent();
	}

	// Maps a percentage of the current step onto the overall progress range.
	public void setProgressPercent(int percent)
	{
		// Worked example: with a 20-85 slice, 50 percent gives 20 + 65 * 50 / 100 = 20 + 32 = 52
		// in integer arithmetic.
		progressValue = progressStart + (progressEnd - progressStart) * percent / 100;
		onProgress(progressValue);
	}

	/**
	 * Receives overall progress. Every direct call in this class passes a value from 0 to 100;
	 * setProgressPercent passes whatever its mapping gives.
	 */
	abstract protected void onProgress(int value);

	/**
	 * Shows one message; succeeded marks it as a success or a failure.
	 */
	abstract protected void showMessage(String info, boolean succeeded);

	/**
	 * Called by addFiles about a deleted copy. The first holder carries the choice (0 cancels, 2
	 * recovers, 3 purges), the second whether it is kept, and the last argument the prompt text.
	 */
	abstract protected void onFileAdded(TransferSettings response, TransferSettings progress, String path);

	/**
	 * Called by checkInFiles about an unchanged file, with the choice and keep holders first and
	 * the prompt text last.
	 */
	abstract protected void onFileRemoved(TransferSettings response, TransferSettings progress, String path);

	/**
	 * Called about a local file that a transfer would overwrite. isDownload is true from
	 * resolveCheckIn for a file the user has checked out, and false in the other calls.
	 */
	abstract protected void onFileChanged(TransferSettings response, TransferSettings progress, boolean isDownload, String path);

	/**
	 * Called by undoCheckOutFiles about a changed local copy, with the choice and keep holders
	 * first and the prompt text last.
	 */
	abstract protected void onFileError(TransferSettings response, TransferSettings progress, String path);

	/**
	 * Writes path into the holder for use in messages and returns whether the file exists.
	 */
	private boolean checkExists(String path, TransferSettings response)
	{
		File file = new File(path);
		
		response.setStringValue(path);
		
		return file.exists();
	}

	public int getProjectAtDate(String projectPath, String localPath, Calendar date, boolean recursive, boolean writable, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message) 
	{
		super.disconnect();
		
		// Passes the given time with version 0 and false; getProjectAtVersion passes the
		// version with the current time and true.
		return downloadFolder(projectPath, localPath, 0, date, false, recursive, writable, replaceWritable, eol, fileTimeMode, cancelled, message);
	}

	/**
	 * Gets a project as it was at a version; the current time is passed only to fill the date
	 * argument.
	 */
	public int getProjectAtVersion(String projectPath, String localPath, int version, boolean recursive, boolean writable, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message) 
	{	
		super.disconnect();
		
		return downloadFolder(projectPath, localPath, version, Calendar.getInstance(), true, recursive, writable, replaceWritable, eol, fileTimeMode, cancelled, message);
	}

	/**
	 * Queues one deferred storeFileEntry call, with the arguments in the same order as
	 * storeFileEntry's.
	 */
	private void addFileRecord(String remotePath, String localPath, int size, int flags, boolean create, boolean changeTime, Calendar modifiedTime, boolean changeRevision, Calendar createdTime, FileRecordList records)
	{
		FileRecord record = new FileRecord();
		record.remotePath = remotePath;
		record.localPath = localPath;
		record.size = size;
		record.flags = flags;
		record.create = create;
		record.changeTime = changeTime;
		record.modifiedTime = modifiedTime;
		record.changeRevision = changeRevision;
		record.createdTime = createdTime;
		records.add(record);		
	}

	/**
	 * Public entry to downloadFile.
	 */
	public int fetchFileVersion(String folderPath, String itemName, int version, String localPath, boolean writable, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message)
	{
		disconnect();
		
		return downloadFile(folderPath, itemName, version, localPath, writable, replaceWritable, eol, fileTimeMode, cancelled, message);
	}

	/**
	 * Public entry to getLatestFiles; remotePaths and localPaths are paired by index.
	 */
	public int getLatestFileList(StringList remotePaths, StringList localPaths, boolean writable, int replaceWritable, int eol, int fileTimeMode, TransferSettings cancelled, TransferSettings message) 
	{
		disconnect();
		
		return getLatestFiles(remotePaths, localPaths, writable, replaceWritable, eol, fileTimeMode, cancelled, message);
	}

	/**
	 * Deletes the file, ignoring whether the delete worked.
	 */
	private void deleteFile(String path)
	{		
		File file = new File(path);
		
		file.delete();
	}

	/**
	 * Public entry to checkInFiles; response is not forwarded.
	 */
	public int checkInFileList(StringList remotePaths, StringList localPaths, boolean keepCheckedOut, boolean removeLocal, boolean readOnly, int eol, int unchangedFiles, String comment, TransferSettings response, TransferSettings cancelled, TransferSettings message)
	{
		disconnect();
		
		return checkInFiles(remotePaths, localPaths, keepCheckedOut, removeLocal, readOnly, eol, unchangedFiles, comment, cancelled, message);
	}

	/**
	 * Public entry to checkOutFiles; response is not forwarded.
	 */
	public int checkOutFileList(StringList remotePaths, StringList localPaths, String comment, boolean useFilter, int replaceWritable, int eol, int fileTimeMode, TransferSettings response, TransferSettings cancelled, TransferSettings message)
	{
		disconnect();
		
		return checkOutFiles(remotePaths, localPaths, comment, useFilter, replaceWritable, eol, fileTimeMode, cancelled, message);
	}

	/**
	 * Public entry to undoCheckOutPaths. Mode 2 deletes discarded local copies, and other modes
	 * download them again.
	 */
	public int undoCheckOutFileList(StringList remotePaths, StringList localPaths, int mode, int changedFiles, boolean readOnly, int eol, TransferSettings cancelled, TransferSettings message) 
	{
		disconnect();
		
		return undoCheckOutPaths(remotePaths, localPaths, mode, changedFiles, readOnly, eol, cancelled, message);
	}

	/**
	 * Returns 0 when the first 16 bytes of the file's digest match fileContent, and 1 otherwise.
	 */
	private int getFileDigest(String filePath, byte[] fileContent)
	{
		Hasher hasher = new Hasher();
		return compareBytes(hasher.hash(filePath), fileContent, 16);
	}

	/**
	 * True for files and folders alike.
	 */
	private boolean fileExists(String filePath)
	{
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Writes value into the path field of the cached entry for key.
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
		File file = new File(filePath);
		
		return file.length();
	}

	/**
	 * Refreshes folders down to two levels below projectPath, the mode-1 scope of
	 * updateProjectTree.
	 */
	public int listFiles(String projectPath, TransferSettings cancelled, TransferSettings message) 
	{
		disconnect();
		
		return updateProjectTree(projectPath, cancelled, message, true);
	}

	/**
	 * Maps the listing's status to type, modifiedTime to created time, description to owner and
	 * attributes to size.
	 */
	private void writeFileRecord(String filePath, FileCheckInfo item)
	{
		updateCacheEntry(filePath, item.status, item.modifiedTime, item.description, item.attributes);
	}

	/**
	 * Moves a local file by copying it and then deleting the original; if the copy fails, the
	 * original stays.
	 */
	protected void renameFile(String oldName,String newName)
	{			
		if(copyFile(new File(oldName), new File(newName)))
			new File(oldName).delete();
	}

	/**
	 * Sets the slice used by setProgressPercent; onProgress is not called here.
	 */
	private void setProgressRange(int start, int end)
	{
		progressStart = start;
		progressEnd = end;
	}
}
