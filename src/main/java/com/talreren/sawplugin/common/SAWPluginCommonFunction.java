package com.talreren.sawplugin.common;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.DirectoryCache;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class SAWPluginCommonFunction {
	// the methods from this class are responsible for the common function used
	// by the plugin: file, path and dialog helpers and some validation functions.

	private boolean containsInvalidChar(String strToTest)
	{
		for (int i = 0; i < strToTest.length(); i++)
		{
			// The characters rejected here must match the list shown in the message in
			// isValidProjectName.
			if (strToTest.substring(i, i + 1).compareToIgnoreCase("%") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("$") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("\\") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("/") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase(":") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase(";") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("*") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("?") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("\"") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("<") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase(">") == 0)
				return true;
			else if (strToTest.substring(i, i + 1).compareToIgnoreCase("|") == 0)
				return true;
		}
		return false;
	}

	/**
	 * Clear all files and subfolders in the directory specified.
	 * 
	 * @param strDir
	 *            The path of the directory to clear.
	 */
	public void clearDirectory(String strDir)
	{
		File file = new File(strDir);
		if (file == null)
		{
			return;
		}

		if (file.exists() && file.isDirectory())
		{
			File[] fileList = file.listFiles();
			if (fileList != null)
			{
				// Only the contents are removed; strDir itself is kept.
				for (int i = 0; i < fileList.length; i++)
				{
					if (fileList[i].isDirectory())
					{
						deleteRecursively(fileList[i].getAbsolutePath());
					}
					else
					{
						fileList[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Validate the project name to ensure it is legal to create a project with
	 * that name.
	 * 
	 * @param strProjectName
	 *            The name of the project to create. It contains only the name
	 *            of the project. It is not the full path of the project. For
	 *            example: ProjectA.
	 * 
	 * @param message
	 *            From this TransferSettings, the error message can be extracted.
	 * 
	 * @return true if legal, false if not legal.
	 */
	public boolean isValidProjectName(String strProjectName, TransferSettings message)
	{
		assert message != null;
		strProjectName = strProjectName.trim();
		if (strProjectName.length() == 0)
		{
			message.setStringValue("Invalid project name: ");
			return false;
		}
		else if (strProjectName.getBytes().length > 255)
		{
			message.setStringValue("The length of project name cannot be larger than 255");
			return false;
		}
		else if (strProjectName.substring(0, 1).compareToIgnoreCase("$") == 0
				|| strProjectName.substring(0, 1).compareToIgnoreCase(".") == 0
				|| strProjectName.substring(strProjectName.length() - 1,
						strProjectName.length()).compareToIgnoreCase(".") == 0
				&& strProjectName.substring(strProjectName.length() - 2,
						strProjectName.length()).compareToIgnoreCase("..") != 0)
		{
			message.setStringValue("Invalid project name: " + strProjectName);
			return false;
		}

		if (containsInvalidChar(strProjectName))
		{
			message
					.setStringValue("Invalid character:% $ \\ / : ; * ? \" < > |");
			return false;
		}

		message.setStringValue("Completed");
		return true;
	}

	public boolean isValidProjectFullName(String strProjectName, TransferSettings message)
	{
		strProjectName = strProjectName.trim();
		int nLen = strProjectName.length();
		if (nLen < 2 || strProjectName.substring(0, 2).compareTo("$/") != 0)
		{
			message.setStringValue("Invalid project name: "
					+ strProjectName);
			return false;
		}
		// The root "$/" passes without setting message. The 259-byte limit is only checked after
		// this.
		if (strProjectName.compareToIgnoreCase("$/") == 0)
		{
			return true;
		}

		if (strProjectName.getBytes().length > 259)
		{
			message.setStringValue("The length of project full name cannot be larger than 259");
			return false;
		}

		// Appending "/" makes the loop also check the last segment. For "$/A/B" the segments
		// checked are "A" and "B". An empty segment from "//" or a trailing "/" fails, because
		// isValidProjectName rejects empty names.
		String strTemp = strProjectName.substring(2, nLen);
		strTemp += "/";
		String strValue = "";
		int nIndex = strTemp.indexOf("/");
		while (nIndex != -1)
		{
			strValue = strTemp.substring(0, nIndex);
			if (!isValidProjectName(strValue, message))
			{
				// A length or character error keeps its specific message. An "Invalid project
				// name: " message is replaced with one that names the full path.
				int nTmp = message.getStringValue().indexOf("Invalid project name: ");
				if (nTmp == -1)
				{
					return false;
				}
				message.setStringValue("Invalid project name: "
						+ strProjectName);
				return false;
			}
			strTemp = strTemp.substring(nIndex + 1, strTemp.length());
			nIndex = strTemp.indexOf("/");
		}
		return true;
	}

	private void deleteRecursively(String strDir)
	{
		File file = new File(strDir);
		if (!file.exists())
		{
			return;
		}
		File[] fileList = file.listFiles();
		if (fileList != null)
		{
			for (int i = 0; i < fileList.length; i++)
			{
				// Children are removed before the directory itself, because File.delete() does not
				// remove a non-empty directory.
				if (fileList[i].isDirectory())
				{
					deleteRecursively(fileList[i].getAbsolutePath());
				}
				else
				{
					fileList[i].delete();
				}
			}
		}
		file.delete();
	}

	/**
	 * Initialize a directory cache
	 * 
	 * @param dc
	 *            The DirectoryCache object to be initialized.
	 * @param locked
	 *            From locked, you can determine if the cache file has
	 *            been locked. If the cache file is never created, it is not
	 *            locked.
	 * @param message
	 *            From message, you can determine the error message if any
	 *            error occurs in this method.
	 * @return True if succeed. False if failed.
	 */
	public boolean initDirectoryCache(DirectoryCache dc, TransferSettings locked,
									  TransferSettings message)
	{
		if (dc == null || locked == null || message == null)
		{
			if (message != null)
			{
				message.setStringValue("Failed to initialize directory cache. "
						+ "Illegal information will be loaded into cache.");
			}
			return false;
		}

		dc.reset();

		// If the lock cannot be taken, nothing is unlocked or written, and locked is left
		// untouched.
		if (!dc.lock(message))
		{
			return false;
		}

		if (!dc.reloadIfChanged(false, message))
		{
			dc.reset();
			dc.setCurrentPath("$/");
		}

		// This is read before unlock(), so it reports the lock state while this method still holds
		// the lock.
		locked.setBoolValue(dc.isLocked());

		dc.writeCacheFile(message);
		dc.unlock();
		message.setStringValue("Completed");
		return true;
	}
    
    /**
     * This method add a DirectoryEntry to the cache file specified if the entry is absent
     * in the cache.
     * @param dc the directory cache
     * @param strPath The path of the directory to add an entry to, for example, $/.
     * @param strDisplayName The display name of the entry. For example, Entry1.
     * @return If an entry is added or exists in the cache, this method returns true.
     * Otherwise, it returns false which means this method fails to add the entry to the cache.
     */
    public boolean addEntryIfAbsent(DirectoryCache dc, String strPath, String strDisplayName)
    {
        // Empty arguments return false without touching the cache.
        if (strPath.compareToIgnoreCase("") == 0)
        {
            return false;
        }
        if (strDisplayName.compareToIgnoreCase("") == 0)
        {
            return false;
        }
        // An empty resolved path means the entry is absent. The display name is set only then, and
        // only while the lock is held.
        if (dc.resolvePath(strPath).compareToIgnoreCase("") == 0)
        {
            TransferSettings message = new TransferSettings();
            if (!dc.lock(message))
            {
                return false;
            }
            if (dc.reloadIfChanged(false, message))
            {
                dc.setDisplayName(strPath, strDisplayName);
                dc.writeCacheFile(message);
                dc.unlock();
                return true;
            }
            // Once lock has succeeded, both branches write the cache file and unlock before
            // returning.
            dc.writeCacheFile(message);
            dc.unlock();
            return false;
        }
        return true;
    }
    
    /**
	 * Retrieve file name from the path
	 * @param strPath This is the full name of a file
	 * @return The name of the file without any path information.
	 */    
    public static String getFileName(String strPath)
    {
        if (strPath.compareToIgnoreCase("") == 0)
        {
            Assert.isTrue(false, "commonFunction 68:53");
            return "";
        }
        int nIndex = strPath.lastIndexOf(File.separator);
        if (nIndex < 0)
        {
            Assert.isTrue(false, "commonFunction 75:53");
            return "";
        }
        if (nIndex > strPath.length() - 1)
        {
        	Assert.isTrue(false, "commonFunction 75:53");
        	return "";        	
        }
        // A path ending in the separator has no file name and yields "" without an assertion.
        // "dir" + File.separator + "a.txt" yields "a.txt".
        if (strPath.endsWith(File.separator))
        {
            return "";
        }
        return strPath.substring(nIndex + 1);
    }
    
    /**
	 * Move the dialog at the center of the screen.
	 * @param shell shell to be moved
	 */    
    public static void centerShell(Shell shell)
    {
        if (shell == null)
        {
            return;
        }
        Rectangle screenSize = shell.getDisplay().getBounds();
        Point sSize = shell.getSize();

        // make sure the dialog won't be bigger than the screen.
        if (sSize.y > screenSize.height)
        {
            sSize.y = screenSize.height;
        }
        if (sSize.x > screenSize.width)
        {
            sSize.x = screenSize.width;
        }
        shell.setLocation((screenSize.width - sSize.x) / 2,
                          (screenSize.height - sSize.y) / 2);
    }    
    
    /**
     * Get Extension of the file
     * @param strFilePath The full path of the file
     * @return Returns the extension of the file, for example, .txt
     */    
    public static String getFileExtension(String strFilePath)
    {
        if (strFilePath.compareToIgnoreCase("") == 0)
        {
        	Assert.isTrue(false, "commonFunction 49:53");
        	return "";        	
        }
        int nIndex = strFilePath.lastIndexOf(".");
        if (nIndex < 0 || nIndex > strFilePath.length() - 1)
        {
        	Assert.isTrue(false, "commonFunction 56:53");
        	return "";        	
        }
        // The result keeps the dot and uses only the last one: "a.tar.gz" gives ".gz". A path with
        // no dot fails the assertion.
        return strFilePath.substring(nIndex);
    }
    
    /**
	 * Returns the deepest resource along the given path that actually
	 * exists in the project. In other words, the result is the member at
	 * the given path with trailing segments removed until a resource
	 * is found that actually exists.
	 *
	 * @param project
	 *            The project to look the path up in
	 * @param path
	 *            The path of the resource
	 * @return Returns the existing resource, or null if none is found.
	 */    
    public static IResource findExistingResource(IProject project, IPath path)
    {
        for (;;)
        {
            if (path.isEmpty())
            {
                return null;
            }
            IResource resource = project.findMember(path);
            if (resource != null)
            {
                return resource;
            }
            // resource does not exist -- strip last segment and try again
            path = path.removeLastSegments(1);
        }
    }
    
    /**
     * 
     * @param title Title shown on the error dialog box
     * @param message Message shown on the error dialog box
     * @param status If this parameter is null, a default IStatus will created.
     */
    public static void showErrorDialog(final String title, final String message, IStatus status)
	{
		final IStatus finalStatus;
		if (status != null)
		{
			finalStatus = status;
		} 
		else
		{
			// The status must be final to be captured by the Runnable. The default has ERROR
			// severity, code 100 and an empty message.
			finalStatus = new Status(IStatus.ERROR, "com.talreren.sawplugin", 100, "", null);
		}

		// The dialog opens later on the UI thread, so this may be called from any thread and
		// returns before the dialog is shown.
		SAWPlugin.runAsync(new Runnable()
		{
			public void run()
			{
				Shell shell = SAWPlugin.getSharedInstance()
						.getActiveShell2();
				ErrorDialog.openError(shell, title, message, finalStatus);
			}
		});
	}
    
    /**
     * Get the parent path
     * @param strPath - The current path
     * @return The parent path of strPath
     */
    public static String getParentPath(String strPath)
    {
        // "$/A/B" gives "$/A", and "$/A" gives "$", which becomes "$/". The root "$/" is therefore
        // its own parent. A path with no "/" makes substring throw
        // StringIndexOutOfBoundsException.
        String strParentPath = strPath.substring(0, strPath.lastIndexOf("/"));
        if (strParentPath.compareToIgnoreCase("$") == 0)
        {
            strParentPath = "$/";
        }
        return strParentPath;
    }
    
    public static String getLastSegment(String strFullPath)
    {
        int nLastSep = strFullPath.lastIndexOf("/");
        // "$/A/B" gives "B". A path ending in "/" fails the assertion, while a path with no "/" is
        // returned whole.
        if (strFullPath.length() > nLastSep + 1)
        {
            return strFullPath.substring(nLastSep + 1);
        }
        Assert.isTrue(false, "commonFunction 104:53");
        return "";
    }
    
    /**
     * Format the calendar.
     * 
     * @param calendar
     *            This is the calendar to format. It can be null.
     * @return
     *         The formatted string corresponding to the calendar specified.
     *         If the calendar is null, it returns empty string.
     */
    public static String formatDate(Calendar calendar)
    {
        if (calendar == null)
        {
            return "";
        }
        // A new SimpleDateFormat with the default pattern and locale is created per call, so no
        // instance is shared between threads.
        DateFormat fullFormat = new SimpleDateFormat();
        return fullFormat.format(calendar.getTime());
    }
    
    
    
}
