package com.talreren.sourceanywhere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class SAWHighLevel extends SAWLowLevelInner {
   private static final int MODE_NONE = 0;
   protected DirectoryCache cache = new DirectoryCache();
   private String lastName;
   private static final int ERROR_30014 = 30014;
   private static final int ERROR_30024 = 30024;


   /**
    * Returns 30002 when the file is not cached and 30011 when newName is already cached in the
    * same project.
    */
   public int renameFile(String projectPath, String fileName, String newName, TransferSettings error) {
      this.disconnect();
      String itemPath = projectPath + (projectPath.endsWith("/")?"":"/") + fileName;
      if(!this.cache.hasFile(projectPath, fileName)) {
         assert false;
         this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + fileName + " not found", false);
         return 30002;
      } else if(this.cache.hasFile(projectPath, newName)) {
         this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + newName + " already exists", false);
         return 30011;
      } else {
         TransferSettings renameStatus = new TransferSettings();
         int result = super.checkVersion(itemPath, newName, renameStatus, error);
         // A true flag in renameStatus counts as failure even when the call returns 0.
         if(result == 0 && !renameStatus.getBoolValue()) {
            this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + error.getStringValue(), true);
            // The cache is refreshed before the entry is edited, and the edit is committed only
            // after the refresh succeeds.
            int updateResult = this.updateCacheFile(error);
            if(updateResult != 0) {
               this.showMessage(error.getStringValue(), false);
               return updateResult;
            } else {
               FileInfo fileEntry = this.cache.getFileEntryByPath(itemPath);
               fileEntry.name = newName;
               this.cache.putFileEntry(projectPath, fileName, fileEntry);
               int commitResult = this.commitCache(error);
               if(commitResult == 0) {
                  return 0;
               } else {
                  this.showMessage(error.getStringValue(), false);
                  return commitResult;
               }
            }
         } else {
            this.showMessage("Renaming " + itemPath + " to " + newName + "...: " + error.getStringValue(), false);
            return result;
         }
      }
   }

   /**
    * Returns 30002 when the item is not cached or error is null.
    */
   public int unpinItem(String itemPath, TransferSettings error) {
      this.disconnect();
      if(!this.cache.hasFilePath(itemPath) || error == null) {
         assert false;
         this.showMessage("Unpining " + itemPath + "...: " + "File " + itemPath + " not found", false);
         return 30002;
      }

      Calendar calendar = Calendar.getInstance();
      // All fields are zeroed and version set to 0 before getTimestamp, so these defaults are what
      // gets stored if the call leaves them unchanged.
      calendar.set(0, 0, 0, 0, 0, 0);
      TransferSettings version = new TransferSettings();
      version.setIntValue(0);
      TransferSettings status = new TransferSettings();
      int result = super.getTimestamp(itemPath, calendar, version, status, error);
      if(result != 0 || status.getBoolValue()) {
         this.showMessage("Unpinning " + itemPath + "...: " + error.getStringValue(), false);
         return result;
      }

      TransferItemList items = new TransferItemList();
      CryptoSettings item = new CryptoSettings();
      item.username = itemPath;
      // Reset to 0 here, then read back as the file size after getFileVersions.
      item.maxRetries = 0;
      items.add(item);
      int versionsResult = super.getFileVersions(items, 0, status, error);
      if(versionsResult != 0 || status.getBoolValue()) {
         this.showMessage("Getting item " + itemPath + " remote version..." + error.getStringValue(), false);
         return versionsResult;
      }

      this.showMessage("Unpining " + itemPath + "...: " + error.getStringValue(), true);
      int updateResult = this.updateCacheFile(error);
      if(updateResult != 0) {
         this.showMessage(error.getStringValue(), false);
         return updateResult;
      } else {
         String parentPath = this.getParentPath(itemPath);
         String itemName = this.getItemName(itemPath);
         new FileInfo();
         FileInfo fileEntry = this.cache.getFileEntryByPath(itemPath);
         fileEntry.type = version.getIntValue();
         fileEntry.created = calendar;
         fileEntry.size = ((CryptoSettings)items.get(0)).maxRetries;
         this.cache.putFileEntry(parentPath, itemName, fileEntry);
         int commitResult = this.commitCache(error);
         if(commitResult == 0) {
            return 0;
         } else {
            this.showMessage(error.getStringValue(), false);
            return commitResult;
         }
      }
   }

   /**
    * Options that are off are passed as empty strings. The call blocks until the tool exits, and
    * its exit status is not checked.
    */
   private int mergeThreeWay(String baseFile, String firstFile, String secondFile, String resultFile, String firstTitle, String secondTitle, TransferSettings error) {
      COption option = new COption();
      option.load();
      String diffMergeTool = option.getDiffMergeTool().trim();
      String mergeArguments = option.getMergeThreeFileArguments();
      String ignoreEOL = option.isIgnoreEOL()?"-IgnoreEOL":"";
      String[] command = this.buildMergeCommand(diffMergeTool, mergeArguments, baseFile, firstFile, secondFile, resultFile, firstTitle, secondTitle, ignoreEOL, option.isIgnoreCase()?"-IgnoreCase":"", option.isShowIdenticalFiles()?"-ShowIdenticalFiles":"", error);
      if(command == null) {
         return 30008;
      } else {
         Runtime runtime = Runtime.getRuntime();

         try {
            runtime.exec(command).waitFor();
            return 0;
         } catch (IOException e) {
            error.setStringValue("The arguments for three-way merge are invalid");
            return 30008;
         } catch (InterruptedException e) {
            error.setStringValue("The arguments for three-way merge are invalid");
            return 30008;
         }
      }
   }

   /**
    * Returns 30002 when the project is not cached and 30003 when dirPath is missing or not a
    * directory.
    */
   public int addDirectory(String projectPath, String dirPath, String comment, boolean includeFileTime, boolean noComment, boolean wildcards, int extFilter, int addOptions, TransferSettings trustMode, TransferSettings error) {
      this.disconnect();
      if(!this.cache.exists(projectPath)) {
         error.setStringValue("Project not found");
         this.showMessage("Project not found", false);
         return 30002;
      } else {
         File dir = new File(dirPath);
         if(dir.exists() && dir.isDirectory()) {
            PathList fileList = new PathList();
            PathList dirList = new PathList();
            PathList remoteDirs = new PathList();
            PathList localDirs = new PathList();
            String dirName = this.getFileName(dirPath);
            // A path whose last name is empty cannot be added and gives 30017.
            if(dirName.compareToIgnoreCase("") == 0) {
               this.showMessage("The specified folder: " + dirPath + " can not be added", false);
               return 30017;
            } else {
               String remotePath;
               // projectPath must be non-empty here, or substring throws.
               String lastChar = projectPath.substring(projectPath.length() - 1);
               if(lastChar.compareToIgnoreCase("/") == 0) {
                  remotePath = projectPath + dirName;
               } else {
                  remotePath = projectPath + "/" + dirName;
               }

               // The top folder is listed first so its project is created before the projects
               // collected beneath it.
               remoteDirs.add(remotePath);
               localDirs.add(dirPath);
               this.collectFiles(dirPath, remotePath, includeFileTime, dirList, fileList, remoteDirs);
               if(remoteDirs.size() > 0) {
                  // All remote projects are created before any file is added; a failure returns
                  // before adding anything.
                  int createResult = this.createProjects(remoteDirs, comment, trustMode, error);
                  if(createResult != 0) {
                     return createResult;
                  }
               }

               return this.addFiles(dirList, fileList, noComment, wildcards, extFilter, addOptions, comment, error);
            }
         } else {
            error.setStringValue("The directory " + dirPath + "to add not found");
            this.showMessage("The directory " + dirPath + "to add not found", false);
            return 30003;
         }
      }
   }

   /**
    * Creates the cache entry if absent, so every branch below has an entry to store.
    */
   private void updateCacheEntry(String filePath, int type, Calendar created, String fileState, int fileSize) {
      if(!this.cache.hasFilePath(filePath)) {
         String parentPath = this.getParentPath(filePath);
         String itemName = this.getItemName(filePath);
         this.cache.createFile(parentPath, itemName);
      }

      FileInfo fileInfo = this.cache.getFileEntryByPath(filePath);
      // A size of 0 keeps the size already cached.
      if(fileSize != 0) {
         fileInfo.size = fileSize;
      }

      fileInfo.type = type;
      fileInfo.created = created;
      fileInfo.comment = fileState;
      // The path is cleared when the state differs from lastName, compared ignoring case. Types 0,
      // 1, 2 and 7 clear it regardless.
      if(fileState.compareToIgnoreCase(this.lastName) != 0) {
         fileInfo.path = "";
      }

      switch(fileInfo.type) {
      case 0:
      case 1:
      case 2:
      case 7:
         fileInfo.path = "";
         fileInfo.comment = fileState;
         this.cache.putFileEntryByPath(filePath, fileInfo);
         break;
      case 3:
      case 4:
         fileInfo.comment = fileState;
         this.cache.putFileEntryByPath(filePath, fileInfo);
         break;
      // Types 5 and 6 store the state with "..." appended.
      case 5:
      case 6:
         fileInfo.comment = fileState + "...";
         this.cache.putFileEntryByPath(filePath, fileInfo);
         break;
      default:
         this.cache.putFileEntryByPath(filePath, fileInfo);
      }

   }

   /**
    * Copies in 1 MiB blocks, whole blocks first and then the remainder; a 2,500,000-byte file
    * gives two 1,048,576-byte blocks and one of 402,848 bytes. Every exception is swallowed and
    * the caller gets no result.
    */
   private void copyFile(File source, File dest) {
      FileInputStream sourceStream = null;
      FileOutputStream destStream = null;

      try {
         sourceStream = new FileInputStream(source);
         destStream = new FileOutputStream(dest);
         int bufferSize = 1048576;
         byte[] buf = new byte[bufferSize];

         int i;
         for(i = 0; i < source.length() / (long)bufferSize; ++i) {
            sourceStream.read(buf);
            destStream.write(buf);
         }

         buf = null;
         i = (int)(source.length() % (long)bufferSize);
         if(i > 0) {
            buf = new byte[i];
            sourceStream.read(buf);
            destStream.write(buf);
            buf = null;
         }

         try {
            sourceStream.close();
            sourceStream = null;
            destStream.close();
            destStream = null;
         } catch (IOException e) {
            ;
         }
      } catch (Exception e) {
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

   }

   /**
    * With projectPath "$/p", localPath "C:\w" and filePath "$/p/a/b.txt", the tail "/a/b.txt"
    * loses its leading slashes and takes the platform separator, giving "C:\w\a\b.txt" where that
    * separator is '\'. Returns "" unless both paths start with "$/" and filePath is longer.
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
    * The target is destPath plus the source's item name, and an existing target gives 30011.
    */
   public int moveItem(String sourcePath, String destPath, TransferSettings trustMode, TransferSettings error) {
      this.disconnect();
      if(!this.cache.hasFilePath(sourcePath)) {
         assert false;
         this.showMessage("Moving " + sourcePath + "...: " + sourcePath + " not found", false);
         return 30002;
      } else {
         String itemName = this.getItemName(sourcePath);
         String targetPath;
         if(destPath.endsWith("/")) {
            targetPath = destPath + itemName;
         } else {
            targetPath = destPath + "/" + itemName;
         }

         if(this.cache.hasFilePath(targetPath)) {
            this.showMessage("Moving " + sourcePath + "...: " + "Project " + targetPath + " already exists", false);
            return 30011;
         } else {
            // The server call receives destPath, not targetPath.
            int moveResult = super.removeProject(sourcePath, destPath, trustMode, error);
            if(moveResult != 0) {
               this.showMessage("Moving " + sourcePath + "...: " + error.getStringValue(), false);
            } else {
               this.showMessage("Moving " + sourcePath + "...: " + error.getStringValue(), true);
            }

            return moveResult;
         }
      }
   }

   public int updateProjectTree(String projectPath, TransferSettings versionInfo, TransferSettings projectList, boolean remoteAdmin) {
      this.disconnect();
      this.showMessage("Updating project tree of " + projectPath + "...", true);
      // remoteAdmin selects mode 1, otherwise mode 0.
      int error_code = remoteAdmin?this.setItemState(projectPath, 1, versionInfo, projectList):this.setItemState(projectPath, 0, versionInfo, projectList);
      // Web projects are fetched only when the call succeeds and the flag in versionInfo is false.
      if(error_code == 0 && !versionInfo.getBoolValue()) {
         this.fetchWebProjects(projectList);
      }

      this.showMessage(projectList.getStringValue(), error_code == 0);
      return error_code;
   }

   private int getSubItemsInfo(String projectPath, boolean type, boolean data, DirectoryCache cache, TransferSettings settings, TransferSettings error) {
      // Existence is checked against this object's cache, but results are written into the cache
      // parameter.
      if(!this.cache.exists(projectPath)) {
         assert false;
         error.setStringValue("Project not found");
         return 30002;
      } else {
         this.showMessage("Getting sub items info...", true);
         FrameList response = new FrameList();
         int result = super.getBranches(projectPath, type, response, settings, error);
         this.showMessage(error.getStringValue(), result == 0);
         if(result == 0) {
            this.cacheSubtree(projectPath, 0, response, false, data, cache);
         }

         return result;
      }
   }

   /**
    * Does nothing when the path is missing or is not a regular file.
    */
   private void setFileReadOnly(String localPath, boolean readOnly) {
      File theFile = new File(localPath);

      if(!theFile.exists() || !theFile.isFile()) {
         return;
      }

      if(readOnly) {
         theFile.setReadOnly();
         return;
      }

      // Rewrite the file through a temporary copy so it is writable again, keeping its timestamp.
      try {
         long lastModified = theFile.lastModified();
         long now = System.currentTimeMillis();
         // The current time in milliseconds goes into the temporary file's prefix.
         File tempFile = File.createTempFile("~~~saw" + String.valueOf(now), ".TMP");
         this.copyFile(theFile, tempFile);
         theFile.delete();
         theFile.createNewFile();
         this.copyFile(tempFile, theFile);
         tempFile.delete();
         // The timestamp is restored last because deleting, recreating and rewriting the file all
         // change it.
         theFile.setLastModified(lastModified);
      } catch (IOException e) {
         ;
      }

   }

   /**
    * Returns null for an empty path or one not starting with "$/". "$/" is its own parent, "$/a"
    * gives "$/" rather than "$", and "$/a/b" gives "$/a".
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
    * Silently drops any element that is not a FileEntry; the single-argument add returns false for
    * it.
    */
   private class FileEntryList extends ArrayList {

      private static final long serialVersionUID = 1L;


      FileEntryList() {}

      public void add(int index, Object element) {
         if(element instanceof FileEntry) {
            super.add(index, element);
         }

      }

      public boolean add(Object obj) {
         return obj instanceof FileEntry?super.add(obj):false;
      }

      /**
       * A null value fails the instanceof test, so the list is unchanged and null is returned.
       */
      public Object replace(int index, FileEntry value) {
         return value instanceof FileEntry?(FileEntry)super.set(index, value):null;
      }
   }
}
