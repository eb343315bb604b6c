/*
 * Holds fixed product constants and builds the per-user data directory path. getDataDirectory
 * joins the user home directory, the vendor name and the short product name with the platform
 * separator.
 */
package com.talreren.sourceanywhere;

import java.io.File;

public class AppConfig
{
    public static final String  VENDOR_NAME  = "ExampleVendor";
    public static final String  PRODUCT_NAME = "ExampleVendor SourceAnywhere for VSS";
    public static final String  PRODUCT_SHORT_NAME = "SourceAnywhere for VSS";
    public static final String  MAJOR_VERSION = "5";
    public static final String  VERSION       = "5.4";

    public static final int CHECKSUM = -1544166084;

    public static final String  BUILD_VERSION   = "5.2";
    public static final String  DISPLAY_VERSION  = "5.2";
    public static final String   EMPTY_SUFFIX	= "";

    /**
     * A 16-byte block size that other code can share; nothing in this class uses it.
     */
    public static final int BLOCK_SIZE = 16;

    public static String getDataDirectory()
    {
        String userHome = System.getProperty("user.home");

        // String.valueOf turns a missing user.home into the text "null" here, but the endsWith
        // call on the next line still needs a non-null value.
        StringBuffer stringBuffer = new StringBuffer(String.valueOf(userHome));
        // A separator is added only when the home path lacks a trailing one, so a home of
        // "/home/u/" still gives a single separator and not "/home/u//".
        stringBuffer.append(userHome.endsWith(File.separator) ? EMPTY_SUFFIX : File.separator);
        stringBuffer.append(VENDOR_NAME);
        stringBuffer.append(File.separator);
        stringBuffer.append(PRODUCT_SHORT_NAME);

        return stringBuffer.toString();
    }
}
