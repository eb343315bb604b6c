/*
 * Fetches the latest repository versions of the selected resources of one project into their local
 * locations, then refreshes their cached statuses and decorations. run splits the filtered
 * selection into two groups: non-file resources, fetched recursively through getLatestProjects,
 * and files, fetched through getLatestFiles. Each group pairs local paths with remote paths under
 * the provider's mount point. Transfer options come from a freshly loaded COption. The provider is
 * the one stored by the latest isEnabled call, so that call must come first.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

public class GetAction extends BaseAction implements IEnableActionDelegate {
	/**
	 * Set only by isEnabled; it stays null until then.
	 */
	private SAWPluginProvider sawProvider;

	/**
	 * Accepts only resources that are not ignored and whose resource state is dirty. The same
	 * filter decides both what is fetched and what is relabeled afterwards.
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
		
		// getSelectedResources is read separately for each filter. A non-file resource, such as a
		// folder or a project, goes to folders, and a file goes to files.
		IResource[] folders = filterFolders(getSelectedResources(), validResourceFilter);
		IResource[] files = filterFiles(getSelectedResources(), validResourceFilter);
		
		if(folders == null || files == null) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select valid resource.");
			return;
		}
		
		// Example: a single selected file that is ignored gives two empty arrays, so this message
		// is shown and nothing is fetched.
		if(folders.length <=0 && files.length <=0) {
			MessageDialog.openInformation(getShell(), "Contoso Source Control", "Please select onn or more valid resource.");
			return;
		}
		
		// A mount point that does not start with "$/" ends the action silently, with no message.
		String remoteMountPoint = UiUtils.getRemoteMountPoint(sawProvider);
		if(!remoteMountPoint.startsWith("$/")) {
			return;
		}
		
		//Get all the folders, and recursively get the project by invoking getLatestProjects
		StringList localPaths = new StringList();
		StringList remotePaths = new StringList();
		
		// localPaths and remotePaths stay index-aligned, one entry per folder; the file loop below
		// does the same for the second pair of lists.
		for(int i = 0; i < folders.length; i++) {
			String localPath = folders[i].getLocation().toOSString();
			String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, folders[i]);
			localPaths.add(localPath);
			remotePaths.add(remotePath);
		}
		
		StringList fileLocalPaths = new StringList();
		StringList fileRemotePaths = new StringList();

		//Collect all the files
		for(int i = 0; i < files.length; i++) {
			String localPath = files[i].getLocation().toOSString();
			String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, files[i]);
			
			fileLocalPaths.add(localPath);
			fileRemotePaths.add(remotePath);
		}

		COption options = new COption();
    	// load fills the options before any getter is read.
    	options.load();	
    	// Projects are always fetched recursively; writable is the inverse of the
    	// read-only-for-not-checked-out option.
    	boolean recursive = true;
    	boolean writable = !options.isReadOnlyFlagForNotCheckout();
    	
    	int replaceWritable = options.getReplaceWritable();

    	// Replace mode 4 is handled as mode 2
    	if (replaceWritable == 4)
    		replaceWritable = 2;	

    	// The end-of-line and local file time settings are passed unchanged to both transfers.
    	int eol = options.getEOL();
    	int setLocalFileTime = options.getSetLocalFileTime();
        // abortSettings and messageSettings are shared by both transfers; the boolean value of
        // abortSettings is read after each one as the cancel flag.
        TransferSettings abortSettings = new TransferSettings();	
    	TransferSettings messageSettings = new TransferSettings();
    	
    	boolean isCanceled = false;
    	// Folders are fetched before files. A false return or the cancel flag skips the file
    	// transfer and all status updates. With only files selected, localPaths is empty and this
    	// step is skipped.
    	if(localPaths.size() > 0) {
    		if(!sawProvider.connect().getLatestProjects(remotePaths, localPaths, recursive, writable, replaceWritable, eol, setLocalFileTime, abortSettings, messageSettings, getShell())) {
    			return;
    		}
    		
    		isCanceled = abortSettings.getBoolValue();
    		if( isCanceled )
    			return;
    	}
    	
    	if(fileLocalPaths.size() > 0) {
    		if(!sawProvider.connect().getLatestFiles(fileRemotePaths, fileLocalPaths, writable, replaceWritable, eol, setLocalFileTime, abortSettings, messageSettings, getShell())) {
    			return;
    		}
    		isCanceled = abortSettings.getBoolValue();
    		if( isCanceled )
    			return;	
    	}

    	//Update the resource label
    	IResource[] selectedResource = getSelectedResources();
		// The selection is read and filtered again after the transfers, so relabeling covers both
		// folders and files that pass the filter.
		IResource[] validResources = UiUtils.filterValidResources(selectedResource, validResourceFilter);
		
		StringList paths = new StringList();
		for(int i = 0 ; i < validResources.length; i ++) {
			String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, validResources[i]);
			paths.add(remotePath);
		}
		
		// With no valid resources, nothing is updated or refreshed.
		if(paths.size() <= 0) {
			return;
		}
		
		// validResources and paths match index by index, since paths was built from validResources
		// in order.
		UiUtils.updateResourcePaths(sawProvider, validResources, paths);

		//Update the resource label for selected file
    	for (int i = 0; i < validResources.length; i++)
    		LabelDecorator.refresh(validResources[i]);

	}

    /**
     * Filters the non-file resources of an array according to the given resource filter.
     */
	private IResource[] filterFolders(IResource[] resources, ResourceFilter filter) {
		Assert.isNotNull(resources, "uiutils 84:49");
		Assert.isNotNull(filter, "uiutils 85:47");
    	
		if(resources == null) {
    		return null;
    	}
    	
    	if(filter == null) {
    		return null;
    	}
    	
    	// Non-file covers both folders and projects. Input order is kept, and when nothing passes
    	// the result is an empty array rather than null.
    	List filteredResources = new ArrayList();
    	for(int i = 0; i < resources.length; i++) {
    		IResource resource = resources[i];
			if(resource.getType() != IResource.FILE && filter.isValid(resource)) {
				filteredResources.add(resource);
			}
    	}
    	
    	return (IResource[])filteredResources.toArray(new IResource[filteredResources.size()]);
	}
    
    /**
     * Filters the files of an array of resources according to the given resource filter.
     */
    private IResource[] filterFiles(IResource[] resources, ResourceFilter filter) {
    	Assert.isNotNull(resources, "uiutils 96:54");
    	Assert.isNotNull(filter, "uiutils 97:54");
    	
    	if(resources == null) {
    		return null;
    	}
    	
    	if(filter == null) {
    		return null;
    	}
    	
    	List filteredResources = new ArrayList();
    	for(int i = 0; i < resources.length; i++) {
    		IResource resource = resources[i];
			// Only IResource.FILE entries that pass the filter are kept, in input order; when none
			// do, the result is an empty array.
			if(resource.getType() == IResource.FILE && filter.isValid(resource)) {
				filteredResources.add(resource);
			}
    	}
    	
    	return (IResource[])filteredResources.toArray(new IResource[filteredResources.size()]);
    }    
    
	/**
	 * Enabled for any existing resource under the mount point. The provider is stored before the
	 * checks, so it is kept even when this returns false.
	 */
	protected boolean isEnabled(IResource resource, SAWPluginProvider sawProvider) throws TeamException {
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
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
	}

}
