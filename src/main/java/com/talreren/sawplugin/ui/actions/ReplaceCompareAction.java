/*
 * Compares one versioned local file with the latest version on the server. After the same
 * selection checks as the properties action, it rejects local files over the size limit. It then
 * downloads the server version into a uniquely named file in a temp directory and imports that
 * file into the provider's project under the same name. The download is deleted, and a
 * CompareDialog opens on the local file and the project copy. Most failures return silently; only
 * selection and size problems show a message.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.CompareDialog;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

/**
 * 
 * the plugin's replace compare menu action class
 *
 */
public class ReplaceCompareAction extends BaseAction implements IEnableActionDelegate {
	
	/**
	 * Set by isEnabled; run uses it for the download and for the target project.
	 */
	private SAWPluginProvider provider = null; 
	
	/**
	 * Accepts only files that are not ignored, lie under the mount point and report isDirty, which
	 * matches isEnabled.
	 */
	private static final ResourceFilter versionedFileFilter = new ResourceFilter() {
		public boolean isValid(IResource resource) {
			
			if ( SAWPluginProvider.isIgnoredFile(resource) ) {
				return false;
			}
			
			SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
			ResourceStatus stat = provider.getResourceState(resource);
			if ( UiUtils.isUnderMountPoint(resource) && stat.isDirty() ) {
				return true;
			} 
			else {
				return false;
			}
		}
	};
	

	/**
	 * inherits from IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		boolean isunique = this.isSelectedUniqueProject();
		if (!isunique) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}

		IResource[] resources = this.getSelectedResources();
		// Requires a non-null selection of exactly one resource, and that resource must be a file.
		if ( (null == resources) 
				|| resources.length != 1 
				|| resources[0].getType() != IResource.FILE ) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}

		IResource[] newResources = UiUtils.filterValidResources(resources, versionedFileFilter);
		if ( null == newResources ) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}
		
		StringList locals = new StringList();
		StringList remotes = new StringList();
		
		// Server paths must be rooted at "$/"; otherwise the action stops.
		String remoteMountPoint = UiUtils.getRemoteMountPoint(provider);
		if ( !remoteMountPoint.startsWith("$/") ) {
			return;
		}
		
		String remotePath = "";
		String localPath = "";
		
		for (int i=0; i<newResources.length; i++) {
			localPath = newResources[i].getLocation().toOSString();
			remotePath = UiUtils.resolveRemotePath(remoteMountPoint, newResources[i]);
			
			locals.add(localPath);
			remotes.add(remotePath);	
		}
		
		int nSize = locals.size();
		
		// After this check only one entry exists, so localPath and remotePath, left over from the
		// loop, belong to the selected file.
		if (nSize != 1) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}
		
		File file = new File(localPath);
		if ( null == file ) {
			return;
		}
		
		//compare the local and work copy file
		if ( false == file.exists() ) {
			return;
		}
		
		// The limit is 5 × 1048576 = 5,242,880 bytes; a file of exactly that size is still
		// accepted.
		if ( file.length() > (5*1048576) ) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
			"Please compare file which size is less than 5M.");
			return;
		}
		
		String directory = "";
		COption option = new COption();
		// Options must be loaded before the temp directory, EOL and file-time settings are read
		// from them.
		option.load();
		directory = option.getTempDirectory();	    	
		
		// An empty temp-directory option falls back to the data directory plus "Temp", adding a
		// separator only if one is missing. For example, both "/d/" and "/d" become "/d/Temp".
		if ( 0 == directory.compareToIgnoreCase("") ) {
			String tmpDir = AppConfig.getDataDirectory();
			
			if ( tmpDir.endsWith(File.separator) ) {
				tmpDir += "Temp";
			}
			else {
				tmpDir += File.separator + "Temp";
			}
			
			directory = tmpDir;
		}
		
		StringList destLocals = new StringList();
		
		// name of the temporary file receiving the latest version
		String tempFileName = String.valueOf( System.currentTimeMillis() );
		
		// The name is the current milliseconds, the thread name, the marker and ".tmp"; for
		// example, 123 on thread "main" gives "123main~_~_~_.tmp".
		tempFileName += Thread.currentThread().getName();
		tempFileName += "~_~_~_";
		tempFileName += ".tmp";
		
		String tempFilePath = directory + File.separator + tempFileName;
		
		File dirFile = new File(directory);
		
		// Creates the directory if it is absent. If a non-directory occupies that path, it is
		// deleted first and the directory is created in its place.
		if ( !dirFile.exists() ) {
			dirFile.mkdirs();
		}		
		else {
			if ( !dirFile.isDirectory() ) {
				dirFile.delete();
				dirFile.mkdirs();
			}
		}
		
		destLocals.add(tempFilePath);
		
		boolean writable = true;
		int replaceWritable = 2;
		int eol = option.getEOL();
		int setLocalFileTime = option.getSetLocalFileTime();
		TransferSettings abortSettings = new TransferSettings();
		TransferSettings messageSettings = new TransferSettings();
		
		// Downloads the latest server version of the single selected file into tempFilePath.
		boolean returnValue = this.provider.connect().getLatestFiles(remotes, destLocals, writable, replaceWritable,
				eol, setLocalFileTime, abortSettings, messageSettings, this.getShell());
		
		// The action stops on a failed download and also when the abort flag is set.
		if ( !returnValue ) {
			return;
		}
		
		if ( abortSettings.getBoolValue() ) {
			return;
		}    

		IFile iFile = null;
		try {
			// The copy goes to the root of the provider's project under the temp name. It is
			// created from the downloaded content only if no such file already exists.
			iFile = this.provider.getProject().getFile(tempFileName);
			FileInputStream inputStream = new FileInputStream(tempFilePath);
			
			if (!iFile.exists()) {
				iFile.create(inputStream, false, null);
			}
			inputStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			return;
		}
		catch (CoreException e) {
			e.printStackTrace();
			return;
		}
		finally {
			// The compare reads the project copy, so the download is no longer needed.
			new File(tempFilePath).delete();
		}

		// Reached only when the import block completed without an exception.
		if ( null == iFile ) {
			return;
		}

		// The local and remote paths are passed to the dialog. setResources pairs the selected
		// file with its project copy.
		CompareDialog dlg = new CompareDialog(this.getShell(), null, localPath, remotePath);
		dlg.setResources(newResources[0], iFile);

		dlg.setCompareWithLocal(false);  

		// The project copy's filesystem location, used for a second size check.
		File tmpFile = new File(iFile.getLocation().toOSString());

		if ( null == tmpFile ) {
			return;
		}

		//compare the local and work copy file
		if ( tmpFile.exists() ) {
			// The downloaded version is also limited to 5,242,880 bytes. An oversized copy is
			// removed from the project before returning.
			if ( tmpFile.length() > (5*1048576) ) {
				MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
				"Please compare file which size is less than 5M.");
				try {
					if ( null != iFile ) {
						iFile.delete(false, null);
					}
				}
				catch (CoreException e) {
					e.printStackTrace();
				}
				return;
			}

			// The dialog opens only if the project copy exists on disk.
			dlg.open();	    
		}    		
		
	}
	
	/**
	 * implements IEnableActionDelegate#isEnabled(IResource, SAWPluginProvider)
	 */
	protected boolean isEnabled(IResource element, SAWPluginProvider provider) 
			throws TeamException {
		// Stores the provider for run before any test can return.
		this.provider = provider;
		
		if ( !element.exists() ) {
			return false;
		}
				
		// Folders are never enabled; only files that exist, lie under the mount point and report
		// isDirty are enabled.
		if ( element.getType() != IResource.FILE ) {
			return false;
		}

		ResourceStatus stat = provider.getResourceState(element);
		if ( UiUtils.isUnderMountPoint(element) && stat.isDirty() ) {
			return true;
		}
		else {
			return false;
		}
	}    

	/**
	 * inherits from IActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {        
	}		
	
}
