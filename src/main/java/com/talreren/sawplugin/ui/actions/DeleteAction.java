/*
 * Removes the selected resources of one project from the repository after the user confirms, then
 * resets their local status and decorations. run filters the selection with validResourceFilter
 * and maps each kept resource to a remote path under the provider's mount point. It deletes those
 * files in one call, then deletes each collected folder that the server reports as a project. It
 * uses the provider stored by isEnabled, so isEnabled must run before run. Selecting a whole
 * project also unmaps it and resets its dialog settings.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.ConflictDialog;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

public class DeleteAction extends BaseAction implements IEnableActionDelegate{
	/**
	 * Provider stored by the latest isEnabled call. run reads it for the mount point, every server
	 * call and the status updates, so it stays null until isEnabled has run.
	 */
	private SAWPluginProvider sawProvider = null;

    /**
     * Keeps a resource only when it is not an ignored file and its provider's resource state
     * reports it as dirty; GetAction and HistoryAction use the same test.
     */
    private static final ResourceFilter validResourceFilter = new ResourceFilter() {
		public boolean isValid(IResource resource) {
			
			
			if(SAWPluginProvider.isIgnoredFile(resource)){
				return false;
			}
			
			ResourceStatus resourceStatus = SAWPluginProvider.getProvider(resource).getResourceState(resource);
	    	if(resourceStatus.isDirty()) {
	    		return true;
	    	}else{
	    		return false;
	    	}
		}
    };
	
	public void run(IAction action) {

		if (!isSelectedUniqueProject()) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select only one project.");
			return;
		}
		
		//Get the valid resources
		IResource[] resources = getSelectedResources();
		if(resources == null || resources.length <= 0) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select valid resource.");
			return;
		}
		
		//Collect the folders in the selection
		IResource[] removedFolders = UiUtils.collectFolders(resources);
		if(removedFolders == null) {
			Assert.isTrue(false, "94:38");
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select valid resource.");
			return;
		}
		
		// Files to delete come from the filtered resources, while removedFolders was computed from
		// the unfiltered selection.
		IResource[] validResources = UiUtils.filterValidResources(resources, validResourceFilter);
		if(validResources == null) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select valid resource.");
			return;
		}
		
		StringList localPaths = new StringList();
		StringList remotePaths = new StringList();

		// Every remote path is built from this mount point; one that does not start with "$/" ends
		// the action before anything is sent to the server.
		String remoteMountPoint = UiUtils.getRemoteMountPoint(sawProvider);
		if(!remoteMountPoint.startsWith("$/")) {
			Assert.isTrue(false, "113:39");
			return;
		}
		for(int i = 0; i < validResources.length; i++) {

			String localPath = validResources[i].getLocation().toOSString();
			String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, validResources[i]);

			localPaths.add(localPath);
			remotePaths.add(remotePath);
		}
		
		//if no real file then safe return
		if(localPaths.size() <= 0 && removedFolders.length <= 0) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select one or more valid file.");
			return;			
		}

		//Ask the user to confirm the deletion
		ConflictDialog commentDialog = new ConflictDialog(SAWPlugin.getSharedInstance().getActiveShell2(), "Are you sure you want to delete selected items from repostiry?", 3);
		// Any result other than OK cancels the action before the server is contacted.
		if(commentDialog.open() != IDialogConstants.OK_ID) {
			return;
		}

		// The same destroy flag is passed to the file deletion and to each project deletion below.
		boolean destroy = commentDialog.isDestroyPermanently();
		// transferSettings is reused by every server call below, and its boolean value is read as
		// the cancel flag after each deletion.
		TransferSettings transferSettings = new TransferSettings();
		TransferSettings messageSettings = new TransferSettings();
		//Delete the removed files from repository
		if(remotePaths.size() > 0) {
			// Files go to the server as one batch. A false return or a set cancel flag stops the
			// action before folders are handled, so statuses and labels stay unchanged.
			if(!sawProvider.connect().deleteFiles(remotePaths, destroy, transferSettings, messageSettings, getShell())) {
				return;
			}
			boolean isCancelled = transferSettings.getBoolValue();
			if(isCancelled) {
				return;
			}
		}
		
		boolean projectChanged = false;
		// A FOLDER is first checked with the server and is deleted only if the server reports it
		// as a project; a nonzero getProjectInfo result aborts all remaining work. A PROJECT
		// resource is not deleted here and only sets projectChanged.
		for(int i = 0; i < removedFolders.length; i++) {
			if(removedFolders[i].getType() == IResource.FOLDER) {
				String remoteFolderPath = UiUtils.resolveRemotePath(remoteMountPoint, removedFolders[i]);
				// isProject receives the server's answer through its boolean value.
				TransferSettings isProject = new TransferSettings();
				if(sawProvider.connect().getProjectInfo(remoteFolderPath, isProject, transferSettings, messageSettings) != 0) {
					return;
				}
				if(isProject.getBoolValue()) {
					if(!sawProvider.connect().deleteProject(remoteFolderPath, destroy, transferSettings, messageSettings, getShell())) {
						return;
					}
					boolean isCancelled = transferSettings.getBoolValue();
					if(isCancelled) {
						return;
					}					
				}
			}
			else if(removedFolders[i].getType() == IResource.PROJECT){
				projectChanged = true;
			}
		}
		
		// remotePaths lines up index by index with validResources, because both were filled in the
		// same loop.
		UiUtils.updateResourcePaths(sawProvider, validResources, remotePaths);
		
		// Folder statuses are reset directly here, since removedFolders is not passed to
		// updateResourcePaths.
		if( removedFolders != null ) {
    		for( int i = 0; i < removedFolders.length; ++i ) {
    			ResourceStatus resourceStatus = sawProvider.getResourceState(removedFolders[i]);
    			resourceStatus.setDirty(false);
    			resourceStatus.setLabel("");
    		}
    	}

		if(projectChanged){
			//Unmap the project which is deleted from repository.
			try{
				// A TeamException is ignored, so the reload flag and the settings reset below
				// still run.
				RepositoryProvider.unmap(sawProvider.getProject());
			}catch(TeamException ex){
				//Don't care about the exception here.
			}
			
			UiUtils.setNeedsReload(true);
			
    		//Replace the dialog settings of this project with an empty section
			IDialogSettings settings = SAWPlugin.getSharedInstance().getDialogSettings();
			if(settings != null) {
				IDialogSettings projSettings = new DialogSettings(sawProvider.getProject().getName());
				settings.addSection(projSettings);
				// saveSettings writes the replaced section out at once.
				SAWPlugin.getSharedInstance().saveSettings();			    				
			}
		}
		
		// Decorators are refreshed last so they show the statuses updated above.
		for (int i = 0; i < validResources.length; ++i)
			LabelDecorator.refresh(validResources[i]);
		
		if (removedFolders != null) {
			for (int i = 0; i < removedFolders.length; ++i)
				LabelDecorator.refresh(removedFolders[i]);
		}
	}
	
	/**
	 * Enabled for any existing resource under the mount point. The provider is stored before the
	 * checks, so it is kept even when this returns false.
	 */
	protected boolean isEnabled(IResource resource, SAWPluginProvider sawProvider) {
		this.sawProvider = sawProvider;
		if(!resource.exists()){
			return false;
		}
		
		if(UiUtils.isUnderMountPoint(resource)) {
			return true;
		}
		return false;
	}
	/**
	 * Editor changes need no handling.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {}
}
