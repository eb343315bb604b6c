/*
 * Labels items on the server with a name and comment the user enters. run accepts a selection from
 * one project that is either one or more files or exactly one folder, and rejects anything else
 * with a message. It opens a LabelDialog, turns each resource into a server path under the mount
 * point, and calls labelItem through the provider's connection. run uses the provider that
 * isEnabled stored, so it depends on isEnabled having run for the current selection.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.LabelDialog;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IEditorPart;

/**
 * 
 * the plugin's label menu action class
 *
 */
public class LabelAction extends BaseAction implements IEnableActionDelegate {
	
	/**
	 * Set only by isEnabled and used by run; it is null until isEnabled has been called.
	 */
	private SAWPluginProvider provider = null; 
	
	/**
	 * inherits from IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		boolean isunique = this.isSelectedUniqueProject();
		if (!isunique) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select items in unique project.");
			return;
		}

		IResource[] resources = this.getSelectedResources();
		// An empty selection is rejected here, before the folder scan.
		if (resources.length <= 0) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select some files in a folder or only one folder.");
			return;			
		}
		
		boolean containsFolder = false;
		int nLen = resources.length;
		// The first resource that is not a plain file, such as a folder or project, marks the
		// selection as containing a folder, and the scan stops there.
		for (int i=0; i<nLen; i++) {
			IResource resource = resources[i];
			int nType = resource.getType();
			if ( nType != IResource.FILE ) {
				containsFolder = true;
				break;
			}
		}
		
		//should select only one folder
		if ( containsFolder ) {
			// A folder mixed with files, or several folders, is rejected, so this branch labels
			// exactly one item.
			if (1 != resources.length ){
				MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
						"Please select some files in a folder or only one folder.");
				return;
			}

			if (1 != resources.length) {
				Assert.isTrue(false, "104:43");
				return;
			}
			
			LabelDialog dlg = new LabelDialog(this.getShell());
			int nRet = dlg.open();
			// In JFace, OK returns 0, so any other code (cancel or close) ends the action without
			// labelling.
			if ( 0 != nRet ) {
				return;
			}
			
			String remoteMountPoint = UiUtils.getRemoteMountPoint(this.provider);
			// The mount point must be a server path rooted at "$/"; otherwise the action stops
			// without a message.
			if ( !remoteMountPoint.startsWith("$/") ) {
				return;
			}
			
			String remoteDir = UiUtils.resolveRemotePath(remoteMountPoint, resources[0]);
			
			String label = dlg.getLabelName();
			String comment = dlg.getComment();
			TransferSettings abortSettings = new TransferSettings();
			TransferSettings messageSettings = new TransferSettings();
			// A single labelItem call on the folder's server path.
			this.provider.connect().labelItem(remoteDir, label, comment, abortSettings, messageSettings, this.getShell());
			
		}
		else {
			LabelDialog dlg = new LabelDialog(this.getShell());
			int nRet = dlg.open();
			if ( 0 != nRet ) {
				return;
			}
			
			// The label and comment are read once and applied to every selected file.
			String label = dlg.getLabelName();
			String comment = dlg.getComment();
			
			TransferSettings abortSettings = new TransferSettings();
			TransferSettings messageSettings = new TransferSettings();
			
			String remoteMountPoint = UiUtils.getRemoteMountPoint(this.provider);
			if ( !remoteMountPoint.startsWith("$/") ) {
				return;
			}
			
			// Makes one labelItem call per file. The loop stops as soon as abortSettings reports
			// true, so with three files and an abort during the second, the third is never
			// labelled.
			for (int i=0; i<resources.length; i++) {
				String remoteDir = UiUtils.resolveRemotePath(remoteMountPoint, resources[i]);
				this.provider.connect()
						.labelItem(remoteDir, label, comment, abortSettings, messageSettings, this.getShell());
				
				if ( abortSettings.getBoolValue() ) {
					return;
				}
			}
		}
	}

	/**
	 * implements IEnableActionDelegate#isEnabled(IResource, SAWPluginProvider)
	 */
	protected boolean isEnabled(IResource element, SAWPluginProvider provider) {
		// Caches the provider for run, even when this returns false.
		this.provider = provider;
		
		if ( !element.exists() ) {
			return false;
		}
		
		// Enabled for any existing resource, file or folder, that lies under the mount point.
		return UiUtils.isUnderMountPoint(element);
	}

	/**
	 * inherits from IActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {        
    }

}
