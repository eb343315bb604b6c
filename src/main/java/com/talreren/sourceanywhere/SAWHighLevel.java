package com.talreren.sourceanywhere;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner
{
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

    private class FileEntryList extends ArrayList
    {
        private static final long serialVersionUID = 1L;

        FileEntryList()
        {
        }

        /**
         * Elements that are not FileEntry, including null, are dropped without notice.
         */
        public void add(int index, Object element)
        {
            if (!(element instanceof FileEntry))
                return;
            super.add(index, element);
        }

        /**
         * Returns false and leaves the list unchanged for anything that is not a FileEntry,
         * including null.
         */
        public boolean add(Object element)
        {
            if (!(element instanceof FileEntry))
                return false;
            return super.add(element);
        }

        /**
         * Since element is already typed FileEntry, only null fails the check, giving null instead
         * of the old element.
         */
        public Object replace(int index, FileEntry element)
        {
            if (!(element instanceof FileEntry))
                return null;
            else
                return (FileEntry)super.set(index, element);
        }
    }

    private class CalendarList extends ArrayList
    {
        private static final long serialVersionUID = 1L;

        CalendarList()
        {
        }

        /**
         * Elements that are not Calendar, including null, are dropped without notice.
         */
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
         * A null element leaves the list unchanged and yields a new Calendar for the current time
         * instead of the replaced one.
         */
        public Object replace(int index, Calendar element)
        {
            if (!(element instanceof Calendar))
                return Calendar.getInstance();
            else
                return (Calendar)super.set(index, element);
        }
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_RECURSIVE = 1;
    private static final int MODE_2 = 2;
    private static final int MODE_3 = 3;

    private static final int KIND_FILE = 0;
    private static final int KIND_FOLDER = 1;
    private static final int KIND_LINK = 2;
    private static final int KIND_OTHER = 3;
    private static final int KIND_UNKNOWN = 4;

    private static final int NO_VALUE = -1;
    private static final int MAX_PATH_LENGTH = 260;

    /**
     * Static, so a change applies to every instance.
     */
    private static int batchSize = 500;
    private String currentFolder;
    private String lastName;
    private int operationState;
    private String baseName;
    private int completedCount;
    private int failedCount;
    protected DirectoryCache cache;
    {
        currentFolder = "";
        baseName = "";
        cache = new DirectoryCache();
    }

    private static final int ERROR_NONE = 0;
    private static final int ERROR_30002 = 30002;
    private static final int ERROR_30003 = 30003;
    private static final int ERROR_30005 = 30005;
    private static final int ERROR_30006 = 30006;
    private static final int ERROR_30007 = 30007;
    private static final int ERROR_30008 = 30008;
    private static final int ERROR_30011 = 30011;
    private static final int ERROR_30012 = 30012;
    private static final int ERROR_30013 = 30013;
    private static final int ERROR_30014 = 30014;
    private static final int ERROR_30015 = 30015;
    private static final int ERROR_30016 = 30016;
    private static final int ERROR_30017 = 30017;
    private static final int ERROR_30024 = 30024;
    private static final int ERROR_30025 = 30025;
    private static final int ERROR_30026 = 30026;

    /**
     * Checks out the files named in localNames, whose local paths sit at the same index in
     * fileNames, so fileNames needs at least as many entries. Progress moves through 0-5, 5-10,
     * 10-20, 20-85 and 85-100. A nonzero error, or a set bool in transferSettings, ends the run
     * early and returns that code.
     */
    private int checkOutFiles(StringList localNames, StringList fileNames, String projectFolder, boolean useFilter, int filterMode, int checkoutMode, int conflictAction, TransferSettings transferSettings, TransferSettings resultTextSetting)
    {
        // An empty request reports Completed and returns without touching the progress range.
        if (localNames.size() == 0)
        {
            resultTextSetting.setStringValue("Completed");
            showMessage("Checking out files... : Completed", true);
            return ERROR_NONE;
        }

        setProgressRange(0, 100);
        setProgressRange(0, 5);
        onProgress(5);
        setProgressRange(5, 10);

        // look up the properties of the requested items.
        ItemEntryList items = new ItemEntryList();
        StringList localPathList = new StringList();
        // items and localPathList grow together, so index i in one matches index i in the other in
        // the loop below.
        for (int i = 0; i < localNames.size(); i++)
        {
            String str = (String)localNames.get(i);
            TransferStatus item = new TransferStatus();
            item.message = str;
            items.add(item);
            localPathList.add(fileNames.get(i));
        }

        {
            int ret = getFileProperties(items, transferSettings, resultTextSetting);
            // A set bool in transferSettings also stops the run, returning ERROR_NONE if the
            // lookup itself did not fail.
            if (ret != ERROR_NONE || transferSettings.getBoolValue())
            {
                showMessage("Check out files... : " + resultTextSetting.getStringValue(), false);
                return ret;
            }
        }

        StringList fileNamesToDownload = new StringList();
        TransferItemList fileInfoList = new TransferItemList();
        FileEntryList fileEntryList = new FileEntryList();
        TransferSettings overwriteMode = new TransferSettings();
        overwriteMode.setIntValue(filterMode);
        TransferSettings changedModeFlag = new TransferSettings();
        changedModeFlag.setBoolValue(false);
        for (int i = 0; i < items.size(); i++)
        {
            TransferStatus itemStatus = (TransferStatus)items.get(i);
            // Only items whose hasError flag is set go on; every other item is reported as not
            // found.
            if (!itemStatus.hasError)
            {
                showMessage("Checking out " + itemStatus.message  + "... : " + itemStatus.message + " not found", false);
                continue;
            }

            if (itemStatus.isComplete)
            {
                showMessage("Checking out " + itemStatus.message + "... : " + "You currently have file " + itemStatus.message + " checked out", false);
                continue;
            }

            CryptoSettings entry = new CryptoSettings();
            String fileName = (String)localPathList.get(i);
            File file = new File(fileName);
            // isEnabled records whether a local copy already exists; a directory at that path
            // skips the item.
            if (!file.exists())
                entry.isEnabled = false;
            else if (file.isDirectory())
            {
                showMessage("Checking out " + itemStatus.message + "... : " + "Exists a same name of directory with  " + fileName, false);
                continue;
            }
            else
                entry.isEnabled = true;

            entry.username = itemStatus.message;
            entry.revision = 0;
            // fileInfoList and fileNamesToDownload always grow together, so later loops share one
            // index.
            fileInfoList.add(entry);
            fileNamesToDownload.add(fileName);
        }
        onProgress(10);
        setProgressRange(10, 20);

        TokenList checkoutFileList = new TokenList();

        // With useFilter nothing is transferred or hashed; every item is queued as not checked
        // out, with version and flags set to NO_VALUE.
        if (useFilter)
        {
            for (int i = 0; i < fileInfoList.size(); i++)
            {
                CryptoSettings entry = (CryptoSettings)fileInfoList.get(i);
                String fileName = (String)fileNamesToDownload.get(i);

                ProjectState item = new ProjectState();
                item.name = entry.username;
                item.path = fileName;
                item.isCheckedOut = false;
                item.isBinary = 0;

                String parent = getParentPath(fileName);
                int folderStatus = ensureDirectory(parent);
                // A failed folder skips the item before either list is appended, so
                // checkoutFileList and fileEntryList stay the same length and order; the cache
                // loop depends on this.
                if (folderStatus != 0)
                {
                    showMessage("Getting " + entry.username + " ... : Failed to create Folder " + parent, false);
                    continue;
                }

                checkoutFileList.add(item);
                // record the entry as a new file.
                FileEntry fileEntry = new FileEntry();
                fileEntry.version = NO_VALUE;
                fileEntry.flags = NO_VALUE;
                fileEntry.localPath = fileName;
                fileEntry.name = entry.username;
                fileEntryList.add(fileEntry);
            }
        }
        else
        {
            int ret = 0;
            if (0 != (ret = transferWithProgress(fileInfoList, checkoutMode, transferSettings, resultTextSetting, 10, 20)) || transferSettings.getBoolValue())
            {
                showMessage("Check out files... : " + resultTextSetting.getStringValue(), false);
                return ret;
            }
            for (int i = 0; i < fileInfoList.size(); i ++ )
            {
                CryptoSettings entry = (CryptoSettings)fileInfoList.get(i);
                String fileName = (String)fileNamesToDownload.get(i);

                // A nonzero timeout marks a failed transfer for this item; salt holds the text
                // reported for it.
                if (entry.timeout != 0)
                {
                    showMessage("Checking out " + entry.username + "... : " + entry.salt, false);
                    continue;
                }

                if (!entry.isEnabled)
                {
                    // need to download this file. store as the item
                    ProjectState item = new ProjectState();
                    item.name = entry.username;
                    item.path = fileName;
                    item.isCheckedOut = true;
                    item.isBinary = entry.status;

                    checkoutFileList.add(item);
                    // record the entry as a new file.
                    FileEntry fileEntry = new FileEntry();
                    fileEntry.version = entry.revision;
                    fileEntry.flags = entry.revision;
                    fileEntry.localPath = fileName;
                    fileEntry.name = entry.username;
                    fileEntryList.add(fileEntry);
                }
                else
                {
                    // compare the local file's digest with the item's one.
                    Hasher hasher = new Hasher();
                    byte iv[] = hasher.computeDigest(fileName);

                    // Only the first 16 bytes of the two digests are compared.
                    boolean isEqual = (0 == compareBytes(entry.iv, iv, 16));

                    // An identical local copy is queued with isCheckedOut false.
                    if (isEqual)
                    {
                        ProjectState item = new ProjectState();
                        item.name = entry.username;
                        item.path = fileName;
                        item.isCheckedOut = false;
                        item.isBinary = entry.status;
                        checkoutFileList.add(item);

                        // record the entry as a new file.
                        FileEntry fileEntry = new FileEntry();
                        fileEntry.version = entry.revision;
                        fileEntry.flags = entry.revision;
                        fileEntry.localPath = fileName;
                        fileEntry.name = entry.username;
                        fileEntryList.add(fileEntry);
                    }
                    else
                    {
                        // should check if user like to change this file's write mode
                        // if so, change it, otherwise, ignore it.
                        boolean readonly = isReadOnly(fileName);
                        ProjectState item = new ProjectState();
                        item.name = entry.username;
                        item.path = fileName;
                        item.isCheckedOut = true;
                        item.isBinary = entry.status;

                        // A read-only local copy that differs keeps isCheckedOut true and asks
                        // nothing; only a writable copy consults overwriteMode.
                        if (!readonly)
                        {
                            // display the message, and ask user to change it.
                            // change the flag of item.isCheckedOut base on the argument.
                            if (overwriteMode.getIntValue() == 1)
                            {
                                // show the message.

                                String msg = "Your working folder contains a writable copy of " + fileName;
                                onFileChanged(overwriteMode, changedModeFlag, false, msg);
                            }
                            // Mode 0 aborts the whole checkout, not just this file.
                            if (overwriteMode.getIntValue() == 0)
                                return ERROR_30016;
                            switch (overwriteMode.getIntValue())
                            {
                            case 2:
                                item.isCheckedOut = true;
                                break;

                            case 3:
                                item.isCheckedOut = false;
                                break;

                            case 4:
                                item.isCheckedOut = false;
                                break;

                            case 0:
                                return ERROR_30016;

                            // Mode 1 still in place after asking, or any unknown mode, also ends
                            // the run with ERROR_30016; the assert only fires when assertions are
                            // enabled.
                            case 1:
                            default:
                                assert(false);
                                return ERROR_30016;
                            }
                        }

                        // Unless changedModeFlag was set, the mode goes back to filterMode so the
                        // next writable copy is asked again; once set, the chosen mode holds for
                        // the rest of the files.
                        if (!changedModeFlag.getBoolValue())
                            overwriteMode.setIntValue(filterMode);

                        String parent = getParentPath(fileName);
                        int folderStatus = ensureDirectory(parent);
                        if (folderStatus != 0)
                        {
                            showMessage("Checking out " + entry.username + " ... : Failed to create Folder " + parent, false);
                            continue;
                        }

                        checkoutFileList.add(item);
                        // record the entry.
                        FileEntry fileEntry = new FileEntry();
                        // Items not checked out store NO_VALUE as version, which storeFileEntry
                        // later receives.
                        if (item.isCheckedOut)
                            fileEntry.version = entry.revision;
                        else
                            fileEntry.version = NO_VALUE;
                        fileEntry.flags = entry.revision;
                        fileEntry.localPath = fileName;
                        fileEntry.name = entry.username;
                        fileEntryList.add(fileEntry);
                    }
                }
            }
        }

        onProgress(20);
        setProgressRange(20, 85);
        if (checkoutFileList.size() > 0)
        {
            // Larger lists go out in batches of batchSize. Each full batch takes step * batchSize
            // points of progress; for 1200 items step is 65/1200, so each batch adds 27 and the
            // ranges run 20-47 and 47-74.
            if (checkoutFileList.size() > batchSize)
            {
                int total = checkoutFileList.size();
                int nProgress = 20;
                double step = (85 - 20) / (double)total;
                int nCount = 0;
                int ret = 0;

                TokenList list = new TokenList();
                // nCount counts full batches already sent, so nCount * batchSize is the index in
                // checkoutFileList of the first item in the current batch.
                for (int i = nCount = 0; i < checkoutFileList.size(); i++)
                {
                    list.add((ProjectState)checkoutFileList.get(i));
                    if (list.size() == batchSize)
                    {
                        int newProgress = nProgress + (int)(step * batchSize);
                        setProgressRange(nProgress, newProgress);
                        nProgress = newProgress;
                        ret = uploadFiles(list, projectFolder, checkoutMode, conflictAction, transferSettings, resultTextSetting);
                        if (ret != ERROR_NONE || transferSettings.getBoolValue())
                        {
                            // Progress is pushed to 100 before any early return from an upload.
                            onProgress(100);
                            showMessage("Check out files... : " + resultTextSetting.getStringValue(), false);
                            return ret;
                        }
                        // update checkoutFileList.
                        for (int j = 0; j < list.size(); j ++)
                            checkoutFileList.set(j + nCount * batchSize, list.get(j));
                        list.clear();
                        nCount ++;
                    }
                }
                // The remaining items, fewer than batchSize, start at index nCount * batchSize.
                if (list.size() > 0)
                {
                    setProgressRange(nProgress, 90);

                    ret = uploadFiles(list, projectFolder, checkoutMode, conflictAction, transferSettings, resultTextSetting);
                    if (ret != ERROR_NONE || transferSettings.getBoolValue())
                    {
                        onProgress(100);
                        showMessage("Check out files... : " + resultTextSetting.getStringValue(), false);
                        return ret;
                    }
                    // update checkoutFileList.
                    for (int j = 0; j < list.size(); j ++)
                        checkoutFileList.set(j + nCount * batchSize, list.get(j));
                }
            }
            else
            {
                int ret = 0;
                ret = uploadFiles(checkoutFileList, projectFolder, checkoutMode, conflictAction, transferSettings, resultTextSetting);
                if (ret != ERROR_NONE || transferSettings.getBoolValue())
                {
                    onProgress(100);
                    showMessage("Check out files... : " + resultTextSetting.getStringValue(), false);
                    return ret;
                }
            }
        }
        onProgress(85);
        setProgressRange(85, 100);
        // The cache is touched only when something was queued; updateCacheFile runs before the
        // per-item updates and commitCache after them.
        if (checkoutFileList.size() != 0)
        {
            int ret = 0;
            // update the cache file.
            if ((ret = updateCacheFile(resultTextSetting)) != ERROR_NONE)
            {
                showMessage(resultTextSetting.getStringValue(), false);
                return ret;
            }
            for (int i = 0; i < checkoutFileList.size(); i ++)
            {
                ProjectState item = (ProjectState)checkoutFileList.get(i);
                // only items with a zero index are recorded.
                if (item.index != 0)
                    continue;
                if (!useFilter)
                {
                    // Clears read-only on the local copy before its entry is stored.
                    setFileReadOnly(item.path, false);
                    Calendar lastModified = resolveTimestamp(item.path, item.lastAccessed, item.lastModified, conflictAction);
                    // the entry recorded for this item.
                    FileEntry entry = (FileEntry)fileEntryList.get(i);
                    storeFileEntry(item.name, item.path, item.revision, entry.version, true, true, lastModified, true, item.lastModified);
                }
                else
                {
                    File file = new File(item.path);
                    // In the filter case the file may never have been written, so read-only is
                    // cleared only if it exists.
                    if (file.exists())
                        setFileReadOnly(item.path, false);
                }

                // update cache entry.
                String parent = getParentPath(item.path);
                setCacheEntryValue(item.name, parent);
                updateCacheEntry(item.name, item.status, item.created, item.author, item.revision);
            }
            // update whole cache file.
            if ((ret = commitCache(resultTextSetting)) != ERROR_NONE)
            {
                showMessage(resultTextSetting.getStringValue(), false);
                return ret;
            }
        }
        onProgress(100);
        // Restores the full 0-100 range for the next operation.
        setProgressRange(0, 100);

        return ERROR_NONE;
    }
}
