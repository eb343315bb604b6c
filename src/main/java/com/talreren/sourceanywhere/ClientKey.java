/*
 * Reads, verifies, imports and loads per-user key files kept under a BlowfishKeyDB directory in
 * the data directory. A key file holds fourteen lines of "***Label" headers each followed by its
 * value. readKeyFile checks and extracts them. verifyHash recomputes an MD5 over a fixed prefix,
 * the values and a fixed suffix, and compares it with the file's hex hash. importKeyFile copies a
 * verified file to the repository path buildKeyPath derives from its own values, once
 * isInKeyRepository confirms that path stays inside the repository. loadServerKey reads the stored
 * file for a user and server, turns its hex key into 16 bytes, encrypts them with BlowFish under a
 * built-in key into the caller's buffer, and parses the expiry.
 */
package com.talreren.sourceanywhere;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class ClientKey {
    
    /**
     * Cipher key for encryptBlock; the key read from a key file is the data being encrypted, not
     * the cipher key.
     */
    private static final byte[] blowfishKey = "BLOWFISH_KEY_PLACEHOLDER".getBytes();
    /**
     * hashPrefix and hashSuffix wrap the concatenated fields before MD5 in verifyHash, so changing
     * either makes every existing key file fail verification.
     */
    private static final String hashPrefix = "aaaaaa";
    private static final String hashSuffix = "bbbbb";

    /**
     * Maps an uppercase hex digit to its value. Any other character, lowercase a-f included, gives
     * 0x11, and decodeHex's masks turn that into nibble 1 in either position.
     */
    private byte hexValue(byte p) {
        switch (p) {
            case '0':
                return 0x0;
            case '1':
                return 0x1;
            case '2':
                return 0x2;
            case '3':
                return 0x3;
            case '4':
                return 0x4;
            case '5':
                return 0x5;
            case '6':
                return 0x6;
            case '7':
                return 0x7;
            case '8':
                return 0x8;
            case '9':
                return 0x9;
            case 'A':
                return 0xA;
            case 'B':
                return 0xB;
            case 'C':
                return 0xC;
            case 'D':
                return 0xD;
            case 'E':
                return 0xE;
            case 'F':
                return 0xF;
            default:
                return 0x11;
        }
    }

    /**
     * Creates the destination and its parent directories if missing, then copies in 1 MiB chunks
     * plus a remainder; returns true on a complete copy and false on any exception.
     */
    private boolean copyFile(File src, File distn) {
        if (!distn.exists()) {
            try {
                distn.getParentFile().mkdirs();
                distn.createNewFile();
            } catch (IOException e) {

            }
        }

        FileInputStream fIn = null;

        FileOutputStream fOut = null;

        byte[] b = null;
        int n = 0;
        final int bufLen = 1 * 1024 * 1024;

        try {
            fIn = new FileInputStream(src);
            fOut = new FileOutputStream(distn);
            b = new byte[bufLen];

            for (int i = 0; i < src.length() / b.length; i++) {
                fIn.read(b);
                fOut.write(b);
            }

            n = (int) (src.length() % b.length);
            if (n > 0) {
                b = new byte[n];
                fIn.read(b);
                fOut.write(b);
                b = null;
            }
            return true;
        } catch (Exception e) {

        } finally {
            try {
                if (fIn != null) {
                    fIn.close();
                    fIn = null;
                }
                if (fOut != null) {
                    fOut.close();
                    fOut = null;
                }
            } catch (IOException ex) {

            }

        }
        return false;
    }

    /**
     * Accepts a key file only if it parses and its hash matches. It then copies the file to the
     * repository path named by its own user, server-kind and server values, and reports the
     * outcome through packetErrMsg.
     */
    public boolean importKeyFile(String keyFile, TransferSettings packetErrMsg) {
        TransferSettings userNamePacket = new TransferSettings();
        TransferSettings isCacheServerPacket = new TransferSettings();
        TransferSettings serverNamePacket = new TransferSettings();
        TransferSettings keyFileTypeIdPacket = new TransferSettings();
        TransferSettings expiresPacket = new TransferSettings();
        TransferSettings keyPacket = new TransferSettings();
        TransferSettings hashPacket = new TransferSettings();

        boolean success = readKeyFile(keyFile, userNamePacket,
                isCacheServerPacket, serverNamePacket, keyFileTypeIdPacket,
                expiresPacket, keyPacket, hashPacket);

        if (success == false) {
            packetErrMsg.setStringValue(
                    "Error opening Blowfish user key file " + keyFile);
            return false;
        }
        success = verifyHash(userNamePacket.getStringValue(),
                isCacheServerPacket.getStringValue(),
                serverNamePacket.getStringValue(),
                keyFileTypeIdPacket.getIntValue(),
                expiresPacket.getStringValue(), keyPacket.getStringValue(),
                hashPacket.getStringValue());
        if (success == false) {
            packetErrMsg.setStringValue(
                    "Wrong Blowfish user key file format");
            return false;
        }
        TransferSettings keyPathPacket = new TransferSettings();
        // The IsCacheServer value from the file becomes a directory name; loadServerKey only looks
        // under "CacheServer" or "Server", so a file with any other value is stored but never
        // loaded.
        buildKeyPath(userNamePacket.getStringValue(),
                isCacheServerPacket.getStringValue(),
                serverNamePacket.getStringValue(), keyPathPacket);
        File importFile = new File(keyFile);
        File targetFile = new File(keyPathPacket.getStringValue());
        // Canonicalization resolves ".." segments in the value lines, so a target outside the
        // repository is rejected with the format message.
        if (!isInKeyRepository(targetFile)) {
            packetErrMsg.setStringValue(
                    "Wrong Blowfish user key file format");
            return false;
        }
        // Overwrites any key file already stored for the same user and server.
        if (!copyFile(importFile, targetFile)) {
            packetErrMsg.setStringValue(
                    "Error copying Blowfish user key file " + keyFile);
            return false;
        }
        packetErrMsg.setStringValue("Completed");
        return true;
    }

    /**
     * Returns false when the stored key file is outside the repository, unreadable or fails its
     * hash; otherwise writes the encrypted 16-byte key into blowfishKeyBuffer and reports that
     * length in bufferLenPacket.
     */
    public boolean loadServerKey(boolean isCacheServer, String userName,
            String serverName, byte[] blowfishKeyBuffer,
            TransferSettings bufferLenPacket, TransferSettings packetErrMsg,
            Calendar expireDate, TransferSettings packetWarningMsg) {
        TransferSettings userNamePacket = new TransferSettings();
        TransferSettings isCacheServerPacket = new TransferSettings();
        TransferSettings serverNamePacket = new TransferSettings();
        TransferSettings keyFileTypeIdPacket = new TransferSettings();
        TransferSettings expiresPacket = new TransferSettings();
        TransferSettings keyPacket = new TransferSettings();
        TransferSettings hashPacket = new TransferSettings();
        TransferSettings keyPathPacket = new TransferSettings();
        // Locates the file at <data dir>/BlowfishKeyDB/<CacheServer or
        // Server>/<user>/<server>/<user>.sek.
        buildKeyPath(userName, (isCacheServer) ? "CacheServer" : "Server",
                serverName, keyPathPacket);
        if (!isInKeyRepository(new File(keyPathPacket.getStringValue()))) {
            return false;
        }
        boolean success = readKeyFile(keyPathPacket.getStringValue(),
                userNamePacket, isCacheServerPacket, serverNamePacket,
                keyFileTypeIdPacket, expiresPacket, keyPacket, hashPacket);
        if (!success) {
            return false;
        }
        success = verifyHash(userNamePacket.getStringValue(),
                isCacheServerPacket.getStringValue(),
                serverNamePacket.getStringValue(),
                keyFileTypeIdPacket.getIntValue(),
                expiresPacket.getStringValue(), keyPacket.getStringValue(),
                hashPacket.getStringValue());
        if (!success) {
            return false;
        }
        byte[] keyBuf = new byte[16];
        decodeHex(keyPacket.getStringValue(), keyBuf);
        // The 16 decoded key bytes are the plaintext; blowfishKeyBuffer receives the ciphertext.
        encryptBlock(keyBuf, blowfishKeyBuffer);
        bufferLenPacket.setIntValue(16);
        // packetErrMsg receives a boolean here: true when the expiry is "Never" in any case, false
        // otherwise, with expireDate set when a date parses.
        checkExpiry(expiresPacket.getStringValue(), expireDate,
                packetErrMsg);
        return true;
    }

    /**
     * Needs exactly 34 characters; the first two are skipped unchecked and the other 32 form 16
     * hex pairs. The pair "4F" gives 0x4 << 4 = 0x40, ORed with 0xF, which is 0x4F. A wrong length
     * returns false and leaves the output array untouched.
     */
    private boolean decodeHex(String blowfishKeyStr, byte[] blowfishKey) {
        assert (34 == blowfishKeyStr.length());

        if (blowfishKeyStr.length() != 34) {
            return false;
        }

        blowfishKeyStr = blowfishKeyStr.substring(2);

        for (int i = 0; i < 16; i++) {
            byte p1 = (byte) blowfishKeyStr.charAt(2 * i);
            byte p2 = (byte) blowfishKeyStr.charAt(2 * i + 1);
            byte b = (byte) (((hexValue(p1) << 4) & 0xF0));
            p1 = (byte) (b | (hexValue(p2) & 0xF));

            blowfishKey[i] = p1;
        }

        return true;
    }

    private boolean verifyHash(String userName, String isCacheServer,
            String serverName, int keyFileTypeId, String expires, String key,
            String hash) {
        // Hashed text is prefix, user, IsCacheServer value, server, the type id in decimal,
        // expires, key, then suffix; since readKeyFile always reports 2, the digit 2 is what
        // enters here.
        StringBuffer strAll = new StringBuffer(hashPrefix);
        strAll.append(userName).append(isCacheServer).append(serverName)
                .append(keyFileTypeId).append(expires).append(key)
                .append(hashSuffix);
        String strFinal = strAll.toString();
        byte[] hashBuf = new byte[16];
        // Bytes come from the platform default charset, so non-ASCII values hash by that charset.
        hashBuf = MD5.digest(strFinal.getBytes());
        if (null == hashBuf) {
            return false;
        }

        byte[] bufHash = new byte[16];
        // The stored hash uses the same 34-character layout as the key.
        decodeHex(hash, bufHash);

        for (int i = 0; i < 16; i++) {
            if (bufHash[i] != hashBuf[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the text at the slashes, parses year, month and day, and rejects any part that parses
     * to 0 or fails to parse, because a failed parse leaves that value at 0. Only then does it
     * pass the three numbers to Calendar.set.
     */
    private boolean parseExpiryDate(String str, Calendar date) {
        // expected format: yyyy/M/d (month and day with one or two digits)
        if (str.charAt(4) != '/') {
            return false;
        }
        int firstSepPos = 5;

        int secondSepPos = str.indexOf('/', firstSepPos);
        if (secondSepPos == -1) {
            return false;
        }

        // A month part longer than two characters is rejected; an empty part fails parseInt and is
        // caught by the zero check.
        if (secondSepPos - firstSepPos > 2) {
            return false;
        }

        int dayStrLen = str.length() - secondSepPos - 1;
        if (dayStrLen > 2) {
            return false;
        }

        String yearStr = str.substring(0, 4);
        String monthStr = str.substring(firstSepPos, secondSepPos);
        String dayStr = str.substring(secondSepPos + 1);

        int year = 0;
        int month = 0;
        int day = 0;
        try {
            year = Integer.parseInt(yearStr);
            month = Integer.parseInt(monthStr);
            day = Integer.parseInt(dayStr);
        } catch (Exception e) {
        }
        if (year == 0) {
            return false;
        }

        if (month == 0) {
            return false;
        }

        if (day == 0) {
            return false;
        }

        date.set(year, month, day);
        return true;
    }

    /**
     * A "Never" expiry sets the flag true and leaves bcDate untouched; any other text sets it
     * false and must parse as a date for the method to return true.
     */
    private boolean checkExpiry(String expiresStr, Calendar bcDate,
            TransferSettings warningMsg) {
        if (expiresStr.compareToIgnoreCase("Never") == 0) {
            warningMsg.setBoolValue(true);
        } else {
            warningMsg.setBoolValue(false);
            boolean success = parseExpiryDate(expiresStr, bcDate);
            if (!success)
                return false;
        }
        return true;
    }

    /**
     * Reads the first fourteen lines as label/value pairs in the order UserName, IsCacheServer,
     * ServerName, KeyFileTypeID, Expires, Key and Hash, ignoring any lines after those. Fewer
     * lines yield null and false. Any read error leaves result at 0, which also gives false.
     */
    private boolean readKeyFile(String filePath, TransferSettings packetUserName,
            TransferSettings packetIsCacheServer, TransferSettings packetServerName,
            TransferSettings packetKeyFileTypeId, TransferSettings packetExpires,
            TransferSettings packetKey, TransferSettings packetHash) {
        String userName = "";
        String userNameValue = "";
        String isCacheServer = "";
        String isCacheServerValue = "";
        String serverName = "";
        String serverNameValue = "";
        String keyFileTypeId = "";
        String keyFileTypeIdValue = "";
        String expires = "";
        String expiresValue = "";
        String key = "";
        String keyValue = "";
        String hash = "";
        String hashValue = "";

        boolean success = false;

        BufferedReader br = null;
        File keyFile = new File(filePath);
        int result = 0;
        try {
            FileInputStream fis = new FileInputStream(keyFile);
            br = new BufferedReader(new InputStreamReader(fis));
            userName = br.readLine();
            userNameValue = br.readLine();
            isCacheServer = br.readLine();
            isCacheServerValue = br.readLine();

            serverName = br.readLine();
            serverNameValue = br.readLine();
            keyFileTypeId = br.readLine();
            keyFileTypeIdValue = br.readLine();

            expires = br.readLine();
            expiresValue = br.readLine();
            key = br.readLine();
            keyValue = br.readLine();

            hash = br.readLine();
            hashValue = br.readLine();

            br.close();
            br = null;
            result = 1;

        } catch (Exception e) {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception ex) {

            }
        }

        if (result == 0) {
            return false;
        }

        if (userName == null || userNameValue == null || isCacheServer == null
                || isCacheServerValue == null) {
            return false;
        }

        if (serverName == null || serverNameValue == null
                || keyFileTypeId == null || keyFileTypeIdValue == null) {
            return false;
        }

        if (expires == null || expiresValue == null || key == null
                || keyValue == null) {
            return false;
        }

        if (hash == null || hashValue == null) {
            return false;
        }

        // Labels match ignoring case, so "***username" is accepted too.
        if (userName.compareToIgnoreCase("***UserName") != 0
                || isCacheServer.compareToIgnoreCase(
                        "***IsCacheServer") != 0) {
            return false;
        }

        if (serverName.compareToIgnoreCase("***ServerName") != 0
                || keyFileTypeId
                        .compareToIgnoreCase("***KeyFileTypeID") != 0) {
            return false;
        }

        if (expires.compareToIgnoreCase("***Expires") != 0
                || key.compareToIgnoreCase("***Key") != 0) {
            return false;
        }

        if (hash.compareToIgnoreCase("***Hash") != 0) {
            return false;
        }

        packetUserName.setStringValue(userNameValue);

        packetIsCacheServer.setStringValue(isCacheServerValue);

        packetServerName.setStringValue(serverNameValue);

        // The KeyFileTypeID value line is read but not used; the reported type id is always 2, and
        // that 2 is what verifyHash includes in the hash.
        int iKeyFileTypeId = 2;
        packetKeyFileTypeId.setIntValue(iKeyFileTypeId);
        packetExpires.setStringValue(expiresValue);

        packetKey.setStringValue(keyValue);

        packetHash.setStringValue(hashValue);

        success = true;

        return success;
    }

    /**
     * Builds a new BlowFish instance per call, keyed with the built-in key bytes, and encrypts
     * with 16 passed as the length.
     */
    private void encryptBlock(byte[] block, byte[] blowfishKeyBuffer) {
        BlowFish bf = new BlowFish();
        bf.setKey(blowfishKey, blowfishKey.length);
        bf.encrypt(block, blowfishKeyBuffer, 16);
    }

    /**
     * Produces <data dir>/BlowfishKeyDB/<kind>/<user>/<server>/<user>.sek; for user u1, kind
     * Server and server s1 the file is BlowfishKeyDB/Server/u1/s1/u1.sek. Only the repository root
     * is created here; copyFile creates the deeper directories.
     */
    private void buildKeyPath(String userName, String isCacheServer,
            String serverName, TransferSettings packetKeyPath) {
        String dataDir = AppConfig.getDataDirectory();

        String blowfishRepoDir = dataDir
                + (dataDir.endsWith(File.separator) ? "" : File.separator)
                + "BlowfishKeyDB";

        File file = new File(blowfishRepoDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        StringBuffer strAll = new StringBuffer(blowfishRepoDir);
        strAll.append(File.separator).append(isCacheServer)
                .append(File.separator).append(userName).append(File.separator)
                .append(serverName).append(File.separator).append(userName)
                .append(".sek");

        String strKeyPath = strAll.toString();
        packetKeyPath.setStringValue(strKeyPath);
    }

    /**
     * Compares canonical paths, so symbolic links and ".." segments are resolved before the prefix
     * test; an IOException counts as outside.
     */
    private boolean isInKeyRepository(File target) {
        String dataDir = AppConfig.getDataDirectory();
        File repo = new File(dataDir
                + (dataDir.endsWith(File.separator) ? "" : File.separator)
                + "BlowfishKeyDB");
        try {
            // The trailing separator keeps a sibling such as BlowfishKeyDBx from passing the
            // startsWith test.
            String repoPath = repo.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(repoPath);
        } catch (IOException e) {
            return false;
        }
    }

}
