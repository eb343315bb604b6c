/*
 * Refreshes the plugin's cached state for the selected resources. run requires a selection from
 * one project and drops ignored files. It maps every remaining resource to a server path and
 * passes the resources and paths to UiUtils.updateResourcePaths. It then refreshes each resource's
 * label decoration. isEnabled stores the provider that run reads.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sourceanywhere.StringList;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

/**
 * 
 * the plugin's refresh menu action class
 *
 */
public class RefreshAction extends BaseAction implements IEnableActionDelegate {
	
	/**
	 * Assigned by isEnabled and read by run.
	 */
	private SAWPluginProvider provider;

	/**
	 * Accepts every resource that is not ignored, including folders.
	 */
	private static final ResourceFilter unmanagedResourceFilter = new ResourceFilter() {
		public boolean isValid(IResource resource) {
			if ( SAWPluginProvider.isIgnoredFile(resource) ) {
				return false;
			}
			
			return true;
		}
	};

	/**
	 * inherits from IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		boolean isunique = this.isSelectedUniqueProject();
		if (!isunique) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select only one project.");
			return;
		}
		
		IResource[] resources = this.getSelectedResources();
		resources = UiUtils.filterValidResources(resources, unmanagedResourceFilter);
		// A null result means no selected resource passed the filter.
		if (null == resources) {
			MessageDialog.openInformation(this.getShell(), "Talreren SourceAnywhere for VSS", 
					"Please select valid resource.");
			return;
		}

		StringList lists = new StringList();
		int nLen = resources.length;
		String remoteDir = "";

		String remoteMountPoint = UiUtils.getRemoteMountPoint(provider);
		if (!remoteMountPoint.startsWith("$/")) {
			return;
		}

		// Builds lists in parallel with resources: entry i is the server path of resources[i],
		// which updateResourcePaths relies on.
		for (int i = 0; i < nLen; i++) {
			remoteDir = UiUtils.resolveRemotePath(remoteMountPoint, resources[i]);
			lists.add(remoteDir);
		}

		int nSizeOfLists = lists.size();

		// Skips the update when no paths were produced.
		if (nSizeOfLists <= 0) {
			return;
		}

		UiUtils.updateResourcePaths(provider, resources, lists);

		// Runs after the update, so the decorations show the refreshed state.
		for (int i = 0; i < nLen; i++) {
			LabelDecorator.refresh(resources[i]);
		}			
	}

	/**
	 * implements IEnableActionDelegate#isEnabled(IResource, SAWPluginProvider)
	 */
	protected boolean isEnabled(IResource element, SAWPluginProvider provider) 
			throws TeamException {
		// Caches the provider for run even when the element is rejected.
		this.provider = provider;
		
		if ( !element.exists() ) {
			return false;
		}
		
		// Enabled for any existing resource under the mount point.
		return UiUtils.isUnderMountPoint(element);
	}	

	/**
	 * inherits from IActionDelegate#setActiveEditor(IAction, IEditorPart)
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {        
	}		
}
