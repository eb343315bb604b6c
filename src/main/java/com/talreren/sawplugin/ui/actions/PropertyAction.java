/*
 * Shows the server-side properties of one versioned file. run requires a single file from one
 * project that passes versionedFileFilter, maps it to its server path, then makes three server
 * calls in order: general info, checkout status and sharing projects. Only if all three succeed
 * does it fill and open a VersionPropertiesDialog. A failed call ends run without a message.
 * isEnabled applies the same tests as the filter and stores the provider that run uses.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.VersionPropertiesDialog;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.CheckOutRecordList;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.Calendar;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;

/**
 * 
 * the plugin's properties menu action class
 *
 */
public class PropertyAction extends BaseAction implements IEnableActionDelegate {

	/**
	 * Set by isEnabled and used by run for every server call.
	 */
	private SAWPluginProvider provider = null; 

	/**
	 * Accepts a resource only if it is not ignored, lies under the mount point and its status
	 * reports isDirty. It looks up the provider for each resource instead of using the field.
	 */
	private static final ResourceFilter versionedFileFilter = new ResourceFilter() {
		public boolean isValid(IResource resource) {
			if (SAWPluginProvider.isIgnoredFile(resource)) {
				return false;
			}
			
			SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
			ResourceStatus stat = provider.getResourceState(resource);
			if (UiUtils.isUnderMountPoint(resource) && stat.isDirty()) {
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
		// Rejects a null selection, a count other than one, or a resource that is not a file.
		if ( (null == resources) 
				|| resources.length != 1 
				|| resources[0].getType() != IResource.FILE ) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}

		IResource[] newResources = UiUtils.filterValidResources(resources, versionedFileFilter);
		// A null result is treated as nothing having passed the filter.
		if ( null == newResources ) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}
		
		StringList locals = new StringList();
		StringList remotes = new StringList();
		
		String remoteMountPoint = UiUtils.getRemoteMountPoint(provider);
		// The mount point must start with "$/"; otherwise the action stops without a message.
		if ( !remoteMountPoint.startsWith("$/") ) {
			return;
		}
		
		String remotePath = "";
		String localPath = "";
		
		for (int i=0; i<newResources.length; i++) {
			// The local path is the file's location in the filesystem, not its workspace path.
			localPath = newResources[i].getLocation().toOSString();
			remotePath = UiUtils.resolveRemotePath(remoteMountPoint, newResources[i]);
			
			locals.add(localPath);
			remotes.add(remotePath);	
		}
		
		int nSize = locals.size();
		// Checked again after filtering, so every call below can safely read index 0 of remotes.
		if (nSize != 1) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one file.");
			return;
		}
		
		TransferSettings typeSettings = new TransferSettings();
		TransferSettings versionSettings = new TransferSettings();
		TransferSettings countSettings = new TransferSettings();
		TransferSettings commentSettings = new TransferSettings();
		TransferSettings sizeSettings = new TransferSettings();
		// abortSettings and messageSettings are shared by all three server calls.
		TransferSettings abortSettings = new TransferSettings();
		TransferSettings messageSettings = new TransferSettings();
		
		// Sets fixed year, month, date and time fields before getFileGeneralInfo receives the
		// Calendar. The same object is then passed to the dialog.
		Calendar cal = Calendar.getInstance();
		cal.set(0, 0, 0, 0, 0, 0);
		if (false == this.provider.connect().getFileGeneralInfo(String.valueOf(remotes.get(0)), typeSettings, 
				versionSettings, cal, sizeSettings,
				commentSettings, abortSettings,
				messageSettings, this.getShell())) {
			return;
		}

		// Holds the checkout records returned for the file; countSettings is filled by the same
		// call.
		CheckOutRecordList taskEntryList = new CheckOutRecordList();
		TransferSettings settings = new TransferSettings();
		boolean returnValue = this.provider.connect().getServerCheckOutStatus(String.valueOf(remotes.get(0)), taskEntryList, 
				countSettings, settings, abortSettings, messageSettings, this.getShell());
		if ( !returnValue ) {
			return;
		}

		StringList srcProjects = new StringList();
		// The server paths of projects that share this file are collected into srcProjects.
		returnValue = this.provider.connect().getSharingProjects(String.valueOf(remotes.get(0)), 
				srcProjects, abortSettings, messageSettings, this.getShell());
		if ( !returnValue ) {
			return;
		}

		VersionPropertiesDialog dlg = new VersionPropertiesDialog(this.getShell());
		// Reads the file type and comment as strings and the version and size as ints from the
		// TransferSettings that getFileGeneralInfo filled.
		dlg.setFileInfo(String.valueOf(remotes.get(0)), typeSettings.getStringValue(), versionSettings.getIntValue(), 
				cal, sizeSettings.getIntValue(), commentSettings.getStringValue());
		dlg.setVersions(taskEntryList);
		dlg.setSharingProjects(srcProjects);
		dlg.open();	    		
	}

	/**
	 * implements IEnableActionDelegate#isEnabled(IResource, SAWPluginProvider)
	 */
	protected boolean isEnabled(IResource element, SAWPluginProvider provider) {
		// Stores the provider for run before any test can return.
		this.provider = provider;

		if ( !element.exists() ) {
			return false;
		}
		
		if ( element.getType() != IResource.FILE ) {
			return false;
		}

		// Enabled only for existing files that lie under the mount point and whose status reports
		// isDirty.
		if ( UiUtils.isUnderMountPoint(element) ) {
			ResourceStatus stat = provider.getResourceState(element);
			if ( stat.isDirty() ) {
				return true;
			}
		}
		
		return false;
	}    

	/**
	 * inherits from IActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {        
	}	
}
