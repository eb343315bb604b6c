package com.talreren.sourceanywhere;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Wraps SAWLowLevelInner calls with progress messages and keeps the DirectoryCache in step with
 * server results.
 */
public abstract class SAWHighLevel extends SAWLowLevelInner {
    private static final int ERROR_30008 = 30008;
    private static final int ERROR_30013 = 30013;
    private static final int ERROR_30014 = 30014;
    private static final int ERROR_30017 = 30017;
    private static final int ERROR_30024 = 30024;
    protected DirectoryCache cache = new DirectoryCache();
    private static int batchSize;

    private int transferWithProgress(TransferItemList tfiArray, int iMode, TransferSettings tsParams, TransferSettings tsProgress, int iStart,
                                     int iEnd) {
        double dStep = 0.0D;
        int iErr = 0;
        int iIndex = 0;
        showMessage("Getting files common info...", true);
        if (tfiArray.size() > batchSize) {
            // Large lists are sent in batches, each advancing the progress range
            dStep = (double) (iEnd - iStart) / tfiArray.size();
            int iCurStart = iStart;
            TransferItemList tfiTmp = new TransferItemList();
            for (int i = 0; i < tfiArray.size(); i++) {
                // Every item must be a CryptoSettings, or this cast throws.
                tfiTmp.add((CryptoSettings) tfiArray.get(i));
                if (tfiTmp.size() == batchSize) {
                    // The cast truncates, but the next batch starts at this truncated end. The
                    // ranges therefore stay contiguous, and only the final remainder reaches iEnd
                    // exactly.
                    int iCurEnd = (int) (iCurStart + dStep * batchSize);
                    setProgressRange(iCurStart, iCurEnd);
                    iErr = super.getFileVersions(tfiTmp, iMode, tsParams, tsProgress);
                    iCurStart = iCurEnd;
                    onProgress(iCurEnd);
                    // On error, or when tsParams is flagged, progress is forced to 100 and later
                    // batches are not sent. Slots from earlier batches already hold their results.
                    if (iErr != 0 || tsParams.getBoolValue()) {
                        onProgress(100);
                        return iErr;
                    }
                    for (int j = 0; j < tfiTmp.size(); j++) {
                        // Batch k was filled from position k*batchSize onward, so its results go
                        // back into the same slots of tfiArray.
                        tfiArray.set(iIndex * batchSize + j, tfiTmp.get(j));
                    }
                    iIndex++;
                    tfiTmp.clear();
                }
            }
            if (tfiTmp.size() > 0) {
                setProgressRange(iCurStart, iEnd);
                iErr = super.getFileVersions(tfiTmp, iMode, tsParams, tsProgress);
                onProgress(iEnd);
                if (iErr != 0 || tsParams.getBoolValue()) {
                    onProgress(100);
                    return iErr;
                }
                for (int j = 0; j < tfiTmp.size(); j++) {
                    tfiArray.set(iIndex * batchSize + j, tfiTmp.get(j));
                }
            }
        } else {
            setProgressRange(iStart, iEnd);
            iErr = super.getFileVersions(tfiArray, iMode, tsParams, tsProgress);
            onProgress(iEnd);
            if (iErr != 0 || tsParams.getBoolValue()) {
                onProgress(100);
                return iErr;
            }
        }
        showMessage(tsProgress.getStringValue(), true);
        return iErr;
    }

    public int deleteProject(String strProject, boolean recursive, TransferSettings tsProgress) {
        disconnect();
        // An empty name counts as done and returns success. With assertions enabled it fails
        // instead.
        if (strProject.length() == 0) {
            assert false;
            tsProgress.setStringValue("Completed");
            showMessage(tsProgress.getStringValue(), true);
            return 0;
        }
        // An unknown project is reported and returns 0x7532 before any flags are set.
        if (!this.cache.exists(strProject)) {
            assert false;
            tsProgress.setStringValue(strProject + " project not found");
            showMessage("Deleting " + strProject + " project...", true);
            showMessage(strProject + " project not found", false);
            return 0x7532;
        }
        RequestItemList riArray = new RequestItemList();
        NamedItem nitem = new NamedItem();
        nitem.name = strProject;
        riArray.add(nitem);
        TransferSettings tsParams = new TransferSettings();
        int iErr = ((super.setFileFlags(riArray, recursive, tsParams, tsProgress)));
        if (iErr != 0 || tsParams.getBoolValue()) {
            showMessage(tsProgress.getStringValue(), false);
            return iErr;
        }
        // riArray is handed to setFileFlags, and its contents afterwards decide what is removed.
        // Only entries with revision 0 leave the cache.
        if (riArray.size() > 0) {
            // The cache is refreshed before any edit and committed after all of them.
            iErr = updateCacheFile(tsProgress);
            if (iErr != 0) {
                showMessage(tsProgress.getStringValue(), false);
                return iErr;
            }
            for (int i = 0; i < riArray.size(); i++) {
                nitem = (NamedItem) riArray.get(i);
                showMessage("Deleting " + nitem.name + " project...", true);
                showMessage(nitem.path, nitem.revision == 0);
                if (nitem.revision == 0 && this.cache.exists(nitem.name)) {
                    this.cache.removePath(nitem.name);
                }
            }
            iErr = commitCache(tsProgress);
            if (iErr != 0) {
                showMessage(tsProgress.getStringValue(), false);
                return iErr;
            }
        }
        return 0;
    }

    public int labelItems(StringList strProjects, String hashVal, String strDate, TransferSettings tsParams, TransferSettings tsProgress) {
        int iError = 0;
        disconnect();
        TransferItemList tfiArray = new TransferItemList();
        CalendarList caclist = new CalendarList();
        for (int i = 0; i < strProjects.size(); i++) {
            String strName = (String) strProjects.get(i);
            showMessage("Labeling " + strName + "...", true);
            Calendar calToday = Calendar.getInstance();
            iError = super.getServerTime(strName, hashVal, strDate, calToday, tsParams, tsProgress);
            if (iError == 0) {
                CryptoSettings tfi = new CryptoSettings();
                tfi.username = strName;
                // Starts at zero. Whatever getFileVersions leaves here is stored as the entry's
                // size below.
                tfi.maxRetries = 0;
                tfiArray.add(tfi);
                caclist.add(calToday);
            }
            showMessage(tsProgress.getStringValue(), iError == 0);
            // The first failure, or a set tsParams flag, stops labeling, and nothing is written to
            // the cache.
            if (iError != 0 || tsParams.getBoolValue()) {
                return iError;
            }
        }
        if (tfiArray.size() > 0) {
            iError = super.getFileVersions(tfiArray, 0, tsParams, tsProgress);
            if (iError != 0 || tsParams.getBoolValue()) {
                showMessage("Getting items' remote version..." + tsProgress.getStringValue(), false);
                return iError;
            }
            int iCacheError = updateCacheFile(tsProgress);
            if (iCacheError != 0) {
                showMessage(tsProgress.getStringValue(), false);
                return iCacheError;
            }
            // tfiArray and caclist only ever grow together, on success, so index i refers to the
            // same project in both.
            for (int i = 0; i < tfiArray.size(); i++) {
                CryptoSettings tfi = (CryptoSettings) tfiArray.get(i);
                FileInfo fiEntry = this.cache.getFileEntryByPath(tfi.username);
                fiEntry.created = (Calendar) caclist.get(i);
                fiEntry.size = tfi.maxRetries;
                this.cache.putFileEntryByPath(tfi.username, fiEntry);
            }
            iCacheError = commitCache(tsProgress);
            if (iCacheError != 0) {
                showMessage(tsProgress.getStringValue(), false);
                return iCacheError;
            }
        }
        // Only reached with iError 0, including when strProjects is empty.
        return iError;
    }

    private void collectFiles(String strFolder, String strRemoteFolder, boolean recursive, StringList slLocalFiles, StringList slRemoteFiles,
                              StringList slRemoteFolders) {
        File file = new File(strFolder);
        // A missing or unlistable folder adds nothing.
        if (!file.exists()) {
            return;
        }
        String strListDir[] = file.list();
        if (strListDir == null) {
            return;
        }
        int nListDirSiz = strListDir.length;
        for (int i = 0; i < nListDirSiz; i++) {
            String strMember = "";
            // A separator is added only when the folder has no trailing one, so paths never get a
            // doubled separator.
            if ((strFolder.substring(strFolder.length() - 1).compareToIgnoreCase(File.separator)) == 0) {
                strMember = strFolder + strListDir[i];
            } else {
                strMember = strFolder + File.separator + strListDir[i];
            }
            file = new File(strMember);
            // Local and remote file lists grow in step, so equal indexes pair a local path with
            // its remote path. Entries that are neither files nor, when recursive, directories are
            // skipped.
            if (file.isFile()) {
                slLocalFiles.add(strMember);
                // strRemoteFolder must be non-empty, or substring throws.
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
                // A folder is listed before its contents, so parents precede children.
                slRemoteFolders.add(strRemoteMember);
                collectFiles(strMember, strRemoteMember, recursive, slLocalFiles, slRemoteFiles, slRemoteFolders);
            }
        }
    }

    private int runMergeTool(String strFilePath1, String strFilePath2, String strFilePath3, String strFilePath4,
                             TransferSettings tsParams, String strLeftLabel, String strRightLabel) { 
        boolean result = true;
        COption option = new COption();
        option.load();
        String str = option.getDiffMergeTool();
        // A configured external tool takes precedence over the bundled MergeHero.jar
        if (str.trim().compareToIgnoreCase("") != 0) {
            return mergeThreeWay(strFilePath1, strFilePath2, strFilePath3, strFilePath4, strLeftLabel, strRightLabel, tsParams);
        }
        // Disabled options are still passed, as empty-string arguments.
        String strDiffCmd[] = {
                "java", "-jar", "MergeHero.jar", "-merge", strFilePath1, strFilePath2, strFilePath3, strFilePath4, "-LeftLabel", strLeftLabel,
                "-RightLabel", strRightLabel, (option.isIgnoreEOL()) ? "-IgnoreEOL" : "", (option.isIgnoreCase()) ? "-IgnoreCase" : "",
                (option.isShowIdenticalFiles()) ? "-ShowIdenticalFiles" : "" };
        Runtime runtime = Runtime.getRuntime();
        try {
            TransferSettings tsMergeHero = new TransferSettings();
            // A missing jar is only reported, and the launch is still attempted.
            if (!hasMergeHeroJar(tsMergeHero)) {
                showMessage("Merge tool " + tsMergeHero.getStringValue() + " not found", false);
            }
            // Blocks until the tool exits. Its exit code is ignored, so only a launch failure or
            // an interruption yields ERROR_30008.
            runtime.exec(strDiffCmd).waitFor();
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
            return ERROR_30008;
        }
    }

    private int runDiffTool(String strFilePath1, String strFilePath2, String projRmtName1, String projRmtName2, boolean isDiffDir) {
        COption option = new COption();
        option.load();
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
        String strLeftPath;
        String strRightPath;
        String strLeftLabel;
        String strRightLabel;
        // Directory and file diffs use separate argument templates, placeholders and label
        // prefixes.
        if (isDiffDir) {
            strArguments = option.getDiffDirArguments().trim();
            strLeftPath = "%FIRST_DIR%";
            strRightPath = "%SECOND_DIR%";
            strLeftLabel = "Project : " + projRmtName1;
            strRightLabel = "Project : " + projRmtName2;
        } else {
            strArguments = option.getDiffFileArguments().trim();
            strLeftPath = "%FIRST_FILE%";
            strRightPath = "%SECOND_FILE%";
            strLeftLabel = "File : " + projRmtName1;
            strRightLabel = "File : " + projRmtName2;
        }

        String strDiffCmd[] = buildDiffCommand(diffTool, strArguments, strFilePath1, strFilePath2, strLeftLabel, strRightLabel, ignoreEOL,
                                               ignoreCase, showIdenticalFiles, recursive, strToolMacro, strLeftPath, strRightPath,
                                               strLeftLabelMacro, strRightLabelMacro, isDiffDir);
        // A null command is reported as ERROR_30008 without launching anything.
        if (strDiffCmd == null) {
            return ERROR_30008;
        }
        
        Runtime runtime = Runtime.getRuntime();
        try {
            // Blocks until the tool exits, and its exit code is ignored.
            runtime.exec(strDiffCmd).waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            showMessage("The arguments for diff files or directories are invalid", false);
            return ERROR_30008;
        } catch (InterruptedException e) {
            e.printStackTrace();
            showMessage("The arguments for diff files or directories are invalid", false);
            return ERROR_30008;
        }

        return 0;
    }

    private void storeFileEntry(String strProject, String strFileName, int iSize, int iFlags, boolean create, boolean changeTime,
                                Calendar chtime, boolean changeRevision, Calendar crttime) {
        String strPathName = getParentPath(strProject);
        String strProjName = extractProjectName(strProject);
        String strParPath = getParentPath3(strFileName);
        // Without an existing entry, nothing is stored unless create is set. The parent path is
        // cached before the entry is created.
        if (!(cache.hasFilePath(strProject))) {
            if (!create) {
                return;
            }
            if (!this.cache.exists(strPathName)) {
                ensureCached(strPathName, this.cache);
            }
            this.cache.createFile(strPathName, strProjName);
        }
        FileInfo fiEntry = null;
        TaskInfo ti = new TaskInfo();
        ti.startIndex = iFlags;
        ti.endTime = chtime;
        fiEntry = this.cache.getFileEntry(strPathName, strProjName);
        // iSize 0 leaves the stored size unchanged.
        if (iSize != 0) {
            fiEntry.size = iSize;
        }
        if (changeRevision) {
            fiEntry.created = crttime;
        }
        // Flags and time change only when the entry's resolved parent matches the parent of
        // strFileName, compared ignoring case.
        if (this.cache.resolvePath(strPathName).compareToIgnoreCase(strParPath) == 0) {
            // iFlags 0 clears the flags and -1 leaves flags and modified time untouched. Any other
            // value is stored and recorded in attributes under the lower-cased file name.
            if (iFlags == 0) {
                fiEntry.flags = 0;
            } else if (iFlags != -1) {
                fiEntry.flags = iFlags;
                fiEntry.attributes.replace(strFileName.toLowerCase(), ti);
            }
            if (changeTime && iFlags != -1) {
                fiEntry.modified = chtime;
            }
        }
        // The entry is written back even when nothing changed.
        this.cache.putFileEntry(strPathName, strProjName, fiEntry);
    }

    /**
     * Keeps only Calendar elements. Other values are dropped silently, and add(index, ...) then
     * does nothing.
     */
    private class CalendarList extends ArrayList {

        private static final long serialVersionUID = 1L;

        @Override
        public void add(int index, Object cal) {
            if (cal instanceof Calendar) {
                super.add(index, cal);
            }
        }

        @Override
        public boolean add(Object cal) {
            if (cal instanceof Calendar) {
                return super.add(cal);
            }
            return false;
        }

        public Object replace(int index, Calendar calt) {
            // A null calt fails instanceof, so the list is left unchanged and a new Calendar for
            // the current time is returned.
            if (calt instanceof Calendar) {
                return (Calendar) super.set(index, calt);
            }
            return Calendar.getInstance();
        }

        CalendarList() {}
    }
};
