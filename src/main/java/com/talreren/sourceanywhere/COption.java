/*
 * Keeps the program's user settings in memory and persists them as a java.util.Properties file
 * named SAW_Option.ini in the data directory given by AppConfig. The constructor only fixes the
 * file path, and load() must run before save(), because load() creates the Properties map that
 * save() writes into. load() reads each key, turns text values such as "Ask" or "Windows" into int
 * codes or booleans, and falls back to defaults on missing or unknown values; save() turns them
 * back into text and stores the file. The list of excluded file types is packed into one key as
 * name(pattern) entries, and the remaining methods are plain accessors plus add, rename and remove
 * operations on that list.
 */
package com.talreren.sourceanywhere;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class COption
{
    // stores all options
	private String optionFilePath;
	/**
	 * Created fresh by each load() and then filled by save(). Because save() only overwrites its
	 * own keys, any other keys read from the file are written back unchanged.
	 */
	private Properties properties;
	/**
	 * Set by load(). save() asserts it, because properties stays null until load() has run.
	 */
	private boolean loaded = false;

	//actual options
	private String tempDirectory = "";
	/**
	 * Codes used by save() and load(): 0 Ask, 1 View, 2 Edit.
	 */
	private int nDoubleClickOnFile = 0;
	/**
	 * Codes: 0 LocalConnection, 1 BroadBandConnection, 2 NarrowBandConnection.
	 */
	private int nConnectionType = 1;
	/**
	 * Codes: 0 Cancel, 1 Ask, 2 CheckIn, 3 UndoCheckOut. The field starts at 3, but load() maps an
	 * unrecognised stored value to 1.
	 */
	private int nCheckInUnchangedFiles = 3;
	private boolean bCompression = true;
    private boolean bDeltaTransfer = false;
    private boolean bDefaultSourceControlProvider = false;
	private boolean bRecursive = false;
	/**
	 * Codes: 0 CancelWritable, 1 AskWritable, 2 ReplaceWritable, 3 SkipWritable, 4 MergeWritable.
	 */
	private int nReplaceWritable = 1; //AskWritable
	/**
	 * Codes: 0 Mac, 1 Unix, 2 Windows.
	 */
	private int nEOL = 2; //Windows
	private boolean bAlwaysKeepCheckout = false;
	private boolean bRemoveLocalAfterCheckin = false;
	private boolean bRemoveLocalAfterDelete = false;
	private boolean bUndoCheckoutChangedFile = true;
	private boolean bReadOnlyFlagForNotCheckout = true;
	/**
	 * Codes: 0 CurrentTime, 1 ModificationTime, 2 CheckinTime.
	 */
	private int nSetLocalFileTime = 0; //CurrentTime
	/**
	 * load() keeps values within -24 to 24 and resets any other value to 0.
	 */
	private float fServerTimeZoneOffset = 0;
	/**
	 * load() keeps values within 1 to 500000 and resets any other value to 2000.
	 */
	private int nLinesInStatusWindow = 2000;
	private int nAutoRefreshOption = RefreshMode.AutoRefreshOnlyFirstTime;
    private String sEditorAndViewer = "";
	private String sViewAndEditArguments = "";
    private String sDiffMergeTool = "";
	private String sDiffFileArguments = "";
	private String sDiffDirArguments = "";
	private String sMergeThreeFileArguments = "";
    /**
     * Holds FileType objects with a name and a pattern each.
     */
    private FileTypeList fileTypes = new FileTypeList();

	//proxy stuff
	private int nProxyType = 0; //NoProxy
	/**
	 * The four proxy strings stay null until load() sets them, to an empty string when their key
	 * is absent. nProxyType codes are 0 NoProxy, 1 Socks4, 2 Socks5, 3 Http.
	 */
	private String sProxyServer;
	private String sProxyPort;
	private String sProxyUserName;
	private String sProxyPassword;

	//diff function related parameters
	private boolean bIgnoreEOL = false;
	private boolean bIgnoreCase = false;
    private boolean bShowIdenticalFiles = false;
	private boolean bIncludeSubDirsWhenDiffDirs = false;

	// construct, set the option file path
	public COption()
	{
		loaded = false;
		// The directory is created if missing, so that save() can later create the option file
		// inside it.
		String sDataDir = AppConfig.getDataDirectory();
		File directory = new File(sDataDir);
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		// A separator is added only when the directory string lacks a trailing one. With "/" as
		// separator, both "/data" and "/data/" give "/data/SAW_Option.ini".
		optionFilePath =  sDataDir +
				(sDataDir.endsWith(File.separator) ? "" : File.separator) +
				"SAW_Option.ini";
	}

	// save all options to file; false when the file could not be written
	public boolean save()
	{
		// properties is created in load(); without a prior load(), the setProperty calls below
		// would hit a null reference.
		assert loaded;

		// Each int code is turned into its text form by an if chain. A code outside the known
		// range trips the assertion when assertions are enabled and otherwise writes the default,
		// so setDoubleClickOnFile(5) is saved as "Ask". The same pattern repeats for every coded
		// option below.
		if (nDoubleClickOnFile == 0)
			properties.setProperty("DoubleClickOnFile", "Ask");
		else if (nDoubleClickOnFile == 1)
			properties.setProperty("DoubleClickOnFile", "View");
		else if (nDoubleClickOnFile == 2)
			properties.setProperty("DoubleClickOnFile", "Edit");
		else
		{
			assert false;
			properties.setProperty("DoubleClickOnFile", "Ask");
		}

		if (nConnectionType == 0)
			properties.setProperty("ConnectionType", "LocalConnection");
		else if (nConnectionType == 1)
			properties.setProperty("ConnectionType", "BroadBandConnection");
		else if (nConnectionType == 2)
			properties.setProperty("ConnectionType", "NarrowBandConnection");
		else
		{
			assert false;
			properties.setProperty("ConnectionType", "BroadBandConnection");
		}

		if (nCheckInUnchangedFiles == 0)
			properties.setProperty("CheckInUnchangedFiles", "Cancel");
		else if (nCheckInUnchangedFiles == 1)
			properties.setProperty("CheckInUnchangedFiles", "Ask");
		else if (nCheckInUnchangedFiles == 2)
			properties.setProperty("CheckInUnchangedFiles", "CheckIn");
		else if (nCheckInUnchangedFiles == 3)
			properties.setProperty("CheckInUnchangedFiles", "UndoCheckOut");
		else
		{
			assert false;
			properties.setProperty("CheckInUnchangedFiles", "UndoCheckOut");
		}

        // Compares against the RefreshMode constants, so the stored text does not depend on their
        // numeric values.
        if (nAutoRefreshOption == RefreshMode.AutoRefreshOnlyFirstTime)
            properties.setProperty("AutoRefreshOption", "AutoRefreshOnlyFirstTime");

        else if (nAutoRefreshOption == RefreshMode.AutoRefreshEveryTime)
            properties.setProperty("AutoRefreshOption", "AutoRefreshEveryTime");

        else if (nAutoRefreshOption == RefreshMode.NeverRefresh)
            properties.setProperty("AutoRefreshOption", "NeverRefresh");

        else
        {
            assert false;
            properties.setProperty("AutoRefreshOption", "AutoRefreshOnlyFirstTime");
        }


		if (bCompression == false)
			properties.setProperty("Compression", "false");
		else
			properties.setProperty("Compression", "true");

        if (bDeltaTransfer)
            properties.setProperty("DeltaTransfer", "true");
        else
            properties.setProperty("DeltaTransfer", "false");

        if (bDefaultSourceControlProvider)
            properties.setProperty("DefaultSourceControlProvider", "true");
        else
            properties.setProperty("DefaultSourceControlProvider", "false");

		if (bRecursive == true)
			properties.setProperty("Recursive", "true");
		else
			properties.setProperty("Recursive", "false");

		properties.setProperty("TempDirectory", tempDirectory);

		if (nReplaceWritable == 0)
			properties.setProperty("ReplaceWritable", "CancelWritable");
		else if (nReplaceWritable == 1)
			properties.setProperty("ReplaceWritable", "AskWritable");
		else if (nReplaceWritable == 2)
			properties.setProperty("ReplaceWritable", "ReplaceWritable");
        else if (nReplaceWritable == 3)
            properties.setProperty("ReplaceWritable", "SkipWritable");
        else if (nReplaceWritable == 4)
            properties.setProperty("ReplaceWritable", "MergeWritable");
		else
		{
			assert false;
			properties.setProperty("ReplaceWritable", "AskWritable");
		}

		if (nSetLocalFileTime == 0)
			properties.setProperty("SetLocalFileTime", "CurrentTime");
		else if (nSetLocalFileTime == 1)
			properties.setProperty("SetLocalFileTime", "ModificationTime");
		else if (nSetLocalFileTime == 2)
			properties.setProperty("SetLocalFileTime", "CheckinTime");
		else
		{
			assert false;
			properties.setProperty("SetLocalFileTime", "CurrentTime");
		}

		if (nEOL == 0)
			properties.setProperty("EOL", "Mac");
		else if (nEOL == 1)
			properties.setProperty("EOL", "Unix");
		else if (nEOL == 2)
			properties.setProperty("EOL", "Windows");
		else
		{
			assert false;
			properties.setProperty("EOL", "Windows");
		}

		if (bAlwaysKeepCheckout == true)
			properties.setProperty("AlwaysKeepCheckout", "true");
		else
			properties.setProperty("AlwaysKeepCheckout", "false");
		
		if (bRemoveLocalAfterDelete == true)
			properties.setProperty("RemoveLocalAfterDelete", "true");
		else
			properties.setProperty("RemoveLocalAfterDelete", "false");
		
		if (bUndoCheckoutChangedFile == true)
			properties.setProperty("UndoCheckoutChangedFile", "true");
		else
			properties.setProperty("UndoCheckoutChangedFile", "false");

		if (bRemoveLocalAfterCheckin == true)
			properties.setProperty("RemoveLocalAfterCheckin", "true");
		else
			properties.setProperty("RemoveLocalAfterCheckin", "false");

		if (bReadOnlyFlagForNotCheckout == false)
			properties.setProperty("ReadOnlyFlagForNotCheckout", "false");
		else
			properties.setProperty("ReadOnlyFlagForNotCheckout", "true");

		if (nProxyType == 0)
			properties.setProperty("ProxyType", "NoProxy");
		else if (nProxyType == 1)
			properties.setProperty("ProxyType", "Socks4");
		else if (nProxyType == 2)
			properties.setProperty("ProxyType", "Socks5");
		else if (nProxyType == 3)
			properties.setProperty("ProxyType", "Http");
		else
		{
			assert false;
			properties.setProperty("ProxyType", "NoProxy");
		}

		// Properties rejects null values, so these strings must not be null when save() runs.
		// load() gives each of them a non-null value.
		properties.setProperty("ProxyServer", sProxyServer);
		properties.setProperty("ProxyPort", sProxyPort);
		properties.setProperty("ProxyUserName", sProxyUserName);
		properties.setProperty("ProxyPassword", sProxyPassword);

		// Stored as decimal text; load() parses it back and applies its range check.
		properties.setProperty("LinesInStatusWindow", String.valueOf(nLinesInStatusWindow));
        properties.setProperty("EditorAndViewer", sEditorAndViewer);

		properties.setProperty("ViewAndEditArguments", sViewAndEditArguments);

		properties.setProperty("DiffMergeTool", sDiffMergeTool);
		properties.setProperty("DiffFileArguments", sDiffFileArguments);
		// This key text must stay identical to the one load() reads, or the stored diff-directory
		// arguments would not come back on the next load.
		properties.setProperty("DiffDirArugments", sDiffDirArguments);
		properties.setProperty("MergeThreeFileArguments", sMergeThreeFileArguments);
		properties.setProperty("IgnoreEOL", (bIgnoreEOL ? "true" : "false"));
		properties.setProperty("IncludeSubDirsWhenDiffDirs", (bIncludeSubDirsWhenDiffDirs ? "true" : "false"));
		properties.setProperty("IgnoreCase", (bIgnoreCase ? "true" : "false"));
        properties.setProperty("ShowIdenticalFiles", (bShowIdenticalFiles ? "true" : "false"));
		// Written in Float.toString form, so 5.5f becomes "5.5", which load() reads back with
		// Float.parseFloat.
		properties.setProperty("ServerBasedTimeZoneOffset", String.valueOf(fServerTimeZoneOffset));
		// Puts the packed file type list into the map before the map is stored.
		saveFileTypes();

		// save all options to file
		File optionFile = new File(optionFilePath);
		// A failed createNewFile is ignored here; the exists() check below then leads to return
		// false.
		if (!optionFile.exists())
			try {
				optionFile.createNewFile();
			} catch (Exception ex) {}
		if (optionFile.exists())
		{
			// A file that cannot be written is first recreated through prepareFileForWrite. If
			// that fails, nothing is written and save() reports false.
			if (!optionFile.canWrite())
			{
				if (prepareFileForWrite(optionFilePath, false) == false)
					return false;
			}
			try {
				// Writes the whole map under the header comment "Option". Any exception makes
				// save() return false.
				DataOutputStream out=new DataOutputStream(new FileOutputStream(optionFile));
				try {
					properties.store(out, "Option");
				} finally {
					out.close();
				}
				return true;
			}catch(Exception e){}
		}
		return false;
	}

	// load all options from file
	public void load()
	{
		// Set before reading, so save() is permitted even when the file turns out missing or
		// unreadable.
		loaded = true;
		properties = new Properties();

		// load all options from file
		try{
			// A missing or unreadable file leaves the map empty, so every option below takes its
			// default value.
			FileInputStream fis=new FileInputStream(new File(optionFilePath));
			properties.load(fis);
			fis.close();
		}catch(Exception e){}

		// read each option, falling back to its default value
		String value;
		tempDirectory = properties.getProperty("TempDirectory", "");

		// Matching uses compareToIgnoreCase throughout, so "view" and "VIEW" are read the same as
		// "View".
		value = properties.getProperty("DoubleClickOnFile", "Ask");
		if (value.compareToIgnoreCase("Ask") == 0)
			nDoubleClickOnFile = 0;
		else if (value.compareToIgnoreCase("View") == 0)
			nDoubleClickOnFile = 1;
		else if (value.compareToIgnoreCase("Edit") == 0)
			nDoubleClickOnFile = 2;
		else
		{
			assert false;
			nDoubleClickOnFile = 0;
		}

		value = properties.getProperty("ConnectionType", "BroadBandConnection");
		if (value.compareToIgnoreCase("LocalConnection") == 0)
			nConnectionType = 0;
		else if (value.compareToIgnoreCase("BroadBandConnection") == 0)
			nConnectionType = 1;
		else if (value.compareToIgnoreCase("NarrowBandConnection") == 0)
			nConnectionType = 2;
		else
		{
			assert false;
			nConnectionType = 1;
		}

		// An absent key gives 3 (UndoCheckOut), but a present value that matches none of the four
		// texts gives 1 (Ask).
		value = properties.getProperty("CheckInUnchangedFiles", "UndoCheckOut");
		if (value.compareToIgnoreCase("Cancel") == 0)
			nCheckInUnchangedFiles = 0;
		else if (value.compareToIgnoreCase("Ask") == 0)
			nCheckInUnchangedFiles = 1;
		else if (value.compareToIgnoreCase("CheckIn") == 0)
			nCheckInUnchangedFiles = 2;
		else if (value.compareToIgnoreCase("UndoCheckOut") == 0)
			nCheckInUnchangedFiles = 3;
		else
		{
			assert false;
			nCheckInUnchangedFiles = 1;
		}

		// Compression and ReadOnlyFlagForNotCheckout default to true and are turned off only by
		// "false". The other flags default to false and are turned on only by "true". So a stored
		// "yes" leaves Compression true and Recursive false.
		if (properties.getProperty("Compression", "true").compareToIgnoreCase("false") == 0)
			bCompression = false;
		else
			bCompression = true;


        if (properties.getProperty("DeltaTransfer", "false").compareToIgnoreCase("true") == 0)
            bDeltaTransfer = true;
        else
            bDeltaTransfer = false;


        if (properties.getProperty("DefaultSourceControlProvider", "false").compareToIgnoreCase("true") == 0)
            bDefaultSourceControlProvider = true;
        else
            bDefaultSourceControlProvider = false;

		if (properties.getProperty("Recursive", "false").compareToIgnoreCase("true") == 0)
			bRecursive = true;
		else
			bRecursive = false;

		value = properties.getProperty("ReplaceWritable", "AskWritable");
		if (value.compareToIgnoreCase("CancelWritable") == 0)
			nReplaceWritable = 0;
		else if (value.compareToIgnoreCase("AskWritable") == 0)
			nReplaceWritable = 1;
		else if (value.compareToIgnoreCase("ReplaceWritable") == 0)
			nReplaceWritable = 2;
        else if (value.compareToIgnoreCase("SkipWritable") == 0)
            nReplaceWritable = 3;
        else if (value.compareToIgnoreCase("MergeWritable") == 0)
            nReplaceWritable = 4;
        else
		{
			assert false;
			nReplaceWritable = 1;
		}

		value = properties.getProperty("EOL", "Windows");
		if (value.compareToIgnoreCase("Windows") == 0)
			nEOL = 2;
		else if (value.compareToIgnoreCase("Unix") == 0)
			nEOL = 1;
		else if (value.compareToIgnoreCase("Mac") == 0)
			nEOL = 0;
		else
		{
			assert false;
			nEOL = 2;
		}

		value = properties.getProperty("SetLocalFileTime", "CurrentTime");
		if (value.compareToIgnoreCase("CurrentTime") == 0)
			nSetLocalFileTime= 0;
		else if (value.compareToIgnoreCase("CheckinTime") == 0)
			nSetLocalFileTime = 2;
		else if (value.compareToIgnoreCase("ModificationTime") == 0)
			nSetLocalFileTime = 1;
		else
		{
			assert false;
			nSetLocalFileTime = 0;
		}

		if (properties.getProperty("AlwaysKeepCheckout", "false").compareToIgnoreCase("true") ==0)
			bAlwaysKeepCheckout = true;
		else
			bAlwaysKeepCheckout = false;

		if (properties.getProperty("RemoveLocalAfterCheckin", "false").compareToIgnoreCase("true") ==0)
			bRemoveLocalAfterCheckin = true;
		else
			bRemoveLocalAfterCheckin = false;
		
		if (properties.getProperty("RemoveLocalAfterDelete", "false").compareToIgnoreCase("true") ==0)
			bRemoveLocalAfterDelete = true;
		else
			bRemoveLocalAfterDelete = false;

		// The default here is true, but the test is for "true", so any other stored text, such as
		// "yes", turns this option off.
		if (properties.getProperty("UndoCheckoutChangedFile", "true").compareToIgnoreCase("true") ==0)
			bUndoCheckoutChangedFile = true;
		else
			bUndoCheckoutChangedFile = false;
		
		if (properties.getProperty("ReadOnlyFlagForNotCheckout", "true").compareToIgnoreCase("false") ==0)
			bReadOnlyFlagForNotCheckout = false;
		else
			bReadOnlyFlagForNotCheckout = true;

		bIgnoreEOL = (properties.getProperty("IgnoreEOL", "false").compareToIgnoreCase("true") == 0);
		bIncludeSubDirsWhenDiffDirs = (properties.getProperty("IncludeSubDirsWhenDiffDirs", "false").compareToIgnoreCase("true") == 0);
		bIgnoreCase = (properties.getProperty("IgnoreCase", "false").compareToIgnoreCase("true") == 0);
        bShowIdenticalFiles = (properties.getProperty("ShowIdenticalFiles", "false").compareToIgnoreCase("true") == 0);

		value = properties.getProperty("ProxyType", "NoProxy");
		if (value.compareToIgnoreCase("NoProxy") == 0)
			nProxyType = 0;
		else if (value.compareToIgnoreCase("Socks4") == 0)
			nProxyType = 1;
		else if (value.compareToIgnoreCase("Socks5") == 0)
			nProxyType = 2;
		else if (value.compareToIgnoreCase("Http") == 0)
			nProxyType = 3;
		else
		{
			assert false;
			nProxyType = 0;
		}

		sProxyServer = properties.getProperty("ProxyServer", "");
		sProxyPort = properties.getProperty("ProxyPort", "");
		sProxyUserName = properties.getProperty("ProxyUserName", "");
		sProxyPassword = properties.getProperty("ProxyPassword", "");

		value = properties.getProperty("LinesInStatusWindow", "2000");
		// A parse failure becomes 0 so that the range check below replaces it. "abc" and "0" both
		// end as 2000, and "750000", being above 500000, also becomes 2000.
		nLinesInStatusWindow = 0;
        try
        {
            nLinesInStatusWindow = Integer.parseInt(value);
        }
        catch(Exception e)
		{
            nLinesInStatusWindow = 0;
		}

        if (nLinesInStatusWindow <= 0 || nLinesInStatusWindow > 500000)
			nLinesInStatusWindow = 2000;

		value = properties.getProperty("AutoRefreshOption", "AutoRefreshOnlyFirstTime");
		if (value.compareToIgnoreCase("AutoRefreshOnlyFirstTime") == 0)
			nAutoRefreshOption = RefreshMode.AutoRefreshOnlyFirstTime;
		else if (value.compareToIgnoreCase("AutoRefreshEveryTime") == 0)
			nAutoRefreshOption = RefreshMode.AutoRefreshEveryTime;
		else if (value.compareToIgnoreCase("NeverRefresh") == 0)
			nAutoRefreshOption = RefreshMode.NeverRefresh;
		else
		{
			assert false;
			nAutoRefreshOption = RefreshMode.AutoRefreshOnlyFirstTime;
		}

        sEditorAndViewer = properties.getProperty("EditorAndViewer", "");

		sViewAndEditArguments = properties.getProperty("ViewAndEditArguments", "");

		sDiffMergeTool = properties.getProperty("DiffMergeTool", "");
		sDiffFileArguments = properties.getProperty("DiffFileArguments", "");
		// Read under the same key text that save() writes.
		sDiffDirArguments = properties.getProperty("DiffDirArugments", "");
		sMergeThreeFileArguments = properties.getProperty("MergeThreeFileArguments", "");

		// A non-numeric value becomes 0, and values outside -24 to 24, such as "30", are reset to
		// 0; "-5.5" is kept.
		value = properties.getProperty("ServerBasedTimeZoneOffset", "0");
        fServerTimeZoneOffset = 0;
		try
        {
			fServerTimeZoneOffset = Float.parseFloat(value);
		}
        catch(Exception e)
		{
			fServerTimeZoneOffset = 0;
		}
		if (fServerTimeZoneOffset < -24 || fServerTimeZoneOffset > 24)
			fServerTimeZoneOffset = 0;

		// The list is cleared first, so calling load() again does not append the stored entries a
		// second time.
		clearFileTypes();
		loadFileTypes();
	}

    // entries are stored as "name(pattern),name(pattern),..."
    private void loadFileTypes()
	{
		// The default and the saved form of an empty list are both "All Files(*.*)", compared
		// case-insensitively, and either leaves the list empty.
		String text = "All Files(*.*)";
		text = properties.getProperty("FileTypesExclude", text);
		if (text.compareToIgnoreCase("All Files(*.*)") == 0)
			return;

		int nStartIndex = 0;
		int nEndCommaIndex;

		String entry = "";
		String lastProcessed = "";

		while (true)
		{
			// Each entry must end with "),"; text after the last such pair is ignored. So
			// "A(x),B(y)" yields only A, while saveFileTypes output, which puts a comma after
			// every entry, yields all of them.
			nEndCommaIndex = text.indexOf("),", nStartIndex);

			if (nEndCommaIndex == -1) break;


			// The prefix up to and including this "),", minus everything already consumed, is
			// exactly the current entry. For "Src(*.java),Doc(*.txt)," the first pass takes
			// "Src(*.java)," and the second takes "Doc(*.txt),".
			entry = text.substring(0, nEndCommaIndex+2);

			entry = entry.substring(lastProcessed.length());
			

			lastProcessed += entry;


			// The name runs to the first "(" and the pattern to the first ")" after it, so neither
			// may contain parentheses.
			String name = entry.substring(0, entry.indexOf("("));
			String pattern = entry.substring(entry.indexOf("(")+1);

			pattern = pattern.substring(0, pattern.indexOf(")"));



			// Trailing spaces are stripped first, then trailing semicolons, so "*.java;*.c; "
			// becomes "*.java;*.c;" and then "*.java;*.c". Because of that order, "*.c ;" ends as
			// "*.c ".
			while(true)
			{
				if (pattern.length() < 1) break;

				String lastChar = pattern.substring(pattern.length()-1);

				if (lastChar.compareToIgnoreCase(" ") == 0)
				{
					pattern = pattern.substring(0, pattern.length() - 1);
				}
				else break;
			}

			while(true)
			{
				if (pattern.length() < 1) break;

				String lastChar = pattern.substring(pattern.length()-1);

				if (lastChar.compareToIgnoreCase(";") == 0)
				{
					pattern = pattern.substring(0, pattern.length() - 1);
				}
				else break;
			}


			FileType fe = new FileType();

			fe.name = name;
			fe.pattern = pattern;

			fileTypes.add(fe);



			// The next search starts at the comma just matched, which lies past the ")" of the
			// current entry.
			nStartIndex = nEndCommaIndex+1;
		}
	}

	private void saveFileTypes()
	{
		String text = "";
		String nameInString = "";
		String patternInString = "";
		int size;
		int i;

		size = fileTypes.size();
		// An empty list is written as "All Files(*.*)", which loadFileTypes reads as no entries.
		if (size <= 0)
			text = "All Files(*.*)";

		else
		{
			// Every entry, the last included, is followed by a comma, which loadFileTypes needs in
			// order to find it.
			for (i = 0; i < size; i ++)
			{
				nameInString = ((FileType)fileTypes.get(i)).name;
				patternInString = ((FileType)fileTypes.get(i)).pattern;
			
				text += (nameInString + "(" + patternInString + ")" + ",");
			}
		}
		properties.setProperty("FileTypesExclude", text);
	}

	/**
	 * Hands back the entry through the two TransferSettings holders instead of a return value.
	 * nIndex must lie in 0 to getFileTypeCount()-1.
	 */
	public void getFileType(int nIndex, TransferSettings name, TransferSettings pattern)
	{
		assert (nIndex >= 0 && nIndex < fileTypes.size());
		name.setStringValue(((FileType)fileTypes.get(nIndex)).name);
		pattern.setStringValue(((FileType)fileTypes.get(nIndex)).pattern);
	}

	private void copyFile(File src, File des) throws IOException
	{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		fis = new FileInputStream(src);
		try
		{
			fos = new FileOutputStream(des);
			// Copies in whole 1 MiB blocks, then once more with a buffer sized to the remainder. A
			// 2.5 MiB file gives two 1048576-byte blocks and a final 524288-byte block.
			final int FILE_BUFFER_SIZE = 1*1048576;
			byte[] buffer = new byte[FILE_BUFFER_SIZE];
			for (int i = 0; i < src.length()/FILE_BUFFER_SIZE; i ++)
			{
				fis.read(buffer);
				fos.write(buffer);
			}
			buffer = null;
			int lastSize = (int)(src.length()%FILE_BUFFER_SIZE);
			if (lastSize > 0)
			{
				buffer = new byte[lastSize];
				fis.read(buffer);
				fos.write(buffer);
				buffer = null;
			}
		}
		finally
		{
			// The input stream is closed even when opening the output failed; the output stream is
			// closed only if it was opened.
			fis.close();
			fis = null;
			if (fos != null)
			{
				fos.close();
				fos = null;
			}
		}
	}

	// recreates the file with the same content and modification time so that it can be written
	private boolean prepareFileForWrite(String filePath, boolean bRemoveReadOnlyOnly)
	{
        boolean bRet = true;
		File file = new File(filePath);
		// A missing path or a directory is left alone and reported as success.
		if (!file.exists())
			return bRet;
		if (!file.isFile())
			return bRet;
		if (bRemoveReadOnlyOnly)
		{
			file.setReadOnly();
			return bRet;
		}
		try
        {
			// The content is copied to a temporary file, the original is deleted and recreated as
			// a new file, the content is copied back, and the old modification time is restored.
			// Any IOException on the way makes the method return false.
			long modifiedTime = file.lastModified();
			long tempTime = System.currentTimeMillis();
			File tempFile = File.createTempFile("~~~saw" + String.valueOf(tempTime), ".TMP");
			copyFile(file, tempFile);
			file.delete();
			file.createNewFile();
			copyFile(tempFile, file);
			tempFile.delete();
			file.setLastModified(modifiedTime);
		}
        catch(IOException e)
		{
            bRet = false;
		}
		return bRet;
	}

	/**
	 * Removes only the first entry whose name matches case-insensitively; two null names also
	 * count as a match. An unknown name leaves the list unchanged.
	 */
	public void removeFileType(String sFileName)
	{
		int nIndex = -1;
		int size = fileTypes.size();
		if (size > 0)
		{
			for (int i = 0; i < size; i ++)
			{
			FileType e = (FileType)fileTypes.get(i);
			String name = e.name;
			if (sFileName == name || (sFileName != null && name != null && sFileName.compareToIgnoreCase(name) == 0))
			{
				nIndex = i;
				break;
		}
			}
		}
		if (nIndex != -1)
			fileTypes.remove(nIndex);
	}

	public void setFileType(String sFileName, String sPattern)
	{
		FileType fe = new FileType();
		fe.name = sFileName;
		fe.pattern = sPattern;
		int nSize = fileTypes.size();
		int nIndex = -1;
		// The loop does not stop at a match, so if several entries share the name, the last one is
		// replaced. With no match, the new entry is appended at the end.
		for (int i = 0; i < nSize; i ++)
		{
			if (((FileType)fileTypes.get(i)).name.compareToIgnoreCase(sFileName) == 0)
				nIndex = i;
		}
		if (nIndex == -1)
			fileTypes.add(fe);
		else
			fileTypes.set(nIndex, fe);
	}

	public void setFileTypeArguments(String sFileName, String sFileTypeArguments)
	{
		int nSize = fileTypes.size();
		if (nSize <= 0)
			return;
		FileType fe = null;
		for (int i = 0; i < nSize; i ++)
		{
			fe = (FileType)fileTypes.get(i);
			// Changes the pattern of the first entry with a case-insensitive name match. An
			// unknown name adds nothing, unlike setFileType.
			if (fe.name.compareToIgnoreCase(sFileName) == 0)
			{
				fe.pattern = sFileTypeArguments;
				fileTypes.set(i, fe);
				break;
			}
		}
	}

	public void renameFileType(String sOldFileName, String sNewFileName)
	{
		int nSize = fileTypes.size();
		if (nSize <= 0)
			return;
		FileType fe = null;
		for (int i = 0; i < nSize; i ++)
		{
			fe = (FileType)fileTypes.get(i);
			// Renames the first case-insensitive match in place. The new name is not checked
			// against existing entries, so two entries can end up with the same name.
			if (fe.name.compareToIgnoreCase(sOldFileName) == 0)
			{
				fe.name = sNewFileName;
				fileTypes.set(i, fe);
				break;
			}
		}
	}

	public int getCheckInUnchangedFiles()
	{
		return nCheckInUnchangedFiles;
	}

	public int getDoubleClickOnFile()
	{
		return nDoubleClickOnFile;
	}

	public boolean isCompression()
	{
		return bCompression;
	}

    public boolean isDeltaTransfer()
    {
        return bDeltaTransfer;
    }
    
    public boolean isDefaultSourceControlProvider()
    {
        return bDefaultSourceControlProvider;
    }
    
    public boolean isAlwaysKeepCheckout()
	{
		return bAlwaysKeepCheckout;
	}

	public boolean isRemoveLocalAfterCheckin()
	{
		return bRemoveLocalAfterCheckin;
	}
	
	public boolean isRemoveLocalAfterDelete()
	{
		return bRemoveLocalAfterDelete;
	}

	public boolean isUndoCheckoutChangedFile()
	{
		return bUndoCheckoutChangedFile;
	}

	public boolean isReadOnlyFlagForNotCheckout()
	{
		return bReadOnlyFlagForNotCheckout;
	}

    public String getEditorAndViewer()
    {
        return sEditorAndViewer;
    }

	public String getViewAndEditArguments()
	{
		return sViewAndEditArguments;
	}

    public String getDiffMergeTool()
    {
        return sDiffMergeTool;
    }

	public String getDiffFileArguments()
	{
		return sDiffFileArguments;
	}

	public String getDiffDirArguments()
	{
		return sDiffDirArguments;
	}

	public String getMergeThreeFileArguments()
	{
		return sMergeThreeFileArguments;
	}

	/**
	 * Reflects load()'s range check only until setLinesInStatusWindow stores some other value.
	 */
	public int getLinesInStatusWindow()
	{
		return nLinesInStatusWindow;
	}

	public int getFileTypeCount()
	{
		return fileTypes.size();
	}

	public float getServerTimeZoneOffset()
	{
		return fServerTimeZoneOffset;
	}

	public boolean isIgnoreEOL()
	{
		return bIgnoreEOL;
	}

	public boolean isIncludeSubDirsWhenDiffDirs()
	{
		return bIncludeSubDirsWhenDiffDirs;
	}

	public boolean isIgnoreCase()
	{
		return bIgnoreCase;
	}

    public boolean isShowIdenticalFiles()
    {
        return bShowIdenticalFiles;
    }
    
	public int getProxyType()
	{
		return nProxyType;
	}

	public String getProxyServer()
	{
		return sProxyServer;
	}

	public String getProxyPort()
	{
		return sProxyPort;
	}

	public String getProxyUserName()
	{
		return sProxyUserName;
	}

	public String getProxyPassword()
	{
		return sProxyPassword;
	}

	public String getTempDirectory()
	{
		return tempDirectory;
	}

	public int getReplaceWritable()
	{
		return nReplaceWritable;
	}

	public boolean isRecursive()
	{
		return bRecursive;
	}

	public int getConnectionType()
	{
		return nConnectionType;
	}

	public int getEOL()
	{
		return nEOL;
	}

	public int getSetLocalFileTime()
	{
		return nSetLocalFileTime;
	}

	public int getAutoRefreshOption()
	{
		return nAutoRefreshOption;
	}
    
    /**
     * Removes from the front until the list is empty; load() calls it before reading the stored
     * list.
     */
    public void clearFileTypes()
    {
        while (fileTypes.size() > 0)
            fileTypes.remove(0);
    }

    /**
     * Expects a RefreshMode constant; save() writes any other value as AutoRefreshOnlyFirstTime.
     */
    public void setAutoRefreshOption(int option)
    {
        nAutoRefreshOption = option;
    }
    
    /**
     * Expects 0, 1 or 2; save() writes other codes as "Ask".
     */
    public void setDoubleClickOnFile(int option)
    {
        nDoubleClickOnFile = option;
    }
    
    public void setCompression(boolean option)
    {
        bCompression = option;
    }
    
    public void setDeltaTransfer(boolean option)
    {
        bDeltaTransfer = option;
    }
    
    public void setDefaultSourceControlProvider(boolean option)
    {
        bDefaultSourceControlProvider = option;
    }
    
    public void setRecursive(boolean option)
    {
        bRecursive = option;
	}

    public void setAlwaysKeepCheckout(boolean option)
	{
        bAlwaysKeepCheckout = option;
	}

    public void setRemoveLocalAfterCheckin(boolean option)
	{
        bRemoveLocalAfterCheckin = option;
	}

    public void setUndoCheckoutChangedFile(boolean option)
	{
        bUndoCheckoutChangedFile = option;
	}

    public void setRemoveLocalAfterDelete(boolean option)
	{
        bRemoveLocalAfterDelete = option;
	}
    
    public void setReadOnlyFlagForNotCheckout(boolean option)
	{
        bReadOnlyFlagForNotCheckout = option;
	}
    
    public void setEditorAndViewer(String path)
	{
        sEditorAndViewer = path;
	}
    
    public void setViewAndEditArguments(String arg)
	{
        sViewAndEditArguments = arg;
	}
    
    public void setDiffMergeTool(String tool)
	{
        sDiffMergeTool = tool;
	}
    
    public void setDiffFileArguments(String arg)
	{
        sDiffFileArguments = arg;
	}
    
    public void setDiffDirArguments(String arg)
	{
        sDiffDirArguments = arg;
	}
    
    public void setMergeThreeFileArguments(String arg)
	{
        sMergeThreeFileArguments = arg;
	}
    
    /**
     * No range check here. A value outside 1 to 500000 is saved as given and replaced by 2000 on
     * the next load().
     */
    public void setLinesInStatusWindow(int lines)
	{
        nLinesInStatusWindow = lines;
	}
    
    /**
     * Expects a code from 0 to 4; save() writes anything else as AskWritable.
     */
    public void setReplaceWritable(int value)
	{
        nReplaceWritable = value;
	}
    
    /**
     * Expects a code from 0 to 3; save() writes anything else as UndoCheckOut.
     */
    public void setCheckInUnchangedFiles(int value)
	{
        nCheckInUnchangedFiles = value;
	}
    
    public void setTempDirectory(String dir)
	{
        tempDirectory = dir;
	}
    
    /**
     * Expects 0, 1 or 2; save() writes other codes as BroadBandConnection.
     */
    public void setConnectionType(int value)
	{
        nConnectionType = value;
	}
    
    /**
     * Expects 0 Mac, 1 Unix or 2 Windows; save() writes other codes as Windows.
     */
    public void setEOL(int value)
	{
        nEOL = value;
	}
    
    /**
     * Expects a code from 0 to 3; save() writes anything else as NoProxy.
     */
    public void setProxyType(int value)
	{
        nProxyType = value;
	}
    
    /**
     * Must not be null when save() runs, because Properties rejects null values; the same holds
     * for the other proxy setters.
     */
    public void setProxyServer(String server)
	{
        sProxyServer = server;
	}
    
    public void setProxyPort(String port)
	{
        sProxyPort = port;
	}
    
    public void setProxyUserName(String name)
	{
        sProxyUserName = name;
	}
    
    public void setProxyPassword(String pass)
	{
        sProxyPassword = pass;
	}
    
    /**
     * Also unchecked. An offset outside -24 to 24 is saved as given and reset to 0 by the next
     * load().
     */
    public void setServerTimeZoneOffset(float value)
	{
        fServerTimeZoneOffset = value;
	}

    /**
     * Expects 0, 1 or 2; save() writes other codes as CurrentTime.
     */
    public void setSetLocalFileTime(int value)
	{
        nSetLocalFileTime = value;
	}

    public void setIgnoreCase(boolean option)
    {
        bIgnoreCase = option;
    }
    
    
    public void setIgnoreEOL(boolean option)
	{
        bIgnoreEOL = option;
	}

    public void setIncludeSubDirsWhenDiffDirs(boolean option)
	{
        bIncludeSubDirsWhenDiffDirs = option;
	}

    public void setShowIdenticalFiles(boolean option)
	{
        bShowIdenticalFiles = option;
	}
}
