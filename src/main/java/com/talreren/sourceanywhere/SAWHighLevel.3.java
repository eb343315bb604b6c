package com.talreren.sourceanywhere;

import java.io.File;
import java.util.ArrayList;

/**
 * Builds multi-step operations from the low-level calls and records their results in the shared
 * directory cache.
 */
public abstract class SAWHighLevel extends SAWLowLevelInner {
    private static final int MODE_NONE = 0;
    private static final int FLAG_ONE = 1;
    
    protected DirectoryCache cache = new DirectoryCache();    
    private static final int ERROR_30008 = 30008;
    private static final int ERROR_30012 = 30012;
    private static final int ERROR_30014 = 30014;
    private static final int ERROR_30017 = 30017;
    private static final int ERROR_30025 = 30025;
    
    
    
    private class FileEntry
    {
        String localPath = "";
        String name = "";
        int version = 0;
        int flags = 0;
        
        public FileEntry()
        {}
    };
    
    /**
     * Anything that is not a FileEntry is silently dropped: add returns false, the indexed add
     * does nothing, and replace returns null for a null argument without changing the list.
     */
    private class FileEntryList extends ArrayList
    {
        private static final long serialVersionUID = 1L;

        public void add(int i, Object o)
        {
            if (o instanceof FileEntry)
                super.add(i, o);
        }
        
        public boolean add(Object o)
        {
            if (o instanceof FileEntry)
                return super.add(o);
            else
                return false;
        }
        
        public Object replace(int i, FileEntry o)
        {
            if (o instanceof FileEntry)
                return (FileEntry) super.set(i, o);
            else
                return null;
        }
    };

    public int addFiles(StringList localFiles, StringList projectPaths, boolean fileVersioned, boolean projectVersioned, int flags, int priority, String remotePath, ErrorMessage errorMessage)
    {
        try
        {
            disconnect();
            int res = 0;

            // Mismatched list sizes or a null errorMessage return 0 with nothing added, which is
            // the same value as success.
            if(localFiles.size() != projectPaths.size() || errorMessage == null)
                return 0;
            
            // Progress runs in stages: 0-5, 5-10, 10-15, 15-25, 25-35 for recovery, 35-95 for the
            // add, and 95-100. Each stage reports its end value before the next range is set.
            setProgressRange(0, 100);
            SessionItemList sessionItemList = new SessionItemList();//new local file list
            StringList pathListWillConcert = new StringList();//it contains all local file paths
            
            setProgressRange(0, 5);
            onProgress(5);
            setProgressRange(5, 10);
            
            for (int i = 0; i < localFiles.size(); i++) 
            {
                StatusFlags sItem = new StatusFlags();
                String localFilePath = (String) localFiles.get(i);
                sItem.text = (String) projectPaths.get(i);            
                
                // Paths of 260 characters or more are reported and skipped, and the rest of the
                // batch continues.
                if(localFilePath.length() >= 260)
                {
                    String tip0 = "Adding " + localFilePath + "...: " + "The length of the local file name \""+localFilePath + "\" is too long";
                    
                    showMessage(tip0,false);
                    continue;
                    
                }
                
                File fr = new File(localFilePath);
                
                if ( !fr.exists() )
                {
                    String tip = "Adding " + localFilePath + "... : " + localFilePath + " file not found";
                    
                    showMessage(tip,false);
                    continue;            
                }
                else if ( fr.isDirectory() )
                {
                    String tip = "Adding " + sItem.text + "... : " + " A directory with the name " + localFilePath + " already exists. The file can not be added";
                    
                    showMessage(tip,false);
                    continue;            
                }
                
                sItem.enabled = false;
                
                sessionItemList.add(sItem);
                pathListWillConcert.add(localFilePath);
                
            }
            
            ErrorMessage errMessage = new ErrorMessage();
            // The loop below reads hidden, readOnly and locked from these items after this call
            // returns.
            res = super.getFolderInfo(sessionItemList, errMessage, errorMessage);
                    
            if ( res != 0 || errMessage.getBoolValue())
            {
                showMessage(errorMessage.getStringValue(), false);
                return res;
            }
            
            onProgress(10);
            setProgressRange(10, 15);
            
            PurgeList purgeList = new PurgeList();
            StringList purgePathList = new StringList();

            RecoverItemList recoverItemList = new RecoverItemList();
            AddList fileList = new AddList();
            FileEntryList feFiles = new FileEntryList();
            int choice = 0;
            
            // Holds the user's answer for a deleted copy of a file that already exists
            ErrorMessage  errorMess = new ErrorMessage();
            errorMess.setIntValue(FLAG_ONE);
            
            choice = errorMess.getIntValue();
            
            // Set when the answer is to be kept for the following files
            ErrorMessage rememberChoice = new ErrorMessage();
            
            // sessionItemList and pathListWillConcert stay index-aligned because inputs skipped
            // above go into neither list.
            for (int i = 0; i < sessionItemList.size(); i++) 
            {
                StatusFlags sItem = (StatusFlags) sessionItemList.get(i);
                String localPath = (String) pathListWillConcert.get(i);
                String projectPath = sItem.text;
                
                if (sItem.hidden)
                {
                    // A hidden item that is not read-only has the same name as a live file, so it
                    // is skipped rather than offered for recovery.
                    if (!sItem.readOnly)
                    {
                        showMessage("Adding " + localPath + "... : " + " A file with the name " + projectPath + " already exists. The file can not be added", false);
                        continue;
                    }

                    // errorMess starts at 1, which asks the user. After a purge (3) or recover (2)
                    // answer it goes back to 1 unless rememberChoice is set, so by default each
                    // deleted copy prompts again.
                    if (errorMess.getIntValue() == 1)
                    {
                        onFileAdded(errorMess, rememberChoice, "A deleted copy of this " + projectPath + " file already exists in this project.\r\nDo you want to recover the existing file?");
                    }

                    // An answer of 0 ends the whole call with 30016, even if earlier files were
                    // already queued. Nothing has been sent to the server at this point.
                    if (errorMess.getIntValue() == 0)
                        return 30016;

                    if (errorMess.getIntValue() == 3)
                    {
                        LabeledItem purgeItem = new LabeledItem();
                        purgeItem.label = projectPath;
                        purgeList.add(purgeItem);
                        purgePathList.add(localPath);
                    }

                    if (errorMess.getIntValue() == 2)
                    {
                        VersionInfo recoverItem = new VersionInfo();
                        recoverItem.label = projectPath;
                        recoverItemList.add(recoverItem);
                    }

                    if (errorMess.getIntValue() == 3 || errorMess.getIntValue() == 2)
                    {
                        if (!rememberChoice.getBoolValue())
                            errorMess.setIntValue(choice);
                        continue;
                    }

                    // When assertions are off, any answer other than 0, 2 or 3 also returns 30016.
                    assert false;
                    return 30016;
                }
                else if (sItem.locked)
                {
                    // Excluded file types are reported and left out of the add lists.
                    showMessage("Adding " + localPath + "... : " + " The file type have been excluded in server", false);
                    
                }
                else
                {
                    FileRecord fileRecord = new FileRecord();
                    fileRecord.name = projectPath;
                    fileRecord.path = localPath;
                    fileRecord.size = (int)getFileLength(localPath);
                    fileRecord.revision = flags;
                    fileRecord.isHidden = fileVersioned;
                    fileList.add(fileRecord);

                    FileEntry fileItem = new FileEntry();
                    fileItem.localPath = localPath;
                    fileItem.name = projectPath;
                    fileItem.version = 1;

                    feFiles.add(fileItem);

                }
            }

            int fileCount = 0;

            onProgress(15);
            setProgressRange(15, 25);
            
            if (purgeList.size() > 0)
            {

                res = super.renameFiles(purgeList, errMessage, errorMessage);
                if ( res != 0 || errMessage.getBoolValue() )
                {

                    showMessage("Purging files... : " + errorMessage.getStringValue(), false);
                    
                    return res;
                }

                for (int iPurge = 0; iPurge < purgeList.size(); iPurge++)
                {
                    LabeledItem lItem = (LabeledItem) purgeList.get(iPurge);
                    
                    StringBuffer purgeTip = new StringBuffer("Purging "+ lItem.label +"... : " + lItem.location);
                    
                    showMessage(purgeTip.toString(), (lItem.version == 0) ? true : false);
                    
                    
                    // Only purge entries that come back with version 0 are queued again as new
                    // files. purgePathList shares purgeList's index and supplies their local
                    // paths.
                    if (lItem.version == 0)
                    {
                        FileRecord fileRecord = new FileRecord();

                        String projectPath = (String) purgePathList.get(iPurge);

                        fileRecord.name = lItem.label;
                        fileRecord.path = projectPath;
                        fileRecord.size = (int) getFileLength(projectPath);
                        fileRecord.revision = flags;
                        fileRecord.isHidden = fileVersioned;

                        fileList.add(fileRecord);

                        FileEntry fileEntry = new FileEntry();
                        fileEntry.localPath = projectPath;
                        fileEntry.name = lItem.label;
                        fileEntry.version = 1;

                        feFiles.add(fileEntry);
                    }
                }
            }
            
            onProgress(25);
            setProgressRange(25, 35);

            if (recoverItemList.size() > 0)
            {
                res = super.setFileLabels(recoverItemList, errMessage, errorMessage);

                if (res != 0 || errMessage.getBoolValue())
                {

                    showMessage("Recovering files... : " + errorMessage.getStringValue(), false);
                    
                    return res;
                }

                TransferItemList transferItemList = new TransferItemList();
                for (int index = 0; index < recoverItemList.size(); ++index)
                {
                    CryptoSettings ci = new CryptoSettings();
                    ci.username = ((VersionInfo) recoverItemList.get(index)).label;
                    ci.isEnabled = false;
                    ci.maxRetries =  0;
                    transferItemList.add(ci);
                }
                res = transferWithProgress(transferItemList, MODE_NONE, errMessage, errorMessage, 25, 35);

                if (res != 0 || errMessage.getBoolValue())
                {

                    showMessage("Recovering files... : " + errorMessage.getStringValue(), false);
                    
                    return res;
                }

                // The cache is reloaded before it is edited and committed afterwards. The add step
                // below follows the same pattern.
                if ((res = updateCacheFile(errorMessage)) != 0)
                {
                    
                    showMessage(errorMessage.getStringValue(), false);
                    
                    return res;
                }

                for (int index = 0; index < recoverItemList.size(); ++index)
                {
                    VersionInfo vi = (VersionInfo) recoverItemList.get(index);

                    StringBuffer tip = new StringBuffer("Recovering " + vi.label + "... : " + vi.author);
                    showMessage(tip.toString(), vi.count == 0 ? true : false);

                    if (vi.count == 0)
                    {
                        String path = vi.label;

                        String parentPath = getParentPath(path);
                        String filename = extractProjectName(path);

                        cache.hasFilePath(path);
                        cache.createFile(parentPath, filename);

                        FileInfo fe = new FileInfo();
                        fe = cache.getFileEntry(parentPath, filename);
                        fe.created = vi.date;
                        // maxRetries starts at 0 and is read back after the transfer as the file
                        // size for the cache.
                        fe.size = ((CryptoSettings) transferItemList.get(index)).maxRetries;
                        cache.putFileEntry(parentPath, filename, fe);
                    }
                }

                if ((res = commitCache(errorMessage)) != 0)
                {
                    
                    showMessage(errorMessage.getStringValue(), false);
                    
                    return res;
                }
            }

            onProgress(35);
            setProgressRange(35, 95);

            if (fileList.size() > 0)
            {
                // Add the files
                ErrorMessage fileNum = new ErrorMessage();

                res = super.addFileList(fileList, remotePath, priority, fileNum, errMessage, errorMessage);

                onProgress(95);
                setProgressRange(95, 100);
                
                // A set errMessage flag takes precedence over res and always returns 30016.
                if ( errMessage.getBoolValue() )
                {
                    
                    showMessage("Adding files ...: " + errorMessage.getStringValue(), false);
                    
                    return 30016;
                }
                else if ( res != 0 && !fileNum.getBoolValue() )
                {
                    
                    showMessage("Adding files ...: " + errorMessage.getStringValue(), false);
                    
                    return res;
                }

                if ((res = updateCacheFile(errorMessage)) != 0)
                {

                    showMessage(errorMessage.getStringValue(), false);
                    
                    return res;
                }

                for (fileCount = 0; fileCount < fileList.size(); ++fileCount)
                {
                    FileRecord fItem = (FileRecord) fileList.get(fileCount);
                    // fileList and feFiles are appended together in both places above, so the same
                    // index names the same file here; adding to one list without the other would
                    // pair records with the wrong local file.
                    FileEntry fe = (FileEntry) feFiles.get(fileCount);

                    // A nonzero result with fileNum set treats every file as added. With a zero
                    // result, only records whose flags stayed 0 are entered in the cache, and the
                    // rest are passed over without a message.
                    if ( (res != 0 && fileNum.getBoolValue()) || (res == 0 && fItem.flags == 0) )
                    {
                        //read only
                        if ( projectVersioned )
                        {
                            // With projectVersioned set, the local copy is made read-only after it
                            // is added, if it still exists.
                            File   file   = new File(fItem.path);
                            if(file.exists())
                                file.setReadOnly();
                        }

                        String parentPath = getParentPath(fItem.name);
                        String filename = extractProjectName(fItem.name);
                        String path = getParentPath3(fItem.path);

                        if (!cache.hasFilePath(fItem.name))
                            cache.createFile(parentPath, filename);

                        FileInfo fe2 = cache.getFileEntry(parentPath, filename);
                        
                        // Flags and modified time are copied from the local file only when the
                        // cached folder's resolved path matches the local parent folder, compared
                        // without case.
                        if ( cache.resolvePath(parentPath).compareToIgnoreCase(path) == 0 )
                        {
                            fe2.flags = fe.version;
                            fe2.modified = getFileTime(fe.localPath);
                        }
                        fe2.size = fe.version;
                        fe2.created = fItem.modified;
                        cache.putFileEntry(parentPath, filename, fe2);                    
                    }
                    else if ( res != 0 )
                    {
                        commitCache(errorMessage);
                        
                        onProgress(100);

                        showMessage("Add files ... : " + errorMessage.getStringValue(), false);
                        
                        return res;
                    }
                }

                if ( (res = commitCache(errorMessage)) != 0 )
                {
                    
                    showMessage(errorMessage.getStringValue(), false);
                    return res;
                }
            }

            onProgress(100);
            setProgressRange(0, 100);
            return 0;
        }
        catch (Throwable thrown)
        {
            // Every throwable is rethrown from here, so error codes are returned only for failures
            // the steps report themselves. The throw also tells the compiler that no return is
            // needed after this block.
            throw sneakyThrow(thrown);
        }
    }

}
