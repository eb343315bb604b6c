/*
 * Keeps certificate keystores in a CA directory under the application data directory.
 * importCertificate takes the first 36 bytes of a certificate file as an entry name, copies the
 * bytes after a two-byte gap to CA/<name>.crt, runs keytool to build a keystore CA/<name> from
 * that copy, deletes the copy and reports the keystore path. verifyCertificate reads a file's
 * first line as such a name and succeeds when CA/<name> exists as a file. loadCertificates lists
 * the CA entries whose names have that length, which are the keystores that import leaves behind.
 */
package com.talreren.sourceanywhere;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Imports, verifies and lists the CA certificates kept under the local data directory.
 */
public class DynamCAClientSetting {
    /**
     * import the certificate. The certificate is copied into the CA directory and a keystore
     * is built from it with keytool.
     * 
     * @param certPath
     *            the path of the certificate file.
     * @param keyStoreName
     *            receives the keystore path on success.
     * @return true if succeeded, otherwise false.
     */
    public static boolean importCertificate(String certPath, TransferSettings keyStoreName) {
        // A null or empty path fails before any file is touched.
        if (null == certPath || certPath.compareToIgnoreCase("") == 0) {
            return false;
        }

        File certFile = new File(certPath);
        // The path must name an existing regular file, so a directory fails here.
        if (!certFile.exists() || !certFile.isFile()) {
            return false;
        }

        String rootDir = AppConfig.getDataDirectory();
        File caroot = new File(rootDir + File.separator + "CA");
        if (!caroot.exists()) {
            caroot.mkdirs();
        } else if (!caroot.isDirectory()) {
            caroot.delete();
            caroot.mkdirs();
        }

        // If mkdirs failed, the directory is still missing and the import stops.
        if (!caroot.exists()) {
            return false;
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        File outFile = null;
        File ksFile = null;
        String keyPath = null;

        try {
            inStream = new FileInputStream(certPath);
            if (null == inStream) {
                if (null != inStream) {
                    inStream.close();
                }
                if (null != outStream) {
                    outStream.close();
                }
                return false;
            }

            byte[] buffer = new byte[fileNameLength];
            // A read that returns fewer than 36 bytes, as it does for a shorter file, fails the
            // import.
            int nbyte = inStream.read(buffer, 0, fileNameLength);
            if (nbyte != fileNameLength) {
                inStream.close();
                return false;
            }

            // The bytes are decoded with the platform default charset, so a multi-byte sequence
            // gives fewer than 36 characters and is rejected below.
            String fileName = new String(buffer);
            if (null == fileName || fileName.length() != fileNameLength) {
                if (null != inStream) {
                    inStream.close();
                }
                if (null != outStream) {
                    outStream.close();
                }
                return false;
            }

            keyPath = rootDir + File.separator + "CA" + File.separator + fileName + ".crt";
            outFile = new File(keyPath);
            // A name holding separators or '..' resolves somewhere other than directly inside CA,
            // so nothing is written.
            if (!isDirectChild(caroot, outFile)) {
                inStream.close();
                outFile = null;
                keyPath = null;
                return false;
            }
            
            // A stale copy from an earlier import is removed so that createNewFile can succeed.
            if (outFile.exists()) {
                outFile.delete();
            }
            if(!outFile.createNewFile()) {
            	if (null != inStream) {
                    inStream.close();
                }
                if (null != outStream) {
                    outStream.close();
                }
                return false;
            }
            

            outStream = new FileOutputStream(outFile);

            // skip the two line-end bytes after the file name.
            nbyte = 0;
            inStream.skip(2);
            byte[] dataBuffer = new byte[bufferSize];
            // Everything after the name and the two skipped bytes is copied unchanged, bufferSize
            // bytes at a time, until read reports end of file.
            while ((nbyte = inStream.read(dataBuffer, 0, bufferSize)) > 0) {
                outStream.write(dataBuffer, 0, nbyte);
            }
            outStream.flush();

            if (null != inStream) {
                inStream.close();
            }
            if (null != outStream) {
                outStream.close();
            }
        } catch (Exception ex) {
            // Any failure while copying closes both streams and fails the import. Errors from
            // close are ignored so the false result is still returned.
            try {
                if (null != inStream) {
                    inStream.close();
                }
                if (null != outStream) {
                    outStream.close();
                }
            } catch (IOException iex) {
            }
            return false;
        }

        try {
            if (null != keyPath && keyPath.startsWith(rootDir + File.separator + "CA" + File.separator)
                    && keyPath.endsWith(".crt")) {
                // the keystore path is the certificate path without ".crt".
                String ksName = keyPath.substring(0, rootDir.length() + fileNameLength + 4);

                // With a one-character separator, keyPath is rootDir plus 4 characters for the
                // separators and CA, 36 for the name and 4 for .crt. For example, rootDir /d (2
                // characters) gives a 46-character path, which is cut to 42 characters, dropping
                // .crt.
                ksFile = new File(ksName);
                // An existing keystore is deleted so that keytool creates a new one.
                if (ksFile.exists()) {
                    ksFile.delete();
                }

                String cmdLine[] = { "keytool", "-import", "-keystore", ksName, "-file", keyPath, "-storepass",
                        "<keystore-password>", "-noprompt" };

                // Output and error are discarded so that no unread pipe can stall keytool.
                Process proc = new ProcessBuilder(cmdLine).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // Closing its standard input makes any read by keytool hit end of input instead of
                // waiting.
                proc.getOutputStream().close();
                // Blocks the calling thread until keytool exits. A non-zero exit code fails the
                // import and removes both files.
                int exitVal = proc.waitFor();
                if (exitVal != 0) {
                    if (null != outFile && outFile.exists()) {
                        outFile.delete();
                    }
                    if (null != ksFile && ksFile.exists()) {
                        ksFile.delete();
                    }
                    return false;
                }
                // On success the .crt copy is no longer needed, and only the keystore is kept.
                if (null != outFile && outFile.exists()) {
                    outFile.delete();
                }

                // The keystore path is reported only if keytool actually produced the file.
                // Otherwise control falls through to the final false.
                if (null != ksFile && ksFile.exists()) {
                    keyStoreName.setStringValue(ksName);
                    return true;
                }

            } else {
                return false;
            }
        } catch (IOException ex) {
            // A failure to start keytool, such as when it is not on the PATH, lands here and
            // removes any partial output.
            ex.printStackTrace();
            if (null != outFile && outFile.exists()) {
                outFile.delete();
            }
            if (null != ksFile && ksFile.exists()) {
                ksFile.delete();
            }
            return false;
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            if (null != outFile && outFile.exists()) {
                outFile.delete();
            }

            if (null != ksFile && ksFile.exists()) {
                ksFile.delete();
            }
            return false;
        }
        // Reached when keytool exited with 0 but no keystore file exists. The .crt copy has
        // already been deleted by then.
        return false;
    }

    /**
     * verify the certificate. It checks that the file named on the certificate's first line
     * exists in the CA directory.
     * 
     * @param certPath
     *            the path of the certificate file.
     * @return true if succeeded, otherwise false.
     */
    public static boolean verifyCertificate(String certPath) {
        if (null == certPath || certPath.compareToIgnoreCase("") == 0) {
            // With assertions enabled, a null or empty path throws AssertionError; otherwise the
            // method returns false.
            assert (false);
            return false;
        }

        File certFile = new File(certPath);
        if (!certFile.exists() || !certFile.isFile()) {
            assert (false);
            return false;
        }

        String rootDir = AppConfig.getDataDirectory();
        File caroot = new File(rootDir + File.separator + "CA");
        // Unlike importCertificate, this method does not create a missing CA directory, so
        // verification fails.
        if (!caroot.exists()) {
            return false;
        } else if (!caroot.isDirectory()) {
            return false;
        }
        FileInputStream inStream = null;
        BufferedReader breader = null;
        try {
            inStream = new FileInputStream(certPath);
            if (null == inStream) {
                assert (false);
                if (null != inStream) {
                    inStream.close();
                }
                if (null != breader) {
                    breader.close();
                }
                return false;
            }
            // readLine strips the line end, so the name must be the entire first line.
            breader = new BufferedReader(new InputStreamReader(inStream));
            String filename = breader.readLine();
            // An empty file (null line) or a first line that is not exactly 36 characters long
            // fails.
            if (null == filename || filename.length() != fileNameLength) {
                if (null != inStream) {
                    inStream.close();
                }
                if (null != breader) {
                    breader.close();
                }
                return false;
            }

            if (null != inStream) {
                inStream.close();
            }
            if (null != breader) {
                breader.close();
            }

            // No .crt suffix is added, so the lookup finds the keystore that importCertificate
            // keeps rather than its deleted copy.
            String fullName = rootDir + File.separator + "CA" + File.separator + filename;
            File keyFile = new File(fullName);
            if (!isDirectChild(caroot, keyFile)) {
                return false;
            }
            if (keyFile.exists() && keyFile.isFile()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            // Any exception, including a failure to resolve a canonical path, closes the readers
            // and falls through to the final false.
            try {
                if (null != inStream) {
                    inStream.close();
                }

                if (null != breader) {
                    breader.close();
                }
            } catch (IOException iex) {

            }
        }
        return false;
    }

    /**
     * load the certificates.
     * 
     * @param certificates
     *            receives the certificates found in the CA directory.
     * @return true if succeeded, otherwise false.
     */
    public static boolean loadCertificates(CertEntryList certificates) {
        // Passing null trips this assertion when assertions are enabled, and otherwise returns
        // false.
        assert (null != certificates);
        if (null == certificates) {
            return false;
        }

        String rootDir = AppConfig.getDataDirectory();
        File caroot = new File(rootDir + File.separator + "CA");
        // A missing CA directory counts as success with nothing to list. The caller's list is left
        // as it was, not cleared.
        if (null == caroot || !caroot.exists()) {
            return true;
        } else if (!caroot.isDirectory()) {
            return true;
        }

        // listFiles returns null when the directory cannot be read, and that is reported as
        // failure.
        File files[] = caroot.listFiles();
        if (null == files) {
            assert (false);
            return false;
        }

        // Once the directory can be listed, the existing entries are replaced rather than appended
        // to.
        certificates.clear();
        for (int i = 0; i < files.length; i++) {
            StringPair cert = new StringPair();
            try {
                String fileName = files[i].getName();
                // Only names exactly 36 characters long are entries. A leftover name.crt (40
                // characters) or any other file is skipped.
                if (fileName.length() != fileNameLength) {
                    continue;
                }
                // getCanonicalPath may throw IOException. In that case this file is skipped and
                // the rest are still listed.
                cert.key = files[i].getCanonicalPath(); // path
                cert.value = fileName; // name
                certificates.add(cert);
            } catch (Exception ex) {
                ex.printStackTrace();
                continue;
            }
        }
        return true;
    }

    /**
     * No instances are created, and every member is static.
     */
    private DynamCAClientSetting() {
    }

    /**
     * Canonical forms resolve symbolic links and '.' or '..' segments before the parents are
     * compared. A file at a filesystem root has no parent and fails.
     */
    private static boolean isDirectChild(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return null != parent && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Exact length of an entry name. It is checked by import, verify and load, and it is used to
     * derive the keystore path from the .crt path.
     */
    static private int fileNameLength = 36;
    /**
     * Chunk size used when copying the certificate body.
     */
    static private int bufferSize = 1024;
}
