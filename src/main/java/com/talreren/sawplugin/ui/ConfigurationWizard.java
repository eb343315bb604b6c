/*
 * Collects the server, login, proxy and mapping choices from three wizard pages into static
 * fields, and uses them when the user finishes. Pages write the fields through the static setters
 * as the user moves forward; LoginPage, for example, sets the user name, password, alias and
 * remember flag after a successful login. Pages return the static getter instances from
 * getNextPage to stay put or advance. performFinish validates the remote path, saves client
 * settings and proxy options, and applies the project state through the provider. It then creates
 * any missing remote folders, records the local-to-remote mapping and makes sure a temp directory
 * exists. Because all of this state is static, it is shared by every wizard instance.
 */
package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.DirectoryCache;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.ui.IConfigurationWizard;
import org.eclipse.ui.IWorkbench;

public class ConfigurationWizard extends Wizard implements IConfigurationWizard {
	/**
	 * Static so pages can reach one another through the static getters; each run of addPages
	 * replaces them with new instances.
	 */
	private static ServerConnectionPage serverPage = null;
	
	private static LoginPage loginPage = null;
	
	private static SourcePathPage mappingPage = null;
	
	/**
	 * Set by init and read by the pages through getProject; it keeps its value after the wizard
	 * closes.
	 */
	static IProject project = null;
	
	private static String server = "";

	private static int port = 0;

	private static String username = "";

	private static String password = "";

	private static String databaseAlias = "";

	/**
	 * Decides whether performFinish passes the password to SAWClientSettings.
	 */
	private static boolean rememberPassword = false;
	
	/**
	 * Held as a name such as "Socks5" and turned into a numeric code by toProxyTypeCode only when
	 * it is saved.
	 */
	private static String proxyType = "";
	
	private static String proxyServer = "";
	
	private static String proxyPort = "";
	
	private static String proxyUsername = "";
	
	private static String proxyPassword = "";
	
	private static String localMountPoint = "";
	
	private static String remoteMountPoint = "";

	/**
	 * Returns false, keeping the wizard open, when the remote path fails validation or its folders
	 * cannot be created. A failure while applying the project state is only reported, and
	 * finishing continues.
	 */
	public boolean performFinish() {
		String sLocalPath = mappingPage.localText.getText();
		String sPath = mappingPage.remoteText.getText();
		TransferSettings	validationMessage = new TransferSettings();
		SAWPluginCommonFunction commonfunc = new SAWPluginCommonFunction();
		
		// If the check fails, validationMessage holds the message to show, and the wizard stays open.
		if (!commonfunc.isValidProjectFullName(sPath, validationMessage)) {
			MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", 
					validationMessage.getStringValue());
			return false;
		}

		// The mount points must be stored before getSettingsMap is called below, so that the map
		// carries them.
		setLocalMountPoint(sLocalPath);
		setRemoteMountPoint(sPath);
		
		SAWClientSettings	settings = new SAWClientSettings();
		settings.recordSuccessConnect(server, port);
		settings.setUserName(username);
		settings.setDatabaseAlias(databaseAlias);
		settings.setRememberPassword(rememberPassword);

		// With remember off, the user name and alias are still saved but the password is not.
		if (rememberPassword) {
			settings.setPassword(password);
		}
		
		settings.finalize();
		
		COption option = new COption();
		// Starts from the stored options and overrides only the proxy fields before saving.
		option.load();
		// For example, "Socks5" is saved as 2, and an unknown name is saved as 0.
		option.setProxyType(toProxyTypeCode(proxyType));
		option.setProxyServer(proxyServer);
		option.setProxyPort(proxyPort);
		option.setProxyUserName(proxyUsername);
		option.setProxyPassword(proxyPassword);
		option.save();
			
		// Set SAW plug-in nature on for project
		Map customSettingsMap = getSettingsMap();
		// Throwable is caught so that any failure is reported and finishing goes on; the status is
		// filled only for TeamException and CoreException and is otherwise null.
		try {
			SAWPluginProvider.updateProjectState(project, customSettingsMap);
		} catch (Throwable e) {
			
			// An error happened applying the nature to the project.
			IStatus status = null;
			if (e instanceof TeamException) {
				status = ((TeamException) e).getStatus();
			} else if (e instanceof CoreException) {
				status = ((CoreException) e).getStatus();
			}
			SAWPluginCommonFunction.showErrorDialog(
					"An error occured when setting Talreren SAW for VSS plugin nature for project. The possible cause is that the .project file is read-only.",
					e.getMessage(), status);
		}
		TransferSettings	projectExists = new TransferSettings();
		TransferSettings	cancelled = new TransferSettings();
		TransferSettings	strErrorMsg = new TransferSettings();
		boolean				bCreated = false;
		
		SAWPluginProvider	provider = SAWPluginProvider.getProvider((IResource) project);
		
		// A zero return means the lookup succeeded. Any other return skips folder creation and
		// goes straight on to the mapping step.
		if ((provider.session.getProjectInfo(sPath, projectExists, cancelled, strErrorMsg)) == 0) {
			boolean	bExists = projectExists.getBoolValue();
			
			if (!bExists) {
				int nRet;
				// For "$/A/B" this yields "$/A" and then "$/A/B", so each parent is listed before
				// its child.
				StringList vectorPath = listFolderPaths("$/", sPath);
				nRet = provider.session.createFolders(vectorPath, "", cancelled, strErrorMsg);
				bCreated = (nRet == 0);
				if (bCreated == false) {
					MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Failed to create the input project in repository.");
					return false;
				}
			}
		}
		
		DirectoryCache	dirCache = provider.session.directoryCache;
		// Adds the mapping of the remote path to the local path only when the cache does not
		// already hold it.
		commonfunc.addEntryIfAbsent(dirCache, sPath, sLocalPath);

		String sTempPath;
		// The options are read again here, and a temp directory left empty in them means none is
		// configured yet.
		option.load();
		sTempPath = option.getTempDirectory();
		if (sTempPath.compareToIgnoreCase("") == 0) {
			// The default is a Temp folder under the application data directory, and it is saved
			// so later runs reuse it.
			sTempPath = AppConfig.getDataDirectory() + File.separator + "Temp";
			File	fileTemp = new File(sTempPath);
			
			if (!fileTemp.exists())
				fileTemp.mkdirs();
			else {
				// A plain file at that path is deleted so the directory can be created in its
				// place.
				if (fileTemp.isFile()) {
					fileTemp.delete();
					fileTemp.mkdirs();
				}
			}

			option.setTempDirectory(sTempPath);
			option.save();
		}

		// The session gets the temp directory and the time zone offset on every finish, whether or
		// not the path was just created.
		provider.session.setTempDirectory(sTempPath);
		provider.session.setTimeZoneOffset(option.getServerTimeZoneOffset());

		return true;
	}
    
    /**
     * Matching ignores case, so "http" gives 3. Any name other than the four listed, including an
     * empty string, gives 0.
     */
    public static int toProxyTypeCode(String strProxyType) {
    	int nRet = 0;
    	if (strProxyType.compareToIgnoreCase("None") == 0)
    		nRet = 0;
    	else if (strProxyType.compareToIgnoreCase("Socks4") == 0)
    		nRet = 1;
    	else if (strProxyType.compareToIgnoreCase("Socks5") == 0)
    		nRet = 2;
    	else if (strProxyType.compareToIgnoreCase("Http") == 0)
    		nRet = 3;
    	
    	return nRet;
    }
    
    // Lists every folder path from below rootFolder down to strPath itself.
    private StringList listFolderPaths(String rootFolder, String strPath) {
        Assert.isNotNull(rootFolder, "Configuration wizard 207:67");
        Assert.isNotNull(strPath, "Configuration wizard 207:67");
        // The path must begin with the root; for example, "$/A" with root "$/" passes, while
        // "Proj/A" fails the assertion.
        Assert.isTrue(strPath.startsWith(rootFolder), "Configuration wizard 207:67");
        String sRootPath = rootFolder;
        StringList vectorFolder = new StringList();
        // With root "$/" and path "$/A/B", the remainder is "A/B". The current path is then
        // trimmed to "$" so that each step can append "/name".
        String strSubPath = strPath.substring(sRootPath.length());
        if (strSubPath.startsWith("/"))
            strSubPath = strSubPath.substring(1);
        String sCurPath = rootFolder;
        if (sCurPath.endsWith("/"))
            sCurPath = sCurPath.substring(0, sCurPath.length() - 1);
        int nPos = strSubPath.indexOf("/");
        // Each pass moves one leading segment from the remainder onto the current path and records
        // the result, until no "/" is left.
        for (; nPos != -1; nPos = strSubPath.indexOf("/")) {
            String sName = strSubPath.substring(0, nPos);
            sCurPath = sCurPath + "/" + sName;
            vectorFolder.add(sCurPath);
            strSubPath = strSubPath.substring(nPos + 1);
        }

        // The last segment completes the full path. If the path equals the root "$/", the
        // remainder is empty and "$/" itself is the only entry.
        vectorFolder.add(sCurPath + "/" + strSubPath);
        return vectorFolder;
    }

    /**
     * Finish is enabled only while the mapping page is showing and the base wizard reports every
     * page complete.
     */
    public boolean canFinish() {
        if (getContainer() == null || getContainer().getCurrentPage() == null)
            return false;
        if (mappingPage != null) {
            if (getContainer().getCurrentPage() != mappingPage)
                return false;
        } else {
            return false;
        }
        return super.canFinish();
    }

    /**
     * A null project is ignored, so the previously stored project stays in place.
     */
    public void init(IWorkbench workbench, IProject project) {
        if (project == null)
            return;
        ConfigurationWizard.project = project;
    }

    /**
     * Cancel always returns true. Whether or not unmapping throws, the reload flag is set and the
     * decorations for the project are refreshed.
     */
    public boolean performCancel() {
        try {
            RepositoryProvider.unmap(project);
        } catch (TeamException e) {
            UiUtils.setNeedsReload(true);
            LabelDecorator.refresh(project);
            return true;
        }
        UiUtils.setNeedsReload(true);
        LabelDecorator.refresh(project);
        return true;
    }
    
    /**
     * Creates the page only if addPages has not already done so; otherwise it returns the instance
     * that addPages made.
     */
    public static ServerConnectionPage getServerPage() {
    	if (serverPage == null) {
    		serverPage = new ServerConnectionPage("OK","WizardConnectToServerPage",
                    "Please input server and port",
                    null);
    	}
    	
    	return serverPage;
    }
    
    public static LoginPage getLoginPage() {
    	if (loginPage == null) {
    		loginPage = new LoginPage("OK","WizardLoginPage",
                    "Please login correct repository",
                    null);
    	}
    	
    	return loginPage;
    }
    
    public static SourcePathPage getMappingPage() {
    	if (mappingPage == null) {
    		mappingPage = new SourcePathPage("OK", "WizardMappingPage", "Please select root directory",null);
    	}
    	
    	return mappingPage;
    }

	public static IProject getProject() {
		return project;
	}
    /**
     * Each call makes new page instances and overwrites the static references, so the getters
     * return these pages from then on.
     */
    public void addPages() {
    	serverPage = new ServerConnectionPage("OK","WizardConnectToServerPage",
                "Please input server and port",
                null);
    	addPage(serverPage);
    	
    	loginPage = new LoginPage("OK","WizardLoginPage",
                "Please login correct repository",
                null);
    	addPage(loginPage);
    	
        mappingPage = new SourcePathPage("OK", "WizardMappingPage", "Please select root directory",null);
        addPage(mappingPage);
        setWindowTitle("Share Talreren SAW for VSS Project");

    }

    /**
     * The login and mapping pages read the provider when their controls are made, and the project
     * is mapped only on the server page, so their controls are made when they are shown.
     */
    public void createPageControls(Composite pageContainer) {
        serverPage.createControl(pageContainer);
    }
    
    /**
     * Every value is stored as a string; for example, a port of 8080 becomes "8080".
     */
    public static Map getSettingsMap() {
    	Map map = new HashMap();
    	map.put("sawDataBaseAlias", databaseAlias);
    	map.put("server", server);
    	map.put("port", String.valueOf(port));
    	map.put("username", username);
    	map.put("password", password);
    	map.put("proxyType", proxyType);
    	map.put("proxyServer", proxyServer);
    	map.put("proxyPort", proxyPort);
    	map.put("proxyUsername", proxyUsername);
    	map.put("proxyPassword", proxyPassword);
    	map.put("localMountPoint", localMountPoint);
    	map.put("remoteMountPoint", remoteMountPoint);
    	
    	return map;
    }

	/**
	 * The setters do no checking; performFinish uses whatever the pages last stored here.
	 */
	public static void setServer(String server) {
		ConfigurationWizard.server = server;
	}

	public static void setPort(int port) {
		ConfigurationWizard.port = port;
	}
	public static int getPort(){
		return port;
	}

	public static void setPassword(String password) {
		ConfigurationWizard.password = password;
	}

	public static void setUsername(String username) {
		ConfigurationWizard.username = username;
	}
	
	public static String getUsername() {
		return username;
	}

	public static void setDatabaseAlias(String databaseAlias) {
		ConfigurationWizard.databaseAlias = databaseAlias;
	}
	
	public static String getDatabaseAlias() {
		return databaseAlias;
	}

	public static void setRememberPassword(boolean rememberPassword) {
		ConfigurationWizard.rememberPassword = rememberPassword;
	}
	
	public static boolean isRememberPassword() {
		return rememberPassword;
	}
	
	public static void setLocalMountPoint(String localPath) {
		localMountPoint = localPath;
	}
	
	public static String getLocalMountPoint() {
		return localMountPoint;
	}

	public static void setRemoteMountPoint(String remotePath) {
		remoteMountPoint = remotePath;
	}

	public static String getRemoteMountPoint() {
		return remoteMountPoint;
	}

	public static String getServer() {
		return server;
	}
	
	public static void setProxyType(String strProxyType) {
		proxyType = strProxyType;
	}
	public static String getProxyType() {
		return proxyType;
	}
	public static void setProxyServer(String strProxyServer) {
		proxyServer = strProxyServer;
	}
	public static String getProxyServer() {
		return proxyServer;
	}
	public static void setProxyPort(String strProxyPort) {
		proxyPort = strProxyPort;
	}
	public static String getProxyPort() {
		return proxyPort;
	}

	public static void setProxyUsername(String strProxyUsername) {
		proxyUsername = strProxyUsername;
	}
	public static String getProxyUsername() {
		return proxyUsername;
	}
	public static void setProxyPassword(String strProxyPassword) {
		proxyPassword = strProxyPassword;
	}
	public static String getProxyPassword() {
		return proxyPassword;
	}
}
