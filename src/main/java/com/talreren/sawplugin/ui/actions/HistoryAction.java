/*
 * Shows the revision history of one selected file. After checking the selection, it asks the user
 * for filter criteria, fetches the matching history from the repository and opens a
 * HistoryExplorer on it. The file must pass validResourceFilter and lie under a mount point that
 * begins with "$/". The provider comes from the most recent isEnabled call, which must run first.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.HistoryExplorer;
import com.talreren.sawplugin.ui.dialog.HistoryFilterDialog;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.FileHistoryList;

import java.util.Calendar;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorPart;

public class HistoryAction extends BaseAction implements IEnableActionDelegate{

	/**
	 * Assigned by isEnabled; run uses it for the mount point, the history request and the
	 * explorer.
	 */
	private SAWPluginProvider sawProvider = null;
	
    /**
     * Keeps only resources that are not ignored and whose state is dirty; isEnabled applies the
     * same state test.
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
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select only one file.");
			return;
		}
		
		//Get the valid resources
		IResource[] resources = getSelectedResources();
		// Exactly one selected resource of type FILE is required; a folder or a multiple selection
		// shows the message instead.
		if(resources == null || resources.length != 1 || resources[0].getType() != IResource.FILE) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select only one file.");
			return;
		}
		
		IResource[] validResources = UiUtils.filterValidResources(resources, validResourceFilter);
		if(validResources == null) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select only one file.");
			return;
		}
		
		//Get the local and remote path
		StringList localPaths = new StringList();
		StringList remotePaths = new StringList();

		String remoteMountPoint = UiUtils.getRemoteMountPoint(sawProvider);
		if(!remoteMountPoint.startsWith("$/")) {
			return;
		}
		
		for(int i = 0; i < validResources.length; i++) {

			String localPath = validResources[i].getLocation().toOSString();
			String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, validResources[i]);

			localPaths.add(localPath);
			remotePaths.add(remotePath);
		}
		
		//Only one file can be view the revision.
		if(localPaths.size() != 1) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select only one file.");
			return;
		}
		
		//Collect the user's input information for filter
		HistoryFilterDialog filterDialog = new HistoryFilterDialog(getShell());
		// Cancelling the filter dialog ends the action before any server call.
		if(filterDialog.open() != IDialogConstants.OK_ID) {
			return;
		}

		//Get and prepare the history of file
		FileHistoryList history = new FileHistoryList();
		// The user name and the date range from the dialog limit which history entries are
		// requested.
		String user = filterDialog.getUser();

		Calendar fromDate = filterDialog.getFromDate();
		Calendar toDate = filterDialog.getToDate();

		// abortSettings and messageSettings are passed to the call but not read afterward.
		TransferSettings isBinary = new TransferSettings();
		TransferSettings abortSettings = new TransferSettings();
		TransferSettings messageSettings = new TransferSettings();	
		// getFileHistory fills history for the single remote path; a false return ends the action
		// without opening the explorer.
		if(!sawProvider.connect().getFileHistory(String.valueOf(remotePaths.get(0)), isBinary, history, user, fromDate, toDate, abortSettings, messageSettings, getShell())) {
			return;
		}

		// The explorer receives the provider and both paths of the file. setHistory hands it the
		// fetched list before showHistory is called.
		HistoryExplorer historyExplorer = new HistoryExplorer(this.getShell(), sawProvider, String.valueOf(localPaths.get(0)), String.valueOf(remotePaths.get(0)));
		historyExplorer.setHistory(history);
		historyExplorer.showHistory();
	}

	/**
	 * Enabled only for an existing file under the mount point whose state is dirty. The provider
	 * is stored before the checks, so it is kept even when this returns false.
	 */
	protected boolean isEnabled(IResource resource, SAWPluginProvider sawProvider) {
		this.sawProvider = sawProvider;
		if(!resource.exists()){
			return false;
		}
		
		if(resource.getType() != IResource.FILE) {
			return false;
		}
		
		if(!UiUtils.isUnderMountPoint(resource)) {
			return false;
		}
		
    	ResourceStatus resourceStatus = sawProvider.getResourceState(resource);
    	if(resourceStatus.isDirty()) {
    		return true;
    	}
		return false;
	}
	/**
	 * Editor changes need no handling.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
	}

}
