package com.talreren.sourceanywhere;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Base for the high-level operations: undo check out, delete, building the merge tool command line
 * and collecting files to sync. The cache maps repository paths, joined with '/', to local
 * folders.
 */
public abstract class SAWHighLevel extends SAWLowLevelInner {
    private static final int MODE_NONE = 0;
    private static final int FLAG_ONE = 1;
    protected DirectoryCache cache = new DirectoryCache();
    private static final int ERROR_30012 = 30012;
    private static final int ERROR_30014 = 30014;
    private static final int ERROR_30024 = 30024;

    private class FileEntry {
        String localPath = "";
        String name = "";
        int version = 0;
        int flags = 0;

        public FileEntry() {
        }
    }

    /**
     * List that accepts only FileEntry objects; anything else is dropped without error, and
     * add(Object) then returns false.
     */
    private class FileEntryList extends ArrayList {
        private static final long serialVersionUID = 1;

        public void add(int index, Object object) {
            if (!(object instanceof FileEntry)) {
                return;
            }
            super.add(index, object);
        }

        public boolean add(Object object) {
            if (!(object instanceof FileEntry)) {
                return false;
            }
            return super.add(object);
        }

        /**
         * A null entry fails the instanceof test, so replace leaves the list unchanged and returns
         * null.
         */
        public Object replace(int index, FileEntry object) {
            if (!(object instanceof FileEntry)) {
                return null;
            }
            return (FileEntry) super.set(index, object);
        }

        FileEntryList() {
        }
    }

    /**
     * remoteFiles and localFiles must be index-aligned and the same size. For each item with
     * timeout 0, one element each is appended to uploadedChanges, itemIds and filesInCache, so
     * those three lists stay aligned too. Returns 30016 when the user cancels, else 0.
     */
    private int undoCheckOutFiles(TransferItemList remoteFiles, StringList localFiles, int mode, int flags, boolean remove, MessageList uploadedChanges, BooleanOnlyList itemIds, FileEntryList filesInCache, TransferSettings info) {
        int size = remoteFiles.size();
        assert size == localFiles.size();
        int numSuccessful = 0;
        int numFailures = 0;
        TransferSettings user = new TransferSettings();
        user.setIntValue(flags);
        TransferSettings response = new TransferSettings();
        for (int i = 0; i < size; i++) {
            DirectoryEntry item = new DirectoryEntry();
            CryptoSettings file = (CryptoSettings) remoteFiles.get(i);
            String localFile = (String) localFiles.get(i);
            item.name = file.username;
            boolean isLocalWritable = false;
            int lockTimeout = file.maxRetries;
            // A nonzero timeout means the item failed; it is only reported and adds nothing to the
            // output lists.
            if (file.timeout == 0) {
                if (mode == 0) {
                    // Mode 0 never leaves the local copy writable.
                    isLocalWritable = false;
                } else if (fileExists(localFile)) {
                    boolean checksumSame = getFileDigest(localFile, file.iv) == 0;
                    if (!checksumSame) {
                        // user choice: 0 cancels, 1 asks, 2 goes on with the file, 3 skips it
                        if (user.getIntValue() == 1) {
                            onFileError(user, response, new StringBuffer(String.valueOf(localFile)).append(" has changed.\r\nUndo check out and lose changes?").toString());
                        }
                        if (user.getIntValue() == 0) {
                            info.setStringValue("Canceled");
                            return 30016;
                        } else if (user.getIntValue() == 3) {
                            // The chosen answer is kept for the next files only when the response
                            // flag is set; otherwise the user is asked again.
                            if (!response.getBoolValue()) {
                                user.setIntValue(flags);
                            }
                            // Skipped files add nothing to the output lists.
                            continue;
                        } else if (user.getIntValue() == 2) {
                            isLocalWritable = true;
                            if (!response.getBoolValue()) {
                                user.setIntValue(flags);
                            }
                        } else {
                            info.setStringValue("Canceled");
                            assert false;
                            return 30016;
                        }
                    } else {
                        if (mode == 1) {
                            setFileReadOnly(localFile, remove);
                        }
                        // The file is unchanged, so it is kept writable only in mode 2.
                        isLocalWritable = mode == 2;
                    }
                } else {
                    // There is no local copy, so mode 1 marks it writable.
                    isLocalWritable = mode == 1;
                }
                uploadedChanges.add(item);
                itemIds.add(new Boolean(isLocalWritable));
                FileEntry currentFile = new FileEntry();
                currentFile.version = lockTimeout;
                currentFile.flags = lockTimeout;
                currentFile.localPath = localFile;
                currentFile.name = file.username;
                filesInCache.add(currentFile);
            } else {
                StringBuffer sbTmpMessage = new StringBuffer("Undoing check out ").append(file.username).append("...");
                showMessage(new StringBuffer(String.valueOf(sbTmpMessage.toString())).append(": ").append(file.salt).toString(), file.timeout == 0);
            }
        }
        info.setStringValue("Completed");
        return 0;
    }

    /**
     * Removes the given repository paths from the server and, if info is true, offers to delete
     * each matching local file. localFilePaths and files are filled in the same branch, so they
     * stay index-aligned.
     */
    public int deleteFiles(StringList localFiles, boolean refreshFiles, boolean info, TransferSettings request) {
        disconnect();
        StringList localFilePaths = new StringList();
        RequestItemList files = new RequestItemList();
        TransferSettings response = new TransferSettings();
        int i = 0;
        while (true) {
            if (i >= localFiles.size()) {
                break;
            }
            String localFile = (String) localFiles.get(i);
            if (this.cache.hasFilePath(localFile)) {
                String remoteFile = getParentPath(localFile);
                String localPath = this.cache.resolvePath(remoteFile);
                int localLength = localPath.length();
                // 260 is the Windows path length limit
                if (localLength < 260) {
                    String localFolder = new StringBuffer(localPath).append(localPath.endsWith(File.separator) ? "" : File.separator).toString();
                    // 47 is '/', so this keeps the last path segment; "$/proj/a.txt" gives
                    // "a.txt". With no '/', the whole string is kept.
                    String localFile2 = localFile.substring(localFile.lastIndexOf(47) + 1);
                    localFilePaths.add(new StringBuffer(String.valueOf(localFolder)).append(localFile2).toString());
                    NamedItem file = new NamedItem();
                    file.name = localFile;
                    files.add(file);
                } else {
                    showMessage(new StringBuffer("Deleting ").append(localFile).append("...").toString(), true);
                    showMessage(new StringBuffer("The length of the local file name \"").append(localPath).append("\" is too long").toString(), false);
                }
            } else {
                assert false;
                showMessage(new StringBuffer("Deleting ").append(localFile).append("...").toString(), true);
                showMessage(new StringBuffer(String.valueOf(localFile)).append(" not found").toString(), false);
            }
            i++;
        }
        int retries = super.setFileFlags(files, refreshFiles, response, request);
        // The cache is updated only when the server call succeeded and the response flag is clear.
        // An empty list returns 0 without touching the cache.
        if (retries == 0 && !response.getBoolValue()) {
            if (files.size() > 0) {
                int errorCode = updateCacheFile(request);
                if (errorCode != 0) {
                    showMessage(request.getStringValue(), false);
                    return errorCode;
                }
                int i2 = 0;
                while (true) {
                    if (i2 >= files.size()) {
                        break;
                    }
                    NamedItem file2 = (NamedItem) files.get(i2);
                    StringBuffer sbTmpMessage3 = new StringBuffer("Deleting ");
                    showMessage(sbTmpMessage3.append(file2.name).append(" file...").toString(), true);
                    showMessage(file2.path, file2.revision == 0);
                    // Revision 0 marks a successful delete; only those files leave the cache and
                    // are offered for local deletion.
                    if (file2.revision == 0) {
                        if (info) {
                            String localFilePath = (String) localFilePaths.get(i2);
                            File localFile2 = new File(localFilePath);
                            if (localFile2.exists()) {
                                // Option type 0 is YES_NO_OPTION, and a result of 0 means Yes. The
                                // result of delete() is ignored.
                                if (JOptionPane.showConfirmDialog(null, new StringBuffer("Delete local file ").append(localFilePath).append("?").toString(), "Example SCM Client for VSS", 0) == 0) {
                                    localFile2.delete();
                                }
                            }
                        }
                        if (this.cache.hasFilePath(file2.name)) {
                            this.cache.removeFilePath(file2.name);
                        }
                    }
                    i2++;
                }
                // Cache removals above take effect only once this commit succeeds.
                int commitCode = commitCacheUpdate(request);
                if (commitCode == 0) {
                    return 0;
                }
                showMessage(request.getStringValue(), false);
                return commitCode;
            }
            return 0;
        }
        showMessage(new StringBuffer("Deleting files...: ").append(request.getStringValue()).toString(), false);
        return retries;
    }

    /**
     * Returns the argument array for the merge tool, or null with a "not found" message in info.
     * An empty command means MergeHero.jar, resolved against the working directory.
     */
    private String[] buildMergeCommand(String mergeCommand, String mergeArguments, String baseFile, String theirsFile, String yoursFile, String resultFile, String baseTitle, String theirsTitle, String yoursTitle, String resultTitle, String commitTitle, TransferSettings info) {
        TransferSettings user;
        if (mergeCommand.compareToIgnoreCase("") == 0) {
            user = new TransferSettings();
            try {
                if (!hasMergeHeroJar(user)) {
                    info.setStringValue(new StringBuffer("Merge tool ").append(user.getStringValue()).append(" not found").toString());
                    return null;
                }
            } catch (IOException e) {
                // The IOException is only printed, and the default jar command is still returned.
                e.printStackTrace();
            }
            return new String[]{"java", "-jar", "MergeHero.jar", "-Merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", baseTitle, "-RightLabel", theirsTitle, yoursTitle, resultTitle, commitTitle};
        } else if (mergeCommand.endsWith("MergeHero.jar")) {
            user = new TransferSettings();
            if (checkExists(mergeCommand, user)) {
                return new String[]{"java", "-jar", mergeCommand, "-Merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", baseTitle, "-RightLabel", theirsTitle, yoursTitle, resultTitle, commitTitle};
            }
            info.setStringValue(new StringBuffer("Merge tool ").append(user.getStringValue()).append(" not found").toString());
            return null;
        } else if (mergeCommand.endsWith("MergeHero.exe")) {
            TransferSettings user2 = new TransferSettings();
            if (!checkExists(mergeCommand, user2)) {
                info.setStringValue(new StringBuffer("Merge tool ").append(user2.getStringValue()).append(" not found").toString());
                return null;
            }
            return new String[]{mergeCommand, "-Merge", baseFile, theirsFile, yoursFile, resultFile, "-LeftLabel", baseTitle, "-RightLabel", theirsTitle, yoursTitle, resultTitle, commitTitle};
        } else {
            TransferSettings user3 = new TransferSettings();
            if (!checkExists(mergeCommand, user3)) {
                info.setStringValue(new StringBuffer("Merge tool ").append(user3.getStringValue()).append(" not found").toString());
                return null;
            }
            new StringUtils();
            // The template is split on single spaces, so a value containing a space spans two
            // tokens. Doubled spaces give empty tokens: "a  b" yields ["a", "", "b"].
            String[] commandArguments = mergeArguments.split(" ");
            String[] commandList = new String[commandArguments.length];
            for (int i = 0; i < commandArguments.length; i++) {
                commandList[i] = commandArguments[i];
                // Each token gets at most one placeholder replaced, the first match in this order,
                // and only its first occurrence. The yours, result and commit titles are not
                // substituted here.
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
     * Recursively appends repository paths ('/'-joined) to localFiles and local paths
     * (File.separator-joined) to filesToSync at the same index. For example, rootPath "$/a" or
     * "$/a/" with name "x.c" both give "$/a/x.c". Returns 30002 if rootPath is not in the cache.
     */
    private int collectFiles(String rootPath, String localFolder, boolean includeProjects, boolean useWorkingFolder, int command, boolean equalOnly, StringList localFiles, StringList filesToSync, DirectoryCache cache) {
        if (!cache.exists(rootPath)) {
            assert false;
            return 30002;
        }
        // When equalOnly is set, the local folder is created before any file is listed.
        if (equalOnly) {
            int err = ensureDirectory(localFolder);
            if (err != 0) {
                StringBuffer sbTmpMessage4 = new StringBuffer(String.valueOf(describeOperation(command))).append(" ");
                showMessage(sbTmpMessage4.append(rootPath).append("...: ").append("Error creating folder ").append(localFolder).toString(), false);
                return err;
            }
        }
        FileTaskList items = new FileTaskList();
        cache.listFiles(rootPath, items);
        for (int j = 0; j < items.size(); j++) {
            String name = ((FileInfo) items.get(j)).name;
            StringBuffer sbTmpMessage2 = new StringBuffer(String.valueOf(rootPath));
            localFiles.add(sbTmpMessage2.append(rootPath.endsWith("/") ? "" : "/").append(name).toString());
            StringBuffer sbTmpMessage22 = new StringBuffer(String.valueOf(localFolder));
            filesToSync.add(sbTmpMessage22.append(localFolder.endsWith(File.separator) ? "" : File.separator).append(name).toString());
        }
        if (includeProjects) {
            RemoteItemList projects = new RemoteItemList();
            cache.listDirectories(rootPath, projects);
            for (int i = 0; i < projects.size(); i++) {
                RemoteItem folder = (RemoteItem) projects.get(i);
                StringBuffer sbTmpMessage3 = new StringBuffer(String.valueOf(rootPath));
                String workingRootPath = sbTmpMessage3.append(rootPath.endsWith("/") ? "" : "/").append(folder.rootPath).toString();
                // Deleted subprojects are reported as cloaked and skipped, without stopping the
                // walk.
                if (folder.isDeleted) {
                    String localFolder2 = describeOperation(command);
                    showMessage(new StringBuffer(String.valueOf(localFolder2)).append(" ").append(workingRootPath).append("...: ").append("The project is cloaked").toString(), false);
                } else {
                    // With useWorkingFolder the child folder sits under localFolder; otherwise the
                    // cache's own mapping for the subproject is used.
                    String workingFolder = useWorkingFolder ? new StringBuffer(String.valueOf(localFolder)).append(localFolder.endsWith(File.separator) ? "" : File.separator).append(folder.rootPath).toString() : cache.resolvePath(workingRootPath);
                    int errorCode = collectFiles(workingRootPath, workingFolder, includeProjects, useWorkingFolder, command, equalOnly, localFiles, filesToSync, cache);
                    // The first failing subproject aborts the walk, leaving both lists partly
                    // filled.
                    if (errorCode != 0) {
                        return errorCode;
                    }
                }
            }
        }
        return 0;
    }
}
