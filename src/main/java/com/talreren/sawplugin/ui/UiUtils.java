package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.ui.actions.ResourceFilter;
import com.talreren.sourceanywhere.PathStatusList;
import com.talreren.sourceanywhere.PathStatus;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.TransferSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Utility methods for the SAW plugin UI.
 */
public final class UiUtils
{
	// cached dialog settings from SAWPlugin
	private static IDialogSettings dialogSettings = null;
	private static boolean needsReload = true;
	// the SAW passwords by project name, kept for this session only and never written to the settings file
	private static final Map<String, String> passwords = new HashMap<String, String>();
		
	
	/**
	 * <p>Resolves the path of the specified resource on the SourceAnywhere server, by joining
	 * together the value of the 'remote path' field and the project relative path of the resource.</p>
	 * 
	 * <p>Example:</p>
	 * <code><pre> 
	 * resolveRemotePath("$/ABC/XYZ/", myResource); // if 'myResource' is 'MyProject/FolderA/First.doc'
	 * </pre></code>
	 * 
	 * Will return "$/ABC/XYZ/FolderA/First.doc".
	 * 
	 * @param remotePath The SAW remote path, that was supplied by the client.
	 * @param resource The resource for which a full/remote path is required.
	 * 
	 * @return the remote path of the specified resource.
	 * 
	 */
	//two cases to note rootPath = $/ and rootPath = $/aaa/
	public static String resolveRemotePath(String remotePath, IResource resource)
	{
		Assert.isNotNull(resource, "uiutils 701:46");
		String projectRelativePath = resource.getProjectRelativePath().toString();
		String rootPath = null;
		
		// remotePath must not be null; only resource is asserted. A '/' is added only when
		// remotePath does not already end in one, so the join never doubles it.
		if (remotePath.endsWith("/")) {
			rootPath = remotePath + projectRelativePath;
		} else {
			rootPath = remotePath + "/" + projectRelativePath;
		}
		// Drop one trailing '/' so folder paths have no slash at the end, but keep the bare root
		// "$/". Examples: "$/" plus the project itself ("") stays "$/"; "$/aaa/" plus the project
		// itself becomes "$/aaa"; "$/aaa" plus "FolderA/First.doc" becomes
		// "$/aaa/FolderA/First.doc".
		if (rootPath.endsWith("/") && rootPath.compareTo("$/") != 0) //aaa/ -> aaa
		{
			rootPath = rootPath.substring(0, rootPath.length() - 1);
		}

		return rootPath;
	}

	public static String getPort(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "141:48");
				
		// Settings are fetched once and shared by all getters until setNeedsReload(true) or the
		// constructor clears the cache. Settings are looked up by project name. A missing section
		// or key yields "" rather than null.
		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}			
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}
			String port = preferences.get("port");
			if( port != null ) {
				return port;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the SAW server in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the name of the SourceAnyWhere server.
	 */
	public static String getServer( SAWPluginProvider provider )
	{
		Assert.isNotNull(provider, "uiutils 106:49");
		
		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}		
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String server = preferences.get("server");
			if( server != null ) {
				return server;
			}
		}
		
		return "";
	}
	
	public static String getDatabaseAlias( SAWPluginProvider provider )
	{
		Assert.isNotNull(provider);
		
		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}				
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String alias = preferences.get("sawDataBaseAlias");
			if( alias != null ) {
				return alias;
			}
		}
		
		return "";		
	}

	/**
	 * Returns the SAW username in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the SAW user name.
	 */
	public static String getUsername(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "uiutils 209:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}				
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String username = preferences.get("username");
			if( username != null ) {
				return username;
			}
		}
		
		return "";
		
	}
	
	/**
	 * <p>Sets the SAW password in use for the specified provider.</p>
	 * 
	 * @param provider The provider whose password is in use.
	 * 
	 * @param password The password needed to establish a connection with SAW.
	 */
	public static void setPassword( SAWPluginProvider provider, String password )
	{
		Assert.isNotNull(provider, "uiutils 243:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}		
		
		if (dialogSettings != null)
		{							
			// If the project has no section yet, the password is not stored; no section is created
			// here.
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return;
			}			
			
			passwords.put(provider.getProject().getName(), password);
		}
	}
	
	/**
	 * Returns the SAW password in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the password needed to establish a connection with SAW.
	 */
	public static String getPassword(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "uiutils 268:48");

		if (needsReload )
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}		
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String password = passwords.get(provider.getProject().getName());
			if( password != null ) {
				return password;
			}
			// none held yet in this session: the login the user asked to remember, as LoginPage fills it
			SAWClientSettings settings = new SAWClientSettings();
			if( settings.isRememberPassword() ) {
				return settings.getPassword();
			}
		}
		
		return "";
	}

	/**
	 * <p>Returns the local mount point in use for the specified provider.</p>
	 * 
	 * @param provider The provider whose mount information is sought.
	 * 
	 * @return the local mount point of the specified provider. May be the empty
	 * string; in this case no mount information is used.
	 * 
	 * @see #getRemoteMountPoint(SAWPluginProvider)
	 */
	public static String getLocalMountPoint(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "uiutils 303:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}				
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String localPath = preferences.get("localMountPoint");
			if( localPath != null ) {
				return localPath;
			}
		}
		
		return "";
	}

	/**
	 * <p>Returns the remote mount point in use for the specified provider.</p>
	 * 
	 * @param provider The provider whose mount information is sought.
	 * 
	 * @return the remote mount point of the specified provider. May be the empty 
	 * string; in this case no mount information is used.
	 * 
	 * @see #getLocalMountPoint(SAWPluginProvider)
	 */

	public static String getRemoteMountPoint(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "uiutils 337:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}		
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String remoteMount = preferences.get("remoteMountPoint");
			if( remoteMount != null ) {
				return remoteMount;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the SAW Proxy Server type in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the Proxy Server type needed to establish a connection with SAW.
	 */
	public static String getProxyType( SAWPluginProvider provider )
	{
		Assert.isNotNull(provider, "uiutils 372:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}		
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String proxyType = preferences.get("proxyType");
			if( proxyType != null ) {
				return proxyType;
			}
		}
		
		return "";		
	
	}
	
	/**
	 * Returns the SAW Proxy Server in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the name of the Proxy Server needed to establish a connection with SAW.
	 */
	public static String getProxyServer( SAWPluginProvider provider )
	{
		Assert.isNotNull(provider, "uiutils 407:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}		
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String proxyServer = preferences.get("proxyServer");
			if( proxyServer != null ) {
				return proxyServer;
			}
		}
		
		return "";		
	
	}
	
	/**
	 * Returns the SAW Proxy Server port in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the Proxy Server port needed to establish a connection with SAW.
	 */
	public static String getProxyPort(SAWPluginProvider provider )
	{
		Assert.isNotNull(provider, "uiutils 442:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}				
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String proxyPort = preferences.get("proxyPort");
			if( proxyPort != null ) {
				return proxyPort;
			}
		}
		
		return "";		
	
	}
	
	
	/**
	 * Returns the SAW Proxy Server username in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the Proxy Server user name needed to establish a connection with SAW.
	 */		
	public static String getProxyUsername(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "uiutils 477:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}				
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String proxyUsername = preferences.get("proxyUsername");
			if( proxyUsername != null ) {
				return proxyUsername;
			}
		}
		
		return "";
	}
	
	/**
	 * Returns the SAW Proxy Server password in use for the specified provider.
	 * 
	 * @param provider The provider whose settings are read.
	 * 
	 * @return the Proxy Server password needed to establish a connection with SAW.
	 */		
	public static String getProxyPassword(SAWPluginProvider provider)
	{
		Assert.isNotNull(provider, "uiutils 512:48");

		if (needsReload)
		{
			dialogSettings = null;
			dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			
			needsReload = false;
		}				
		
		if (dialogSettings != null)
		{							
			IDialogSettings preferences = dialogSettings.getSection(provider.getProject().getName());
			if( preferences == null ) {
				return "";
			}			
			String proxyPassword = preferences.get("proxyPassword");
			if( proxyPassword != null ) {
				return proxyPassword;
			}
		}
		
		return "";
	}
	
	
	
	/**
	 * Returns the Message View, opening it if necessary.
	 */
	public static SAWMessageView getMessageView()
	{			
		IWorkbenchPage activePage = UiUtils.getActiveWorkbenchPage();
		if( activePage == null ) {
			return null;
		}	
		
		// The found or shown view is brought to the front. No page, a null from showView or any
		// exception from it all yield null.
		IViewPart messageView = activePage.findView("com.talreren.sawplugin.ui.SAWMessageView");
		
		if (messageView != null)
		{
			activePage.bringToTop(messageView);
		}
		else
		{
			try
			{				
				messageView = activePage.showView("com.talreren.sawplugin.ui.SAWMessageView");
				if( messageView == null ) {
					return null;
				}
				
				activePage.bringToTop(messageView);
			}

			catch (Exception e)
			{
				return null;
			}
		}

		// The view registered under this id must be a SAWMessageView, or the cast throws.
		return (SAWMessageView) messageView;
	}
	
	/**
	 * <p>Queries the server for the status of the given paths and updates the dirty flag
	 * and label of the cached status of each resource.</p>
	 * 
	 * @param provider The provider whose connection is used.
	 * @param resources The resources to update; one per path.
	 * @param paths The server paths of the resources.
	 */
	public static void updateResourcePaths( SAWPluginProvider provider, IResource[] resources, StringList paths ) {
		Assert.isNotNull(provider, "uiutils 549:48");
		// resources and paths are parallel: resources[i] belongs to paths.get(i).
		Assert.isTrue(resources.length == paths.size(), "uiutils 550:98");
		
		PathStatusList results =  new PathStatusList();
		for( int j = 0; j < paths.size(); j++ ) {
			PathStatus info = new PathStatus();
			info.path = String.valueOf(paths.get(j));
			results.add(info);
		}
		
		TransferSettings abortSettings = new TransferSettings();
		TransferSettings messageSettings = new TransferSettings();
		
		boolean succeeded = true;
		// A provider that is not enabled uses the shell-taking getFileCheckOutInfo. An enabled one uses
		// getCheckOutInfo, where only 0 counts as success. Any failure returns before any status
		// is touched.
		if( provider.getEnabled() == false ) {
			succeeded = provider.connect().getFileCheckOutInfo(results, abortSettings, messageSettings, SAWPlugin.getSharedInstance().getActiveShell2());
		} else {
			int code = provider.connect().getCheckOutInfo(results, abortSettings, messageSettings);
			if( code == 0 ) {
				succeeded = true;
			} else {
				succeeded = false;
			}
		}
		
		if( succeeded == false ) {
			return;
		} 
		
		// Results are matched to resources by index. If the server returns a different count, no
		// cached status is changed.
		if( results.size() != resources.length ) {
			return;
		}
        
        for( int i = 0; i < resources.length; i++ ) {
        	ResourceStatus state = provider.getResourceState(resources[i]);
        	if( state == null ) {
        		continue;
        	}
        	
        	PathStatus info = (PathStatus)results.get(i);        	
        	// The dirty flag mirrors isControlled. The label is built from info.checkedOutBy only when it is
        	// valid and is cleared otherwise.
        	state.setDirty(info.isControlled);
        	
        	if( info.isControlled == true ) {
        		// The user name comes from the cached settings, so a label reflects the settings
        		// loaded at the last reload.
        		String sourceControlUser = getUsername(provider);
        		String label = summarizeCheckOutUsers(info.checkedOutBy, sourceControlUser);
        		state.setLabel(label);
        	} else {
        		state.setLabel("");
        	}
        }		
	}

	public static void setTextEditable(Text textWidget, boolean enabled) {
		if( enabled ) {
			textWidget.setEditable(true);
			// Editable fields get the white system color. Read-only ones take the parent's
			// background to look inactive. System colors are owned by the Display and must not be
			// disposed.
			Color white= textWidget.getParent().getDisplay().getSystemColor(SWT.COLOR_WHITE);
			textWidget.setBackground(white);
		} else {
			textWidget.setEditable(false);
			Color background = textWidget.getParent().getBackground();
			textWidget.setBackground(background);
		}
	}
	
	public static IWorkbenchPage getActiveWorkbenchPage() {
		IWorkbenchWindow[] windows = SAWPlugin.getSharedInstance().getWorkbench().getWorkbenchWindows();
		
		WorkbenchWindow window = null;
		// Picks the first window whose shell is activated. If none is, the loop leaves window at
		// the last entry, so a page is still returned. Only an empty window array gives null.
		for( int i = 0; i < windows.length; i++ ) {
			window = (WorkbenchWindow)windows[i];
			if( window != null && window.getShellActivated() ) {
				break;
			}
		}

		if( window == null ) {
			return null;
		}
		
		return window.getActivePage();
	}
	
	
	/*
	 * Summarizes a list of entries to a short label that can be displayed,
	 * preferring the given user name when it is in the list.
	 * @param users check-out user names separated by ;
	 * @param username SAW user name
	 */
	private static String summarizeCheckOutUsers(String users, String username) {	
		// Splits users on ';' and labels the result with one entry. The user's own name wins if
		// present. A trailing "..." marks that there were more entries. Examples with username
		// "alice": "bob;alice" gives "alice..."; "bob;carol" gives "bob..."; "alice" gives
		// "alice".
		int pos = users.indexOf(";");		
		StringList userList = new StringList();				
		while( pos != -1 ) {
			String user = users.substring(0, pos);
			userList.add(user);
			if( users.length() <= pos + 1 ) {
				break;
			}
			
			users = users.substring(pos + 1);
			pos = users.indexOf(";");
		}
		
		userList.add(users);
		
		int size = userList.size();
		String desc = "";
		for( int i = 0; i < userList.size(); i++ ) {	
			String user  = (String)userList.get(i);
			// The match ignores case, but the label uses username as passed, not the entry's
			// spelling. username must not be null.
			if( user.compareToIgnoreCase(username) == 0 ) {
				if( size > 1 ) {
					desc = username + "...";				
				} else {
					desc = username;
				}
				break;
			}
		}
		
		if( desc.compareTo("") == 0 ) {
			if( size > 1 ) {
				desc = userList.get(0).toString() + "...";
			}
			if( size == 1 ) {
				desc = userList.get(0).toString();
			}
		}
		
		return desc;
	}	
	
	/**
	 * <p>Update the needsReload variable.</p>
	 */
	public static void setNeedsReload(boolean _needsReload)
	{
		// Passing true makes the next settings read fetch fresh dialog settings.
		needsReload = _needsReload;
	}
	
	
	public static boolean isUnderMountPoint(IResource resource) {
		if( resource == null ) {
			return false;
		}
		
		
		StringList localMountPoints = new StringList();
		StringList remoteMountPoints = new StringList();		
		// On reload the mount pairs come from every settings section, not only one project's
		// section. needsReload is cleared only after a full scan. An early return here keeps it
		// set, so the next call reads the settings again.
		if( needsReload ) {
			IDialogSettings settings = SAWPlugin.getSharedInstance().getDialogSettings();				
			if( settings == null ) {
				return false;
			}		
			
			dialogSettings = settings;			
			
			IDialogSettings[] prefs = settings.getSections();
			if( prefs.length <= 0 ) {
				return false;
			}
			
			for( int i = 0; i < prefs.length; i++ ) {
				IDialogSettings preferences = prefs[i];
				String localPath = preferences.get("localMountPoint");
				String remoteMount = preferences.get("remoteMountPoint");
				
				// A pair is used only when both the local and the remote mount point are
				// non-empty.
				if( localPath == null || localPath.compareTo("") == 0 ) {
					continue;
				}
				
				if( remoteMount == null || remoteMount.compareTo("") == 0 ) {
					continue;
				}
				
				localMountPoints.add(localPath);
				remoteMountPoints.add(remoteMount);
			}
			needsReload = false;
		} else {
			if( dialogSettings == null ) {
				return false;
			}

			IDialogSettings[] prefs = dialogSettings.getSections();
			for( int i = 0; i < prefs.length; i++ ) {
				IDialogSettings preferences = prefs[i];
				String localPath = preferences.get("localMountPoint");
				String remoteMount = preferences.get("remoteMountPoint");
				
				if( localPath == null || localPath.compareTo("") == 0 ) {
					continue;
				}
				
				if( remoteMount == null || remoteMount.compareTo("") == 0 ) {
					continue;
				}
				
				localMountPoints.add(localPath);
				remoteMountPoints.add(remoteMount);
			}
		}
		
		if( localMountPoints.size() <= 0 ) {
			return false;
		}
		
		String location = resource.getLocation().toOSString();
		for( int i = 0; i < localMountPoints.size(); i++ ) {
			String local = String.valueOf(localMountPoints.get(i));
			//d:\aaa should match d:\aaa\bbb.dll, d:\aaa\aa\bb.dll, but aaa should not match d:\aabb\bb.dll
			if( local.length() <= location.length() ) {
				String sub = location.substring(0, local.length());
				if( sub.compareToIgnoreCase(local) == 0 ) {
					if( local.length() < location.length() ) {
						String sub2 = location.substring(local.length(), local.length() + 1);
						if( sub2.compareToIgnoreCase(File.separator) == 0 ) {
							return true;
						}
					} else {
						if( local.length() == location.length() 
							&& local.compareToIgnoreCase(location) == 0 ) {
							return true;
						}
					}					
				}						
					
			}			
		}		
		
		return false;
	}

	/**
	 * Constructor; resets the cached dialog settings.
	 */
	public UiUtils()
	{
		needsReload = true;
		dialogSettings = null;
	}
	
		
	/**
	 * <p>Filters out invalid resources in an input array.</p>
	 * 
	 * <p>Invalid resources are those the filter does not accept. If the input
	 * contains only files, these are filtered directly; otherwise the files inside
	 * the given containers are searched recursively.</p>
	 * 
	 * @param resources Resources that may or may not be valid.
	 * 
	 * @param filter A filter to be used in the search.
	 */
	public static IResource[] filterValidResources(IResource[] resources, ResourceFilter filter)
	{
		Assert.isNotNull(resources, "uiutils 777:47");
		Assert.isNotNull(filter, "uiutils 778:47");
		
		if (resources == null)
		{
			return null;
		}

		if (filter == null)
		{
			return null;
		}
		
		boolean onlyFiles = true;
		
		for (int i = 0; i < resources.length; i++)
		{
			if (resources[i].getType() != IResource.FILE)
			{
				onlyFiles = false;
				break;
			}
		}
		
		// With files only, each is filtered directly. An empty input also takes this path and
		// yields an empty array.
		if (onlyFiles == true)
		{			
			List<IResource> found = new ArrayList<IResource>();
			
			for (int i = 0; i < resources.length; i++)
			{
				if (filter.isValid(resources[i]) == true)
				{
					found.add(resources[i]);
				}
			}
			
			return found.toArray(new IResource[found.size()]);
		}
		else
		{
			try
			{
				List<IResource> found = new ArrayList<IResource>();
				
				for (int i = 0; i < resources.length; i++)
				{
					IResource resource = resources[i];
					
					// A container itself is never returned. Its direct files are filtered and its
					// folders are searched recursively. Children that are neither files nor
					// folders, such as projects, are skipped.
					if (resource.getType() != IResource.FILE)
					{					
						// members(false) leaves out phantom resources.
						IResource[] kids = ((IContainer) resource).members(false);
						
						for (int j = 0; j < kids.length; j++)
						{
							IResource kid = kids[j];
							
							if (kid.getType() == IResource.FILE)
							{
								if (filter.isValid(kid) == true)
								{
									found.add(kid);
								}
							}
							else if (kid.getType() == IResource.FOLDER)
							{
								collectValidFiles(found, kid, filter);
							}
						}
					}
					else
					{
						if (filter.isValid(resource) == true)
						{
							found.add(resource);
						}
					}
				}
				
				return found.toArray(new IResource[found.size()]);
			}
			catch (CoreException e)
			{
				// If any container cannot be read, the unfiltered input is returned instead of a
				// partial result.
				return resources;
			}
		}
	}
	
	/**
	 * <p>Collects only files that have a valid status (according to the filter).</p>
	 * 
	 * @param found A list of <code>IResource</code>'s that is accumulating valid files.
	 * 
	 * @param resource The starting point.
	 * 
	 * @param filter A filter to be used in the search.
	 */
	private static void collectValidFiles(List<IResource> found, IResource resource, ResourceFilter filter) throws CoreException
	{
		Assert.isNotNull(found, "uiutils 834:47");
		Assert.isNotNull(resource, "uiutils 835:47");
	
		// A CoreException goes to the caller, which falls back to its input rather than return a
		// partial list.
		IResource[] kids = ((IContainer) resource).members(false);
		
		for (int i = 0; i < kids.length; i++)
		{
			IResource kid = kids[i];
			
			if (kid.getType() == IResource.FILE)
			{
				if (filter.isValid(kid) == true)
				{
					found.add(kid);
				}
			}
			else if (kid.getType() == IResource.FOLDER)
			{
				collectValidFiles(found, kid, filter);
			}
		}
	}
	
	/**
	 * <p>Returns the given containers and all of their subfolders.</p>
	 * 
	 * @param resources The target resources for data collection.
	 * 
	 * @return array of containers and subfolders.
	 */
	public static IResource[] collectFolders(IResource[] resources)
	{
		Assert.isNotNull(resources, "uiutils 716:54");

		if (resources == null)
		{
			return null;
		}
			
		try
		{
			List<IResource> accepted = new ArrayList<IResource>();
			
			for (int i = 0; i < resources.length; i++)
			{
				IResource resource = resources[i];
				
				// Files in the input are dropped. Each container is followed by its subfolders in
				// depth-first order.
				if (resource.getType() != IResource.FILE)
				{
					accepted.add(resource);

					IResource[] kids = ((IContainer) resource).members(false);
					
					for (int j = 0; j < kids.length; j++)
					{
						IResource kid = kids[j];
						
						if (kid.getType() == IResource.FOLDER)
						{
							accepted.add(kid);
							collectSubfolders(accepted, kid);
						}
					}
				}
			}
			
			return accepted.toArray(new IResource[accepted.size()]);
		}
		catch (CoreException e)
		{
			// On a read failure the input is returned unchanged, files included.
			return resources;
		}
	}	
	
	/**
	 * <p>Adds all subfolders of the given folder, recursively.</p>
	 * 
	 * @param accepted A list of <code>IResource</code>'s that is accumulating the folders.
	 * 
	 * @param resource The starting point.
	 * 
	 * @see #collectFolders(IResource[])
	 */
	private static void collectSubfolders(List<IResource> accepted, IResource resource) throws CoreException
	{
		Assert.isNotNull(accepted, "uiutils 752:52");
		Assert.isNotNull(resource, "uiutils 753:52");
		
		// A CoreException goes to the caller, which falls back to its input rather than return a
		// partial list.
		IResource[] kids = ((IContainer) resource).members(false);
		
		for (int i = 0; i < kids.length; i++)
		{
			IResource kid = kids[i];
			
			if (kid.getType() == IResource.FOLDER)
			{
				accepted.add(kid);
				collectSubfolders(accepted, kid);				
			}
		}
	}
	
	
}
