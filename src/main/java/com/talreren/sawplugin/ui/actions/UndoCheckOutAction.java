/*
 * Undoes check-out of the selected files in one project. run filters the selection down to dirty,
 * non-ignored resources, pairs each with its remote path under the project's mount point, reads
 * the user's transfer options and hands both lists to the controller. Paths are updated and each
 * label decoration is refreshed only when the controller call returns true and the abort flag it
 * fills comes back false. run uses the provider field that isEnabled stores, so the framework's
 * enablement check must have run before the action.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

/**
 * This action undoes check-out for the selected local resources.
 */
public class UndoCheckOutAction extends BaseAction implements
		IEnableActionDelegate {
	private SAWPluginProvider provider;
	/**
	 * Shared, stateless filter: each resource looks up its own provider rather than using the
	 * instance field, which is why it can be static.
	 */
	private static final ResourceFilter validResourceFilter = new ResourceFilter() {
		public boolean isValid(IResource resource) {
			if (SAWPluginProvider.isIgnoredFile(resource)) {
				return false;
			}
			SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
			ResourceStatus status = provider.getResourceState(resource);
			// A resource qualifies only when it has local changes and its status matches its
			// provider's label, so clean files are left out of the undo.
			return status.isDirty() && status.matchesProviderLabel(provider);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// undo checkout works on a single project only
		if (!isSelectedUniqueProject()) {
			MessageDialog
					.openInformation(getShell(),
							"Talreren SourceAnywhere for VSS",
							"Please select only one project.");
			return;
		}

		final IResource[] resources;
		resources = UiUtils.filterValidResources(getSelectedResources(),
				validResourceFilter);
		// A null result is treated as no valid selection and ends the action with a message.
		if (resources == null) {
			MessageDialog
					.openInformation(getShell(),
							"Talreren SourceAnywhere for VSS",
							"Please select valid resource.");
			return;
		}
		String mountPoint;
		StringList remoteFiles = new StringList();
		StringList localPaths = new StringList();

		mountPoint = UiUtils.getRemoteMountPoint(provider);
		// Mount points not rooted at "$/" end the action silently, without any message.
		if (mountPoint.startsWith("$/") == false)
			return;

		// Builds two index-aligned lists: entry i of localPaths and remoteFiles describe
		// resources[i], and updateResourcePaths later reads remoteFiles against resources in the
		// same order.
		for (int i = 0; i < resources.length; i++) {
			String localPath = resources[i].getLocation().toOSString();
			String remotePath = UiUtils.resolveRemotePath(mountPoint,
					resources[i]);

			localPaths.add(localPath);
			remoteFiles.add(remotePath);
		}

		// An empty filtered array would leave both lists empty, so this stops before any
		// controller call.
		if (0 >= localPaths.size()) {
			MessageDialog
					.openInformation(getShell(),
							"Talreren SourceAnywhere for VSS",
							"Please select one or more valid file.");
			return;
		}

		int eol;
		int setLocalFileTime;
		boolean getLatestVersionAfterUndoCheckout;
		boolean keepLocalFileReadOnly;

		COption option = new COption();
		// load() runs on every invocation, so the values reflect the user's settings at the moment
		// of the action.
		option.load();
		eol = option.getEOL();
		setLocalFileTime = option.getSetLocalFileTime();
		getLatestVersionAfterUndoCheckout = option
				.isUndoCheckoutChangedFile();
		keepLocalFileReadOnly = option.isReadOnlyFlagForNotCheckout();

		TransferSettings abortSettings = new TransferSettings();
		TransferSettings messageSettings = new TransferSettings();
		SAWPluginController controller;
		controller = provider.connect();
		// The get-latest choice is passed as 1 when true and 2 when false. A false return from the
		// controller ends the action without updating paths or labels.
		if (controller.undoCheckOutFiles(remoteFiles, localPaths,
				eol, setLocalFileTime, 1,
				getLatestVersionAfterUndoCheckout ? 1 : 2,
				keepLocalFileReadOnly, abortSettings, messageSettings, getShell()) == false)
			return;

		// a false flag means the operation succeeded
		if (!abortSettings.getBoolValue()) {
			UiUtils.updateResourcePaths(provider, resources, remoteFiles);

			for (int i = 0; i < resources.length; i++) {
				LabelDecorator.refresh(resources[i]);
			}
		}
	}

	/**
	 * This method checks whether the action will be enabled or not.
	 * 
	 * @param localResource
	 * @param provider
	 * @return True if the action will be enabled
	 */
	protected boolean isEnabled(IResource localResource,
			SAWPluginProvider provider) throws TeamException {
		// Caches the provider for run(). Enablement only needs an existing resource under a mount
		// point; the stricter dirty check happens in run's filter.
		this.provider = provider;
		if (!localResource.exists()) {
			return false;
		}

		if (!UiUtils.isUnderMountPoint(localResource)) {
			return false;
		}
		return true;
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
	}
}
