package com.talreren.sourceanywhere;

import java.util.Calendar;
import java.util.Date;

/**
 * High-level project and file operations. Each one checks the local DirectoryCache, calls the
 * base-class operation, refreshes the cache with updateCacheFile, edits it, then commits it.
 * Returns 0 on success, 30002 when an item is not found, 30011 when the target already exists, and
 * 30013/30014 for the root project.
 */
public abstract class SAWHighLevel extends SAWLowLevelInner
{

    protected DirectoryCache cache = new DirectoryCache();
    private static final int ERROR_30008 = 30008;
    private static final int ERROR_30014 = 30014;
    private static final int ERROR_30024 = 30024;

    public int moveProject(String s, String s1, TransferSettings transfersettings, TransferSettings transfersettings1)
    {
        disconnect();
        int i;
        // Only the literal "$/", in any case, counts as the root.
        if(s.compareToIgnoreCase("$/") == 0)
        {
            // With assertions enabled (-ea) this throws AssertionError before any message is shown
            // or status returned. Without them, execution continues to the message and the error
            // code.
            assert false;
            showMessage((new StringBuffer("Moving ")).append(s).append("...: ").append("You can not move the root project").toString(), false);
            i = 30014;
            return i;
        }
        String s2 = extractProjectName(s);
        if(!cache.exists(s))
        {
            assert false;
            showMessage((new StringBuffer("Moving ")).append(s).append("...: ").append(s).append(" not found").toString(), false);
            i = 30002;
            return i;
        }
        String s3 = "";
        // Joins with exactly one slash: "$/c" or "$/c/" plus "b" both give "$/c/b".
        if(s1.endsWith("/"))
            s3 = (new StringBuffer(String.valueOf(s1))).append(s2).toString();
        else
            s3 = (new StringBuffer(String.valueOf(s1))).append("/").append(s2).toString();
        if(cache.exists(s3))
        {
            showMessage((new StringBuffer("Moving ")).append(s).append("...: ").append("Project ").append(s3).append(" already exists").toString(), false);
            i = 30011;
            return i;
        }
        i = super.removeProject(s, s1, transfersettings, transfersettings1);
        if(i != 0)
        {
            showMessage((new StringBuffer("Moving ")).append(s).append("...: ").append(transfersettings1.getStringValue()).toString(), false);
            return i;
        }
        showMessage((new StringBuffer("Moving ")).append(s).append("...: ").append(transfersettings1.getStringValue()).toString(), true);
        i = listFiles(s1, transfersettings, transfersettings1);
        if(i != 0)
            return i;
        i = updateCacheFile(transfersettings1);
        if(i != 0)
        {
            showMessage(transfersettings1.getStringValue(), false);
            return i;
        }
        // This runs after updateCacheFile, so the source path is dropped from the refreshed cache.
        // Doing it before the refresh could bring the entry back.
        if(cache.exists(s))
            cache.removePath(s);
        i = commitCache(transfersettings1);
        if(i != 0)
        {
            showMessage(transfersettings1.getStringValue(), false);
            return i;
        } else
        {
            return i;
        }
    }

    public int renameProject(String s, String s1, String s2, TransferSettings transfersettings)
    {
        disconnect();
        String s3 = "";
        if(s.endsWith("/"))
            s3 = (new StringBuffer(String.valueOf(s))).append(s1).toString();
        else
            s3 = (new StringBuffer(String.valueOf(s))).append("/").append(s1).toString();
        int i;
        // The root check uses the old name s1, not the joined path s3.
        if(s1.compareToIgnoreCase("$/") == 0)
        {
            showMessage((new StringBuffer("Renaming project ")).append(s3).append(" to ").append(s2).append("...: ").append("You can not rename the root project").toString(), false);
            i = 30013;
            return i;
        }
        if(!cache.exists(s3))
        {
            assert false;
            showMessage((new StringBuffer("Renaming project ")).append(s3).append(" to ").append(s2).append("...: ").append("Project ").append(s3).append(" not found").toString(), false);
            i = 30002;
            return i;
        }
        String s4 = "";
        if(s.endsWith("/"))
            s4 = (new StringBuffer(String.valueOf(s))).append(s2).toString();
        else
            s4 = (new StringBuffer(String.valueOf(s))).append("/").append(s2).toString();
        if(cache.exists(s4))
        {
            showMessage((new StringBuffer("Renaming project ")).append(s3).append(" to ").append(s2).append("...: ").append("Project ").append(s4).append(" already exists").toString(), false);
            i = 30011;
            return i;
        }
        TransferSettings transfersettings1 = new TransferSettings();
        i = super.checkVersion(s3, s2, transfersettings1, transfersettings);
        // A true flag aborts with status i, which may be 0, so callers can see 0 for an operation
        // that did nothing.
        if(i != 0 || transfersettings1.getBoolValue())
        {
            showMessage((new StringBuffer("Renaming project ")).append(s3).append(" to ").append(s2).append("...: ").append(transfersettings.getStringValue()).toString(), false);
            return i;
        }
        i = updateCacheFile(transfersettings);
        if(i != 0)
        {
            showMessage(transfersettings.getStringValue(), false);
            return i;
        }
        RemoteItem remoteitem = cache.getDirInfo(s3);
        // Only the deleted, pinned, directory and comment fields carry over. The new name goes
        // into rootPath, and the entry stays keyed under the old path s3.
        RemoteItem remoteitem1 = new RemoteItem();
        remoteitem1.isDeleted = remoteitem.isDeleted;
        remoteitem1.isPinned = remoteitem.isPinned;
        remoteitem1.isDirectory = remoteitem.isDirectory;
        remoteitem1.rootPath = s2;
        remoteitem1.comment = remoteitem.comment;
        cache.updateDirInfo(s3, remoteitem1);
        i = commitCache(transfersettings);
        if(i != 0)
        {
            showMessage(transfersettings.getStringValue(), false);
            return i;
        } else
        {
            showMessage((new StringBuffer("Renaming project ")).append(s3).append(" to ").append(s2).append("...: ").append(transfersettings.getStringValue()).toString(), true);
            return 0;
        }
    }

    private int setItemState(String s, int i, TransferSettings transfersettings, TransferSettings transfersettings1)
    {
        if(!cache.exists(s))
        {
            transfersettings1.setStringValue("Project not found");
            return 30002;
        }
        int option = 0;
        int j = 0;
        // Maps mode i to the change-log arguments (j, option). Values outside 0..4 leave both at
        // 0. Modes 3 and 4 also mark the path changed before the log is read.
        switch(i)
        {
        case 0: // '\0'
            j = -1;
            option = 0;
            break;

        case 1: // '\001'
            j = 2;
            option = 0;
            break;

        case 2: // '\002'
            j = 0;
            option = 1;
            break;

        case 3: // '\003'
            j = -1;
            option = -1;
            cache.markChanged(s);
            break;

        case 4: // '\004'
            j = 2;
            option = 1;
            cache.markChanged(s);
            break;
        }
        FolderEntryList folderentrylist = new FolderEntryList();
        int k = super.getChangeLog(s, j, option, folderentrylist, transfersettings, transfersettings1);
        if(k != 0)
            return k;
        // A set flag returns 0 without refreshing or committing the cache.
        if(transfersettings.getBoolValue())
        {
            return k;
        } else
        {
            k = updateCacheFile(transfersettings1);
            if(k != 0)
                return k;
            fetchFolder(s, 0, folderentrylist, i, false);
            // Mode 3 clears the directory tree only after fetchFolder has applied the log.
            if(i == 3)
                clearDirectoryTree(s);
            k = commitCache(transfersettings1);
            if(k != 0)
                return k;
            else
                return 0;
        }
    }

    protected int pinItem(String s, int i, TransferSettings transfersettings)
    {
        if(!cache.hasFilePath(s))
        {
            assert false;
            showMessage((new StringBuffer("Pining ")).append(s).append("...: ").append("File ").append(s).append(" not found").toString(), false);
            int j = 30002;
            return j;
        }
        TransferSettings transfersettings1 = new TransferSettings();
        Calendar calendar = Calendar.getInstance();
        calendar.set(0, 0, 0, 0, 0, 0);
        calendar.setTime(new Date(System.currentTimeMillis()));
        // The same calendar is later stored as the entry's created time.
        int k = super.getSnapshotTime(s, i, calendar, transfersettings1, transfersettings);
        if(k != 0 || transfersettings1.getBoolValue())
        {
            showMessage((new StringBuffer("Pining ")).append(s).append("...: ").append(transfersettings.getStringValue()).toString(), false);
            return k;
        } else
        {
            showMessage((new StringBuffer("Pining ")).append(s).append("...: ").append(transfersettings.getStringValue()).toString(), true);
            k = updateCacheFile(transfersettings);
            if(k != 0)
            {
                showMessage(transfersettings.getStringValue(), false);
                return k;
            }
            String s1 = getParentPath(s);
            String s2 = extractProjectName(s);
            FileInfo fileinfo = new FileInfo();
            fileinfo = cache.getFileEntryByPath(s);
            // Type 0 becomes 1 and type 2 becomes 7. Any other type is kept as it is.
            switch(fileinfo.type)
            {
            case 0: // '\0'
                fileinfo.type = 1;
                break;

            case 2: // '\002'
                fileinfo.type = 7;
                break;
            }
            fileinfo.created = calendar;
            // The pin argument i is recorded in the size field.
            fileinfo.size = i;
            cache.putFileEntry(s1, s2, fileinfo);
            k = commitCache(transfersettings);
            if(k == 0)
                return 0;
            showMessage(transfersettings.getStringValue(), false);
            return k;
        }
    }

    public int branchItem(String s, String s1, TransferSettings transfersettings, TransferSettings transfersettings1)
    {
        disconnect();
        TransferSettings transfersettings2 = new TransferSettings();
        // Starts at 0. createProject sets it, and the value is stored as the branched entry's
        // type.
        transfersettings2.setIntValue(0);
        if(!cache.hasFilePath(s))
        {
            assert false;
            showMessage((new StringBuffer("Branching item ")).append(s).append("...: ").append("Item ").append(s).append(" not found").toString(), false);
            int i = 30002;
            return i;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(0, 0, 0, 0, 0, 0);
        calendar.setTime(new Date(System.currentTimeMillis()));
        int j = super.createProject(s, s1, calendar, transfersettings2, transfersettings, transfersettings1);
        // Both messages are shown whether createProject failed or not. The second one is flagged
        // as success only when j is 0.
        showMessage((new StringBuffer("Branching item ")).append(s).append("...").toString(), true);
        showMessage(transfersettings1.getStringValue(), j == 0);
        if(j != 0)
            return j;
        if(transfersettings.getBoolValue())
            return j;
        TransferItemList transferitemlist = new TransferItemList();
        CryptoSettings cryptosettings = new CryptoSettings();
        // The CryptoSettings entry carries the item path in username. Its maxRetries starts at 0
        // and is read back after getFileVersions as the new file entry's size.
        cryptosettings.username = s;
        cryptosettings.maxRetries = 0;
        transferitemlist.add(cryptosettings);
        j = super.getFileVersions(transferitemlist, 0, transfersettings, transfersettings1);
        if(j != 0 || transfersettings.getBoolValue())
        {
            showMessage((new StringBuffer("Getting item ")).append(s).append(" remote version...").append(transfersettings1.getStringValue()).toString(), false);
            return j;
        }
        j = updateCacheFile(transfersettings1);
        if(j != 0)
        {
            showMessage(transfersettings1.getStringValue(), false);
            return j;
        }
        String s3 = getParentPath(s);
        String s4 = extractProjectName(s);
        FileInfo fileinfo = new FileInfo();
        fileinfo = cache.getFileEntry(s3, s4);
        fileinfo.created = calendar;
        fileinfo.type = transfersettings2.getIntValue();
        fileinfo.size = ((CryptoSettings)transferitemlist.get(0)).maxRetries;
        cache.putFileEntry(s3, s4, fileinfo);
        j = commitCache(transfersettings1);
        if(j == 0)
            return j;
        showMessage(transfersettings1.getStringValue(), false);
        return j;
    }

    // Copies the subtree rooted at frame i into the given cache: directories recursively, then files.
    private void cacheSubtree(String s, int i, FrameList framelist, boolean flag, boolean flag1, DirectoryCache directorycache)
    {
        // A deleted directory is set read-only in the target cache only when flag is false. A
        // display name is set only when flag1 is false.
        if(cache.exists(s))
        {
            RemoteItem remoteitem = cache.getDirInfo(s);
            if(!flag && remoteitem.isDeleted)
                directorycache.setReadOnly(s);
            if(!flag1)
                directorycache.setDisplayName(s, cache.resolvePath(s));
        }
        IntList intlist = new IntList();
        appendDirChain(i, intlist, framelist);
        int size = intlist.size();
        for(int j = 0; j < size; j++)
        {
            int k = (Integer)intlist.get(j);
            String s1 = ((FrameHeader)framelist.get(k)).name;
            directorycache.createDirectory(s, s1);
            // Same join rule: "$/" plus "x" gives "$/x", and "$/a" plus "x" gives "$/a/x".
            // Recursion depth equals tree depth.
            String s2 = (new StringBuffer(String.valueOf(s))).append(s.endsWith("/") ? "" : "/").append(s1).toString();
            cacheSubtree(s2, k, framelist, flag, flag1, directorycache);
        }

        IntList intlist1 = new IntList();
        appendFileChainG(i, intlist1, framelist);
        int size1 = intlist1.size();
        for(int l = 0; l < size1; l++)
        {
            int i1 = (Integer)intlist1.get(l);
            directorycache.createFile(s, ((FrameHeader)framelist.get(i1)).name);
        }
    }

    private int buildItemList(StringList stringlist, StringList stringlist1, int i, int j, TransferItemList transferitemlist, TransferSettings transfersettings, TransferSettings transfersettings1, int k, int l)
    {
        int i1 = stringlist.size();
        int j1 = stringlist1.size();
        // The two lists run in parallel. stringlist supplies the item names, and stringlist1
        // supplies the paths tested by isMarkedRequired.
        assert i1 == j1;
        for(int k1 = 0; k1 < i1; k1++)
        {
            CryptoSettings cryptosettings = new CryptoSettings();
            String s = (String)stringlist1.get(k1);
            cryptosettings.username = (String)stringlist.get(k1);
            cryptosettings.maxRetries = 0;
            cryptosettings.timeout = 0;
            cryptosettings.salt = "Completed";
            // An item is enabled only when transfer is requested (j != 0) and its path is marked
            // required.
            if(j != 0 && isMarkedRequired(s))
                cryptosettings.isEnabled = true;
            else
                cryptosettings.isEnabled = false;
            transferitemlist.add(cryptosettings);
        }

        int l1 = 0;
        // With j == 0 nothing is transferred, and the method returns 0 unless the flag is already
        // set.
        if(j != 0)
            l1 = transferWithProgress(transferitemlist, i, transfersettings, transfersettings1, k, l);
        // A set flag is reported like a failure, even when l1 is 0.
        if(l1 == 0 && !transfersettings.getBoolValue())
            return l1;
        showMessage((new StringBuffer("Getting files common info...: ")).append(transfersettings1.getStringValue()).toString(), false);
        return l1;
    }

    public int purgeItems(StringList stringlist, StringList stringlist1, TransferSettings transfersettings, TransferSettings transfersettings1)
    {
        int i = 0;
        disconnect();
        // An empty list reports "Completed" and returns 0 without touching the server.
        if(stringlist.size() == 0)
        {
            showMessage("Completed", true);
            return 0;
        }
        PurgeList purgelist = new PurgeList();
        for(int j = 0; j < stringlist.size(); j++)
        {
            LabeledItem labeleditem = new LabeledItem();
            labeleditem.label = (String)stringlist.get(j);
            purgelist.add(labeleditem);
        }

        i = super.renameFiles(purgelist, transfersettings, transfersettings1);
        if(i != 0)
        {
            showMessage((new StringBuffer("Purging items... : ")).append(transfersettings1.getStringValue()).toString(), false);
            return i;
        }
        for(int k = 0; k < purgelist.size(); k++)
        {
            LabeledItem labeleditem1 = (LabeledItem)purgelist.get(k);
            // version 0 marks a purged item. Only those labels go to stringlist1. Failed items are
            // reported but still leave the method returning 0.
            if(labeleditem1.version == 0)
                stringlist1.add(labeleditem1.label);
            showMessage((new StringBuffer("Purging ")).append(labeleditem1.label).append("...: ").append(labeleditem1.location).toString(), labeleditem1.version == 0);
        }

        return 0;
    }

}
