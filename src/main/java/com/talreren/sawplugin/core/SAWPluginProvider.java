/*
 * Connects an Eclipse project to a SourceAnywhere server and keeps the project's team mapping,
 * stored settings and resource decorations in step with that connection. connect() creates the
 * controller session on its first call and applies the temp directory and transfer options. When
 * the project lies under a mount point, it then tries the stored server, proxy and login values
 * and falls back to dialogs when a step fails. A successful path ends in syncConfiguration, which
 * writes the proxy options, saves the project settings through updateProjectState, creates missing
 * remote folders and maps the project in the directory cache. Any failure instead calls
 * disconnectProject, which resets resource statuses, unmaps the provider and empties the project's
 * dialog section; both paths work on the shared stateManager cache.
 */
package com.talreren.sawplugin.core;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.ui.ConfigurationWizard;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.actions.ResourceFilter;
import com.talreren.sawplugin.ui.dialog.LoginDialog;
import com.talreren.sawplugin.ui.dialog.ProjectSelectionDialog;
import com.talreren.sawplugin.ui.dialog.ServerConnectionDialog;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.ClientKey;
import com.talreren.sourceanywhere.DirectoryCache;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.TransferSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.TeamException;

/**
 * Handles configuring and deconfiguring a resource for Talreren SourceAnywhere
 * for VSS support
 */
public final class SAWPluginProvider extends RepositoryProvider
{
	/**
	 * Key names used both in the settings map given to updateProjectState and in the project's
	 * dialog section. The PASSWORD_KEY value is read from the map but handed to
	 * UiUtils.setPassword instead of being put in the section.
	 */
	public static final String DATABASE_ALIAS_KEY = "sawDataBaseAlias"; //$NON-NLS-1$
	public static final String SERVER_KEY = "server"; //$NON-NLS-1$
	public static final String PORT_KEY = "port"; //$NON-NLS-1$
	public static final String USERNAME_KEY = "username"; //$NON-NLS-1$
	public static final String PASSWORD_KEY = "password"; //$NON-NLS-1$
	public static final String PROXY_TYPE_KEY = "proxyType"; //$NON-NLS-1$
	public static final String PROXY_SERVER_KEY = "proxyServer"; //$NON-NLS-1$
	public static final String PROXY_PORT_KEY = "proxyPort"; //$NON-NLS-1$
	public static final String PROXY_USERNAME_KEY = "proxyUsername"; //$NON-NLS-1$
	public static final String PROXY_PASSWORD_KEY = "proxyPassword"; //$NON-NLS-1$
	public static final String REMOTE_MOUNT_POINT_KEY = "remoteMountPoint"; //$NON-NLS-1$
	public static final String LOCAL_MOUNT_POINT_KEY = "localMountPoint"; //$NON-NLS-1$
	
	/**
	 * Per-resource status cache shared by getResourceState, updateProjectState, disconnectProject
	 * and notifyResourceChanged. Callers change the returned status objects in place.
	 */
	protected final ResourceStatusCache stateManager = new ResourceStatusCache();
	private IMoveDeleteHook moveDeleteHook;
  	/**
  	 * Built in the field initializer with this provider, so the validator can reach the provider's
  	 * state through it.
  	 */
  	private final IFileModificationValidator fileModificationValidator = new FileEditValidator(this);

  	/**
  	 * Whether the plugin is enabled.
  	 */
  	private boolean enabled;
  	
  	/**
  	 * Whether the provider does autoSync for resources.
  	 */
  	private boolean autoSync;
  	
	/**
	 * The unique id of the Provider.
	 */
	public static final String PROVIDER_ID = "com.talreren.sawplugin.core.SAWPluginProvider"; //$NON-NLS-1$

  	/**
  	 * Filters out ignored resources.
  	 */
  	private static final ResourceFilter ignoredResourceFilter = new ResourceFilter() {
  		// Keeps every resource that isIgnoredFile rejects, so folders always pass and files pass
  		// unless Team marks them as ignored.
  		public boolean isValid(IResource resource) {
  			return !(isIgnoredFile(resource));
  		}
  	};

  	/**
  	 * Filters out ignored resources.
  	 */
	private static final ResourceFilter ignoredFileFilter = new ResourceFilter() {
		public boolean isValid(IResource resource) {
			return !(isIgnoredFile(resource));
		}
	};

	/**
	 * Stays null until the first connect() call and is never reset here afterwards, so later calls
	 * reuse it even after a failed connection.
	 */
	public SAWPluginController session = null;

	/**
	 * Returns the same session object on every path, including failed ones, so a non-null result
	 * does not mean a login succeeded. Only the first call, while session is null, runs the
	 * connection steps.
	 */
	public SAWPluginController connect()
	{
		COption opt = new COption();
		opt.load();
		if (session == null)
		{
			session = new SAWPluginController();

			// Must follow the session assignment, because ensureTempDirectory calls setters on
			// session.
			ensureTempDirectory();

			if (UiUtils.isUnderMountPoint(getProject()))
			{
				boolean failed = false;

				try
				{

					String server = UiUtils.getServer(this);
					String port = UiUtils.getPort(this);
					// An empty stored server or port cannot be used for a connection, so the
					// project is unmapped at once.
					if (server.compareTo("") == 0 || port.compareTo("") == 0) //$NON-NLS-1$ //$NON-NLS-2$
					{
						disconnectProject();
						return session;
					}

					// A non-numeric port such as "abc" falls back to 0, and that value is still
					// passed to connectToServer.
					int port_num = 0;
					try 
					{
						port_num = Integer.parseInt(port);
					}
					catch (Exception e)
					{
						port_num = 0;
					}

					// These holders are passed to connectToServer and read later, for example
					// licensed.getIntValue() before loading the key.
					TransferSettings licensed = new TransferSettings();
					TransferSettings licenseStatus = new TransferSettings();
					TransferSettings serverStatus = new TransferSettings();

					String proxyType = UiUtils.getProxyType(this); 
					int proxy_type = 0;
					// Maps the stored proxy name, ignoring case, to a code: None 0, Socks4 1,
					// Socks5 2, Http 3. Any other name keeps the default 0.
					if (proxyType.compareToIgnoreCase("None") == 0) //$NON-NLS-1$
					{
						proxy_type = 0;
					}
					else if (proxyType.compareToIgnoreCase("Socks4") == 0) //$NON-NLS-1$
					{
						proxy_type = 1;
					}
					else if (proxyType.compareToIgnoreCase("Socks5") == 0) //$NON-NLS-1$
					{
						proxy_type = 2;
					}
					else if (proxyType.compareToIgnoreCase("Http") == 0) //$NON-NLS-1$
					{
						proxy_type = 3;
					}
					String proxyServer = UiUtils.getProxyServer(this);
					int proxyPort = 0;
					String proxyPortS = UiUtils.getProxyPort(this);
					try
					{
						proxyPort = Integer.parseInt(proxyPortS);
					}
					catch (Exception e)
					{
						proxyPort = 0;
					}
					String proxyUser = UiUtils.getProxyUsername(this);
					// Proxy authorization is requested only when a proxy username is stored; an
					// empty username turns it off whatever the password is.
					boolean proxyNeedAuthorization = (proxyUser.compareToIgnoreCase("") != 0); //$NON-NLS-1$
					String proxyPassword = UiUtils.getProxyPassword(this);

					TransferSettings errorCode = new TransferSettings();
					TransferSettings errorMessage = new TransferSettings();
					TransferSettings rememberPassword = new TransferSettings();

					// A non-zero result from connectToServer counts as failure.
					failed = session.connectToServer(server, port_num, licensed, licenseStatus, serverStatus, rememberPassword,
							proxy_type, proxyServer, proxyPort, proxyNeedAuthorization, proxyUser,
							proxyPassword, errorCode, errorMessage) != 0;

					// Interactive recovery path. It runs a server dialog, lists the databases,
					// shows a login dialog and then a project choice, syncs, and returns without
					// reaching the stored-login code below.
					if (failed)
					{
						ServerConnectionDialog dlg = new ServerConnectionDialog(getProject().getName(), null, session);
						failed = dlg.open() != 0;

						if (failed)
						{
							disconnectProject();

							return session;
						}

						StringList keys = new StringList();
						failed = this.session.listDatabases(keys, errorCode, errorMessage) != 0;

						// Without at least one database there is nothing to offer in the login
						// dialog, so the project is disconnected.
						if (failed || keys.size() <= 0)
						{
							disconnectProject();

							return session;
						}

						// Takes licensing from the connection dialog's own results, not from the
						// holders filled by the failed stored attempt.
						LoginDialog ldlg = new LoginDialog(getProject().getName(), null, session, dlg.licensed, this);
						ldlg.setKeys(keys, dlg.licenseStatus);

						failed = ldlg.open() != 0;
						if (failed)
						{
							disconnectProject();

							return session;
						}

						ProjectSelectionDialog bdlg = new ProjectSelectionDialog(null, this, session);
						String remoteMountPoint = UiUtils.getRemoteMountPoint(this);
						// A stored remote path that does not start with "$/", such as "proj", is
						// replaced by the root "$/" as the dialog's starting point.
						if (!remoteMountPoint.startsWith("$/")) //$NON-NLS-1$
						{
							remoteMountPoint = "$/"; //$NON-NLS-1$
						}
						bdlg.setProjectPath(remoteMountPoint);
						bdlg.open();
						// Closing the selection dialog without a project counts as cancelling the
						// whole connection.
						if (!bdlg.projectCreated)
						{
							disconnectProject();

							return session;
						}
						String projectName = bdlg.getProjectPath();
						// Even a chosen path must be absolute in the repository, that is, start
						// with "$/".
						if (!projectName.startsWith("$/")) //$NON-NLS-1$
						{
							disconnectProject();

							return session;
						}
						TransferSettings validationMessage = new TransferSettings();
						if (!new SAWPluginCommonFunction().isValidProjectFullName(projectName, validationMessage))
						{
							MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
									"Talreren SourceAnywhere for VSS", validationMessage.getStringValue()); //$NON-NLS-1$
							disconnectProject();

							return session;
						}
						// syncConfiguration reads the mount points from ConfigurationWizard, so
						// they must be set before it runs. The local side is the project's file
						// system location.
						ConfigurationWizard.setLocalMountPoint(getProject().getLocation().toOSString());
						ConfigurationWizard.setRemoteMountPoint(projectName);

						syncConfiguration();
						refreshDecorators(getProject());

						return session;
					}
					else 
					{
						// Records this server and port as a successful connection and copies the
						// server and proxy values into ConfigurationWizard, where
						// syncConfiguration later reads the proxy fields.
						SAWClientSettings settings = new SAWClientSettings();
						settings.recordSuccessConnect(server, port_num);
						settings.finalize();

						ConfigurationWizard.setServer(server);
						ConfigurationWizard.setPort(port_num);
						ConfigurationWizard.setProxyType(proxyType);
						ConfigurationWizard.setProxyServer(proxyServer);
						ConfigurationWizard.setProxyPort(proxyPortS);
						ConfigurationWizard.setProxyUsername(proxyUser);
						ConfigurationWizard.setProxyPassword(proxyPassword);
					}

					session.message = server;

					String username = UiUtils.getUsername(this);
					String password = UiUtils.getPassword(this);
					String databaseAlias = UiUtils.getDatabaseAlias(this);

					// Sixteen-byte buffer that loadServerKey may fill only when the server reports
					// licensed as 1; otherwise it goes to login as allocated.
					byte[] key = new byte[16];
					if (licensed.getIntValue() == 1)
					{
						ClientKey ck = new ClientKey();
						TransferSettings rp = new TransferSettings();
						TransferSettings ie = new TransferSettings();
						Calendar cal = Calendar.getInstance();
						// Presets the calendar to a date long past, so the expiry check below
						// disconnects unless loadServerKey moves it forward or sets ie.
						cal.set(0, 0, 0, 0, 0, 0);
						
						// The first argument is the inverse of the server's remember-password
						// flag.
						failed = !ck.loadServerKey(!rememberPassword.getBoolValue(), username, 
								server, key, 
								
								rp, ie, cal, 
								
								errorMessage);

						if (failed)
						{
							disconnectProject();

							return session;
						}

						// When ie is false and the calendar time is at or before now, the
						// connection is abandoned.
						if (!ie.getBoolValue() && cal.getTimeInMillis() <= System.currentTimeMillis())
						{
							disconnectProject();

							return session;
						}
					}

					TransferSettings rp = new TransferSettings();
					TransferSettings ie = new TransferSettings();

					// Logs in with the username, password and database alias stored for the
					// project; a non-zero result counts as failure.
					failed = session.login(username, password, databaseAlias, key, rp, ie, errorCode, errorMessage) != 0;
					// On a failed stored login the user picks a database, logs in and browses from
					// the root "$/". The branch then syncs and returns early, like the recovery
					// branch above.
					if (failed)
					{
						StringList keys = new StringList();
						failed = this.session.listDatabases(keys, errorCode, errorMessage) != 0;

						if (failed || keys.size() <= 0)
						{
							disconnectProject();

							return session;
						}

						// This dialog receives the remember-password flag and the licensed holder
						// from the stored connection attempt.
						LoginDialog dlg = new LoginDialog(getProject().getName(), null, session, rememberPassword.getBoolValue(), this);
						dlg.setKeys(keys, licensed);

						failed = dlg.open() != 0;
						if (failed)
						{
							disconnectProject();

							return session;
						}

						ProjectSelectionDialog bdlg = new ProjectSelectionDialog(null, this, session);
						bdlg.setProjectPath("$/"); //$NON-NLS-1$
						bdlg.open();
						if (!bdlg.projectCreated)
						{
							disconnectProject();

							return session;
						}
						String projectName = bdlg.getProjectPath();
						rp = new TransferSettings();
						// rp is reused here as the holder for the validation message shown to the
						// user.
						if (!new SAWPluginCommonFunction().isValidProjectFullName(projectName, rp))
						{
							MessageDialog.openInformation(null,
									"Talreren SourceAnywhere for VSS", rp.getStringValue()); //$NON-NLS-1$
							disconnectProject();

							return session;
						}
						ConfigurationWizard.setLocalMountPoint(getProject().getLocation().toOSString());
						ConfigurationWizard.setRemoteMountPoint(projectName);

						syncConfiguration();
						refreshDecorators(getProject());

						return session;
					}
					else
					{
						// Successful stored login. The directory cache must initialise first, and
						// its forceUpdateCache result becomes the session's force flag.
						TransferSettings forceUpdateCache = new TransferSettings();
						SAWPluginCommonFunction sCommon = new SAWPluginCommonFunction();
						TransferSettings lookupMessage = new TransferSettings();

						failed = !sCommon.initDirectoryCache(session.directoryCache, forceUpdateCache, lookupMessage);
						if (failed)
						{
							MessageDialog.openInformation(null,
									"Talreren SourceAnywhere for VSS", lookupMessage.getStringValue()); //$NON-NLS-1$
							disconnectProject();

							return session;
						}
						this.session.setForceFlag(forceUpdateCache.getBoolValue());

						String projectName = UiUtils.getRemoteMountPoint(this);

						TransferSettings exists = new TransferSettings();
						TransferSettings projectPath = new TransferSettings();
						// The user is asked to browse only when the lookup itself succeeds
						// (returns 0) and reports that the project does not exist. A failed lookup
						// keeps the stored project name.
						if (session.getProjectInfo(projectName, exists, projectPath, lookupMessage) == 0 && !exists.getBoolValue())
						{
							failed = !MessageDialog.openQuestion(null,
									"Talreren SourceAnywhere for VSS", "Projet " + projectName + " was not found. Would you like to browse for the project?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							if (failed)
							{
								disconnectProject();

								return session;
							}
							else
							{
								ProjectSelectionDialog bdlg = new ProjectSelectionDialog(null, this, session);
								bdlg.setProjectPath("$/"); //$NON-NLS-1$
								bdlg.open();
								if (!bdlg.projectCreated)
								{
									disconnectProject();

									return session;
								}
								projectName = bdlg.getProjectPath();
								// forceUpdateCache is reused only as the holder for the validation
								// message.
								forceUpdateCache = new TransferSettings();
								if (!sCommon.isValidProjectFullName(projectName, forceUpdateCache))
								{
									MessageDialog.openInformation(null,
											"Talreren SourceAnywhere for VSS", forceUpdateCache.getStringValue()); //$NON-NLS-1$
									disconnectProject();

									return session;
								}
							}
						}

						// Only this path copies the login credentials into ConfigurationWizard,
						// before syncConfiguration saves the settings map.
						ConfigurationWizard.setLocalMountPoint(getProject().getLocation().toOSString());
						ConfigurationWizard.setRemoteMountPoint(projectName);
						ConfigurationWizard.setUsername(username);
						ConfigurationWizard.setPassword(password);
						ConfigurationWizard.setDatabaseAlias(databaseAlias);
					}

					// Shared ending of the non-interactive path; the two dialog branches above
					// perform their own sync and refresh before returning.
					syncConfiguration();
					refreshDecorators(getProject());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					disconnectProject();

					return session;
				}
			}
			return session;
		}
		// An existing session only gets its temp directory and transfer options reapplied.
		ensureTempDirectory();

		return session;
	}

	/**
	 * Does nothing for a null project. Any Throwable from the steps below unmaps the project and
	 * clears its settings before being rethrown.
	 */
	public static void updateProjectState(IProject project, Map settings) throws TeamException, Exception
	{
		if (project == null)
		{
			return;
		}

		try
		{
			// Init configuration
			final SAWPluginProvider provider = SAWPluginProvider.getProvider((IResource) project);
			// Persists the settings map under the project's dialog section before the resource
			// statuses are reset.
			provider.saveDialogSettings(project, settings);

			UiUtils.setNeedsReload(true);

			List<IProject> projectList = new ArrayList<IProject>();
			projectList.add(project);
			// Wraps the single project in an array because the UiUtils helpers take resource
			// arrays.
			IResource[] projects = projectList.toArray(new IResource[projectList.size()]);
			IResource[] files = UiUtils.filterValidResources(projects, ignoredFileFilter);
			IResource[] folders = UiUtils.collectFolders(projects);

			if (folders != null)
			{
				ResourceStatus state = null;
				for (int i = 0; i < folders.length; i++)
				{
					// Folders are marked dirty with an empty label, while files are marked clean
					// with an empty label.
					state = provider.getResourceState(folders[i]);
					state.setDirty(true);
					state.setLabel(""); //$NON-NLS-1$
				}
			}

			if (files != null)
			{
				ResourceStatus state = null;
				for (int i = 0; i < files.length; i++)
				{
					state = provider.getResourceState(files[i]);
					state.setDirty(false);
					state.setLabel(""); //$NON-NLS-1$
				}
			}

			// Decorators are refreshed only after all statuses are reset, so each refresh sees the
			// new state.
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					LabelDecorator.refresh(files[i]);
				}
			}
			if (folders != null)
			{
				for (int i = 0; i < folders.length; i++)
				{
					LabelDecorator.refresh(folders[i]);
				}
			}
		}
		catch (Throwable ex)
		{
			// Undoes the team mapping and adds an empty section under the project's name. In JFace
			// DialogSettings this replaces the stored section.
			RepositoryProvider.unmap(project);

			IDialogSettings dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
			if (dialogSettings != null)
			{
				dialogSettings.addSection(new DialogSettings(project.getName()));
				SAWPlugin.getSharedInstance().saveSettings();
			}

			// A CoreException, which includes TeamException, is rethrown as is. Any other
			// Throwable is wrapped in an Exception that keeps its message and cause.
			throw ex instanceof CoreException ? (CoreException)ex : new Exception(ex.getMessage(), ex);
		}
	}

	/**
	 * Saves the wizard's proxy settings, shares the project, creates the remote
	 * project if it doesn't exist yet and passes the temporary directory to the session.
	 */
	private void syncConfiguration() 
	{
		/* Sync proxy configuration from config wizard 
		 * to the client options
		 */
		COption opt = new COption();
		
		// Loads the stored options first so that only the proxy fields change when they are saved
		// back.
		opt.load();
		opt.setProxyType(ConfigurationWizard.toProxyTypeCode(ConfigurationWizard.getProxyType()));
		opt.setProxyServer(ConfigurationWizard.getProxyServer());
		opt.setProxyPort(ConfigurationWizard.getProxyPort());
		opt.setProxyUserName(ConfigurationWizard.getProxyUsername());
		opt.setProxyPassword(ConfigurationWizard.getProxyPassword());
		opt.save();
		
		/* Sync project settings in working directory
		 */
		Map settings = ConfigurationWizard.getSettingsMap();
		// A failure to save the project state is reported in a dialog, but the remote project and
		// temp directory steps still run.
		try
		{
			updateProjectState(getProject(), settings);
		}
		catch (final Throwable e)
		{
			IStatus status = null;
			// TeamException is a subclass of CoreException, so both branches reach a status. Any
			// other error shows the dialog with a null status.
			if (e instanceof TeamException)
			{
				status = ((TeamException)e).getStatus();
			}
			else if (e instanceof CoreException)
			{
				status = ((CoreException)e).getStatus();
			}
			SAWPluginCommonFunction.showErrorDialog("An error occured when setting " //$NON-NLS-1$
					+ "Talreren SAW for VSS plugin nature for project. " //$NON-NLS-1$
					+ "The possible cause is that the .project file is read-only.", //$NON-NLS-1$
					e.getMessage(), status);
		}

		/* Create the remote project if it doesn't exist yet
		 */
		TransferSettings projectExists = new TransferSettings();
		TransferSettings projectPath = new TransferSettings();
		TransferSettings errorMessage = new TransferSettings();
		boolean needCreate = false;
		String projectName = ConfigurationWizard.getRemoteMountPoint();
		// Creation is needed only when the lookup succeeds (returns 0) and reports a missing
		// project; a failed lookup skips creation.
		if (session.getProjectInfo(projectName, projectExists, projectPath, errorMessage) == 0)
		{
			if (!projectExists.getBoolValue())
			{
				needCreate = true;
			}
		}
		if (needCreate)
		{
			// Lists every level below the root so each can be created. For example, "$/a/b" gives
			// ["$/a", "$/a/b"].
			StringList keys = buildPathList("$/", projectName); //$NON-NLS-1$
			boolean failed = session.createFolders(keys, "", projectPath, errorMessage) != 0; //$NON-NLS-1$

			// On failure this returns before the directory cache entry is added and before the
			// session's temp directory and time zone are set.
			if (failed)
			{
				MessageDialog.openInformation(
						SAWPlugin.getSharedInstance().getActiveShell2(), 
						"Talreren SourceAnywhere for VSS", "Failed to create the input project in repository."); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}

		SAWPluginCommonFunction sCommon = new SAWPluginCommonFunction();
		DirectoryCache folders = session.directoryCache;

		/* Add a new entry to the directory cache, mapping
		 * the project to its working directory from the wizard.
		 */
		sCommon.addEntryIfAbsent(folders, projectName, ConfigurationWizard.getLocalMountPoint());

		// Reloads the options because they were saved above.
		opt.load();
		String tempDirectory = opt.getTempDirectory();
		// An empty temp setting becomes the data directory plus "Temp". Unlike
		// ensureTempDirectory, the value is saved back to the options here.
		if (tempDirectory.compareToIgnoreCase("") == 0 ) //$NON-NLS-1$
		{
			tempDirectory = AppConfig.getDataDirectory() + File.separator + "Temp"; //$NON-NLS-1$
			File pFile = new File(tempDirectory);
			if (!pFile.exists()) 
			{
				pFile.mkdirs();
			}
			else
			{
				// A regular file at the temp path is deleted and replaced by a directory of the
				// same name.
				if (pFile.isFile())
				{
					pFile.delete();
					pFile.mkdirs();
				}
			}
			opt.setTempDirectory(tempDirectory);
			opt.save();
		}
		session.setTempDirectory(tempDirectory);
		session.setTimeZoneOffset(opt.getServerTimeZoneOffset());
	}
	
	/**
	 * Needs a non-null session because every step ends in a session setter. The default temp path
	 * is computed but never saved to the options.
	 */
	private void ensureTempDirectory()
	{
		String tempDirectory = null;

		COption opt = new COption();
		
		opt.load();
		tempDirectory = opt.getTempDirectory();
		if (tempDirectory.compareToIgnoreCase("") == 0 ) //$NON-NLS-1$
		{
			// Avoids a doubled separator. For example, a data directory ending in a separator
			// gives that directory plus "Temp" directly.
			if (AppConfig.getDataDirectory().endsWith(File.separator))
			{
				tempDirectory = AppConfig.getDataDirectory() + "Temp"; //$NON-NLS-1$
			}
			else
			{
				tempDirectory = AppConfig.getDataDirectory() + File.separator + "Temp"; //$NON-NLS-1$
			}
			File pFile = new File(tempDirectory);
			if (!pFile.exists()) 
			{
				pFile.mkdirs();
			}
			else
			{
				if (pFile.isFile())
				{
					pFile.delete();
					pFile.mkdirs();
				}
			}
		}
		
		session.setTempDirectory(tempDirectory);
		session.setSyncMode(opt.getConnectionType());
		// The encryption flags are fixed here, while sync mode, compression and time zone offset
		// come from the stored options.
		session.setEncryption(true, true, false);
		session.setCompression(opt.isCompression(), false);
		session.setTimeZoneOffset(opt.getServerTimeZoneOffset());
	}
	
	/**
	 * Refreshes the decorators of all the elements of the given project.
	 * @param project Given project.
	 */
	private void refreshDecorators(final IProject project) 
	{	
		// Same resource collection as updateProjectState, but only repaints decorators and leaves
		// the statuses unchanged.
		List<IProject> projectList = new ArrayList<IProject>();
		projectList.add(project);
		IResource[] projects = projectList.toArray(new IResource[projectList.size()]);
		IResource[] files = UiUtils.filterValidResources(projects, ignoredFileFilter);
		IResource[] folders = UiUtils.collectFolders(projects);

		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				LabelDecorator.refresh(files[i]);
			}
		}
		if (folders != null)
		{
			for (int i = 0; i < folders.length; i++)
			{
				LabelDecorator.refresh(folders[i]);
			}
		}
	}

	/**
	 * Disconnects a project. The states of the project's resources are reset,
	 * the provider is unmapped and the project's dialog settings are cleared.
	 */
	private void disconnectProject() 
	{
		// Resets cached statuses before unmapping, so decorators no longer show repository state.
		// Every folder and file gets dirty false and an empty label.
		final IProject project = getProject();
		IResource[] resources = new IResource[] { project };
		ResourceStatus state = null;

		IResource[] folders = UiUtils.collectFolders(resources);
		IResource[] files = UiUtils.filterValidResources(resources, ignoredResourceFilter);

		for (int i = 0; i < folders.length; i++)
		{
			state = getResourceState(folders[i]);
			state.setDirty(false);
			state.setLabel(""); //$NON-NLS-1$
		}

		for (int i = 0; i < files.length; i++)
		{
			state = getResourceState(files[i]);
			state.setDirty(false);
			state.setLabel(""); //$NON-NLS-1$
		}

		try 
		{
			// Remove the provider mapping from the project.
			RepositoryProvider.unmap(this.getProject());
		}
		catch (TeamException e)
		{
			// ignored
		}

		UiUtils.setNeedsReload(true);
		SAWPlugin plugin = SAWPlugin.getSharedInstance();
		IDialogSettings dialogSettings = plugin.getDialogSettings();
		if (dialogSettings != null)
		{
			// Adds an empty section under the project's name. In JFace DialogSettings this
			// replaces the stored one, clearing the saved connection values.
			dialogSettings.addSection(new DialogSettings(this.getProject().getName()));
			SAWPlugin.getSharedInstance().saveSettings();
		}
	}

	/**
	 * Builds the list of full paths for each level of path below rootPath. Tracing "$/" and
	 * "$/a/b/c": relativePath is "a/b/c" and the root trims to "$", giving "$/a", "$/a/b",
	 * "$/a/b/c".
	 */
	private StringList buildPathList(String rootPath, String path)
	{
		
		Assert.isNotNull(rootPath, "Configuration wizard 399:67"); //$NON-NLS-1$
		Assert.isNotNull(path, "Configuration wizard 400:67"); //$NON-NLS-1$
		// path must start with rootPath because the relative part is cut off by rootPath's length.
		Assert.isTrue(path.startsWith(rootPath), "Configuration wizard 401:95"); //$NON-NLS-1$

		String root = rootPath;
		StringList list = new StringList();
		int index;
		
		String relativePath = path.substring(root.length());
		if (relativePath.startsWith("/")) //$NON-NLS-1$
		{
			relativePath = relativePath.substring(1);
		}

		// Dropping a trailing "/" from the root makes each join below add exactly one separator.
		// When path equals "$/", the result is the single entry "$/".
		if (rootPath.endsWith("/")) //$NON-NLS-1$
		{
			rootPath = rootPath.substring(0, rootPath.length() - 1);
		}

		index = relativePath.indexOf("/"); //$NON-NLS-1$
		while (index != -1)
		{
			String segement = relativePath.substring(0, index);
			rootPath += "/" + segement; //$NON-NLS-1$
			list.add(rootPath);
			
			relativePath = relativePath.substring(index + 1);
			index = relativePath.indexOf("/"); //$NON-NLS-1$
		}
		list.add(rootPath + "/" + relativePath); //$NON-NLS-1$

		return list;
	}
	
	/**
	 * Returns true if the given <code>resource</code> is an ignored file
	 * @param resource the resource to test
	 * @return boolean true if ignored file
	 */
  	public static boolean isIgnoredFile(IResource resource)
  	{
		// Only files can be ignored; for them the decision rests on Team's ignore hints.
		if(!(resource instanceof IFile))
			return false;
		else
		{
			return Team.isIgnoredHint(resource);
		}
  	}
  	
  	/**
  	 * Persist project-specific dialog settings.
  	 * @param project The project to persist communication info for.
  	 * @param settings Settings map.
  	 */
  	private void saveDialogSettings(IProject project, Map settings)
  	{
		Assert.isNotNull(project, "provider 248:49"); //$NON-NLS-1$
		Assert.isNotNull(settings, "provider 249:49"); //$NON-NLS-1$
		
  		IDialogSettings dialogSettings = SAWPlugin.getSharedInstance().getDialogSettings();
  		if (dialogSettings == null)
  		{
  			return;
  		}
   		// addNewSection in JFace replaces any existing section of this name, so values from
   		// earlier saves do not linger.
   		IDialogSettings section = dialogSettings.addNewSection(project.getName());
  		if (section == null)
  		{
  			return;
  		}
  		section.put(DATABASE_ALIAS_KEY, (String)settings.get(DATABASE_ALIAS_KEY));
  		section.put(SERVER_KEY, (String)settings.get(SERVER_KEY));
  		section.put(PORT_KEY, (String)settings.get(PORT_KEY));
  		section.put(USERNAME_KEY, (String)settings.get(USERNAME_KEY));
  		// The password goes through UiUtils.setPassword instead of the plain section values.
  		UiUtils.setPassword(this, (String)settings.get(PASSWORD_KEY));
  		section.put(REMOTE_MOUNT_POINT_KEY, (String)settings.get(REMOTE_MOUNT_POINT_KEY));
  		section.put(LOCAL_MOUNT_POINT_KEY, (String)settings.get(LOCAL_MOUNT_POINT_KEY));
    	SAWPlugin.getSharedInstance().saveSettings();
  	}

  	/**
  	 * Returns the repository provider for the team share of
	 * <code>resource</code>.
	 *
	 * @param resource a resource in the project
	 * @return the repository provider the resource is shared with
	 * @see RepositoryProvider#getProvider(IProject)
	 */
	public static final SAWPluginProvider getProvider(IResource resource)
	{
		// Returns null when the resource has no project. RepositoryProvider.getProvider with an id
		// also gives null when the project is mapped to another provider or to none.
		IProject project = resource.getProject();

		if (project == null)
		{
			return null;
		}
		else
		{
			return (SAWPluginProvider)RepositoryProvider.getProvider(project, PROVIDER_ID);
		}
	}

	/**
	 * Notifies the provider that the resources have changed.
	 * 
	 * @param resource resources that changed
	 */
	public void notifyResourceChanged(IResource resource) 
	{
		if (resource == null)
			return;
		
		// Hands the resource to the stateManager's removeTree, the same cache that
		// getResourceState reads. A null resource is ignored.
		stateManager.removeTree(resource);
	}

	/**
	 * Constructor.
	 */
	public SAWPluginProvider()
	{
		// The hook is given this provider. autoSync keeps its default of false, while enabled
		// starts true.
		this.moveDeleteHook = new SAWMoveDeleteHook(this);
      	enabled = true;
	}

	/**
	 * Returns the autoSync.
	 * @return boolean
	 */
	public boolean getAutoSync() 
	{
		return autoSync;
	}

	/**
	 * Sets the autoSync.
	 * @param autoSync The autoSync to set
	 */
	public void setAutoSync(boolean autoSync) 
	{
		this.autoSync = autoSync;
	}

	/**
	 * Returns whether the plugin is enabled or not
	 * @return an indicator whether the plugin is enabled
	 */
	public boolean getEnabled()
	{
		return enabled;
	}

	/**
	 * Sets whether the plugin is enabled or not
	 * @param enabled an indicator whether the plugin is enabled
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * @see RepositoryProvider#getID()
	 */
	public String getID()
	{
		return PROVIDER_ID;
	}

	/**
	 * @see RepositoryProvider#configureProject()
	 */
	public void configureProject() throws CoreException
	{
		// empty implementation that is required by repository provider subclasses
	}

	/**
	 * @see RepositoryProvider#deconfigure()
	 */
	public void deconfigure() throws CoreException 
	{
		// empty implementation that is required by repository provider subclasses
	}

  	/**
  	 * Returns the cached status of the given resource.
  	 * @return the resource status
  	 */
  	public final ResourceStatus getResourceState(IResource resource) 
  	{
  		// The returned status object is changed in place by updateProjectState and
  		// disconnectProject.
  		return stateManager.getStatus(resource);
  	}

	/**
	 * Returns the internal <code>IMoveDeleteHook</code> object, which captures
	 * file system resources deletions and moves.
	 * @return IMoveDeleteHook The move delete hook object
	 */
	public final IMoveDeleteHook getMoveDeleteHook() 
	{
		return moveDeleteHook;
	}
	
	/**
	 * @see org.eclipse.team.core.RepositoryProvider#getFileModificationValidator()
	 */
	public IFileModificationValidator getFileModificationValidator() 
	{
    	// Returns the single validator created with this provider in the field initializer.
    	return fileModificationValidator;
    }
	
	public boolean canHandleLinkedResources()
	{
		// Tells Eclipse Team that projects with linked resources may be mapped to this provider.
		return true;
	}
}
