/*
 * Holds an exclusive lock on a per-owner, per-server, per-product cache file in the application
 * data directory. Each constructor computes the file path once through initCacheFileName.
 * acquireLock then calls prepareFile to create the file or make it writable, and retries a
 * non-blocking NIO lock under a RetryPolicy. It stores the open file and lock in fields and in the
 * caller's FileHandle. release clears the flags and closes both, and acquireLock asserts it is not
 * already locked, so calls must alternate with release. Results and errors are reported as string
 * values on TransferSettings.
 */
package com.talreren.sourceanywhere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class CacheFileLock {

    /**
     * Lock from the most recent tryLock attempt; release() releases it.
     */
    FileLock fileLock;

    /**
     * RandomAccessFile behind a successful lock, kept so release() can close it; the same object
     * also reaches the caller through FileHandle.
     */
    RandomAccessFile lockFile;

    String productName;

    String serverName;

    String ownerName;

    int retryCount;

    /**
     * Becomes <canonical data dir>/<owner>__<server>_<product>.saw only when initCacheFileName
     * succeeds; otherwise it keeps this initial value.
     */
    String cacheFilePath = "";

    int retryIntervalMs;

    TransferSettings initStatus = new TransferSettings();

    String cacheDirectory;

    File cacheFile;

    /**
     * True only when prepareFile created the file itself; release() resets it.
     */
    boolean fileCreated = false;

    boolean locked = false;

    /**
     * Result of initCacheFileName in the constructor; acquireLock returns false at once while it
     * is false.
     */
    boolean initialized = false;

    public CacheFileLock(String owner, String server, String product,
            int retryCount, int retryIntervalMs) {
        ownerName = owner;
        serverName = server;
        productName = product;
        this.retryCount = retryCount;
        this.retryIntervalMs = retryIntervalMs;

        initialized = initCacheFileName(ownerName, serverName, productName,
                initStatus);
        cacheFile = new File(cacheFilePath);
    }

    public CacheFileLock(String owner, String server, String product) {
        ownerName = owner;
        serverName = server;
        productName = product;
        // Defaults for the RetryPolicy that each acquireLock call builds.
        retryCount = 10;
        retryIntervalMs = 500;

        initialized = initCacheFileName(ownerName, serverName, productName,
                initStatus);
        cacheFile = new File(cacheFilePath);
    }

    /**
     * Gets its result by preparing the file, then looping over tryLock until a lock is valid
     * (true) or the RetryPolicy is exhausted (false). On success the RandomAccessFile stays open
     * in both handle and lockFile until release().
     */
    public boolean acquireLock(FileHandle handle, TransferSettings status) {
        // These assertions run only with assertions enabled; the initialized check below repeats
        // the second one at run time.
        assert (locked == false);
        assert (initialized == true);

        if (!initialized)
            return false;
        // Set before any check, so the caller sees the target file even when preparation or
        // locking fails.
        handle.file = cacheFile;
        boolean isOk = prepareFile(cacheFile, 1, status);
        if (!isOk) {
            return false;
        }
        // A fresh policy per call gives every acquisition the full retry budget.
        RetryPolicy retryPolicy = new RetryPolicy(retryCount, retryIntervalMs);
        while (true) {
            if (retryPolicy.isExhausted()) {
                return false;
            }
            try {
                handle.randomAccessFile = new RandomAccessFile(cacheFile, "rw");
                FileChannel channel = handle.randomAccessFile.getChannel();
                // tryLock does not wait: it returns null while another process holds the lock, and
                // isValid then throws into the catch below, which records the message and closes
                // this attempt's file before the next try; a lock already held in this JVM throws
                // OverlappingFileLockException to the same catch.
                fileLock = channel.tryLock();

                if (fileLock.isValid()) {
                    status.setStringValue("Open Cache File Complete");
                    locked = true;
                }
            } catch (Exception ex) {
                status.setStringValue(ex.getMessage());
                try {
                    if (fileLock != null) {
                        fileLock.release();
                    }
                    if (handle.randomAccessFile != null) {
                        handle.randomAccessFile.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (locked) {
                lockFile = handle.randomAccessFile;
                return true;
            } else {
                try {
                    if (fileLock != null) {
                        fileLock.release();
                    }
                    if (handle.randomAccessFile != null) {
                        handle.randomAccessFile.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The pause between attempts belongs to RetryPolicy; the exhaustion check at the top
            // of the loop ends it with false.
            retryPolicy.backOff();
        }

    }

    /**
     * Creates the file if missing, then checks read access for action 0 or write access otherwise;
     * status ends as "Completed" or the reason for failure.
     */
    private boolean prepareFile(File file, int action, TransferSettings status) {
        if (!file.exists()) {
            try {
                boolean created = file.createNewFile();
                if (created != true) {
                    status.setStringValue(
                            "Error opening directory cache file "
                                    + cacheFilePath);
                    return false;
                }
            } catch (Exception e) {
                status.setStringValue(
                        "Error opening directory cache file "
                                + cacheFilePath);
                return false;
            }

            fileCreated = true;
        }

        // 0 checks read access; any other value is treated as 1 (write access)
        if (action < 0 || action > 1) {
            action = 1;
        }
        if (action == 0) {
            if (file.canRead() == false) {
                status.setStringValue(
                        "Can not read the specified file");
                return false;
            }
        } else {
            if (file.canWrite() == false) {
                // A non-writable file is rebuilt through rewriteFile, which gives it fresh
                // permissions; only if that reports failure is the file called read only.
                if (rewriteFile(file.getAbsolutePath(), false) == false) {
                    status.setStringValue(
                            "Can not write info to the file,the file may be read only");
                    return false;
                }

            }
        }

        status.setStringValue("Completed");
        return true;
    }

    public boolean isFileCreated() {
        return fileCreated;
    }

    /**
     * Rejects null or empty owner, server or product, then builds the name; owner u1, server s1
     * and product p1 give u1__s1_p1.saw inside the canonical data directory.
     */
    public boolean initCacheFileName(String owner, String server,
            String product, TransferSettings status) {

        if (owner == null || owner.compareToIgnoreCase("") == 0
                || server == null || server.compareToIgnoreCase("") == 0
                || product == null || product.compareToIgnoreCase("") == 0
                || status == null) {
            status.setStringValue(
                    "Failed to initialize directory cache. Illegal information will be loaded into cache");
            return false;
        }

        // If canonicalizing throws, directoryFullPath stays null and the method fails with the
        // same message as bad input.
        cacheDirectory = AppConfig.getDataDirectory();
        String directoryFullPath = null;
        File directory = new File(cacheDirectory);
        try {
            directoryFullPath = directory.getCanonicalPath();
        } catch (Exception e) {

        }

        if (directoryFullPath == null) {
            status.setStringValue(
                    "Failed to initialize directory cache. Illegal information will be loaded into cache");
            return false;
        }
        String cacheFileName = owner + "__" + server + "_" + product + ".saw";
        cacheFilePath = directoryFullPath + File.separator + cacheFileName;
        return true;
    }

    /**
     * With readOnly true it only marks the file read-only. With false it copies the content to a
     * temp file in the default temp directory, deletes and recreates the original, and copies the
     * content back, so the content survives in a newly created file. A path that is not an
     * existing regular file counts as success.
     */
    private boolean rewriteFile(String filePath, boolean readOnly) {
        File file = new File(filePath);
        if (file.exists() && file.isFile()) {
            if (readOnly) {
                file.setReadOnly();
                return true;
            } else {
                try {
                    long fileLastModified = file.lastModified();
                    long timestamp = System.currentTimeMillis();
                    File cacheTempFile = File.createTempFile(
                            "~~~saw" + String.valueOf(timestamp), ".TMP");
                    copyFile(file, cacheTempFile);
                    file.delete();
                    file.createNewFile();
                    copyFile(cacheTempFile, file);
                    cacheTempFile.delete();
                    // Done after the copy-back, which would otherwise leave the modification time
                    // at the moment of copying.
                    file.setLastModified(fileLastModified);
                    return true;
                } catch (IOException e) {

                    return false;
                }
            }
        }

        return true;

    }

    public void release() {
        // releases and closes the lock
        fileCreated = false;
        // Flags are cleared before closing, so they reset even when releasing or closing throws.
        locked = false;
        try {
            if (fileLock != null)
                fileLock.release();
            if (lockFile != null)
                lockFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies length / 1 MiB full buffers, then the remainder; a 2.5 MiB source gives two full
     * buffers and a 524288-byte tail.
     */
    private void copyFile(File src, File dest) throws IOException {

        FileInputStream in = null;

        FileOutputStream out = null;

        byte[] buffer = null;
        int rest = 0;

        in = new FileInputStream(src);
        // The input stream opens before this try, so finally can always close it; the output
        // closes only if it was opened.
        try {
            out = new FileOutputStream(dest);
            buffer = new byte[1 * 1024 * 1024];

            for (int i = 0; i < src.length() / buffer.length; i++) {
                in.read(buffer);
                out.write(buffer);
            }

            rest = (int) (src.length() % buffer.length);
            if (rest > 0) {
                buffer = new byte[rest];
                in.read(buffer);
                out.write(buffer);
                buffer = null;
            }
        } finally {
            in.close();
            in = null;
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

}
