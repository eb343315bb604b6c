/*
 * Checks in selected resources whose status is dirty and matches the provider's label, after
 * asking for a comment and whether to keep them checked out. The stored provider comes from
 * isEnabled, which BaseAction's enablement check calls for each resource, and run uses it for the
 * mount point and the connection. run filters the selection, builds paired local and remote path
 * lists, reads the check-in options and calls the controller's checkInFiles. Unless that fails or
 * is cancelled, it records the remote paths and refreshes the decorations.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.CheckInDialog;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

public class CheckInAction extends BaseAction implements IEnableActionDelegate {

	/**
	 * Holds the last provider seen by isEnabled; it is null until the enablement check has run.
	 */
	private SAWPluginProvider pluginProvider;
    /**
     * Accepts dirty resources whose status matches the provider label. The check-out filter takes
     * the dirty ones that do not, so each dirty resource is offered to only one of the two
     * actions.
     */
    private static final ResourceFilter checkInFilter = new ResourceFilter() {
        public boolean isValid(IResource resource) {
            if (!SAWPluginProvider.isIgnoredFile(resource)) {
                SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
                ResourceStatus status = provider.getResourceState(resource);
                if (status.isDirty() && status.matchesProviderLabel(provider)) {
                    return true;
                }
            }
            return false;
        }
    };

    public CheckInAction() {

    }

    public void run(IAction action) {

        if (!isSelectedUniqueProject()) {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS",
                    "Please select only one project.");
            return;
        }

        IResource[] resources = getSelectedResources();
        // Unlike AddAction, no folders are collected; only the filtered resources are sent and
        // refreshed.
        resources = UiUtils.filterValidResources(resources, checkInFilter);
        if (resources == null) {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS",
                    "Please select valid resource.");
            return;
        }

        StringList localPaths = new StringList();
        StringList remotePaths = new StringList();
        String remoteMountPoint = UiUtils.getRemoteMountPoint(pluginProvider);
        // A mount point not in the "$/" form ends the action silently, with no message.
        boolean isVss = remoteMountPoint.startsWith("$/");
        if (!isVss) {
            return;
        }

        for (int i = 0; i < resources.length; i++) {
            // Index i in both lists refers to resources[i].
            String localPath = resources[i].getLocation().toOSString();
            String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, resources[i]);
            localPaths.add(localPath);
            remotePaths.add(remotePath);
        }

        if (localPaths.size() <= 0) {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS",
                    "Please select one or more valid file.");
            return;
        }

        CheckInDialog checkInDialog = new CheckInDialog(getShell());
        // Only OK, which is 0, goes on; any other result ends the action before checkInFiles is
        // called.
        if (checkInDialog.open() != 0)
            return;

        COption options = new COption();
        options.load();
        String comment = checkInDialog.getComment();
        // Keep-checked-out and the comment come from the dialog; every other setting comes from
        // the saved options.
        boolean keep = checkInDialog.isKeepCheckedOut();
        int eol = options.getEOL();
        int localTimeOption = options.getSetLocalFileTime();
        int unChangedOption = options.getCheckInUnchangedFiles();
        boolean readOnly = options.isReadOnlyFlagForNotCheckout();
        boolean removeLocal = options.isRemoveLocalAfterCheckin();

        TransferSettings abortSettings = new TransferSettings();
        TransferSettings messageSettings = new TransferSettings();

        SAWPluginController controller = pluginProvider.connect();
        boolean success = controller.checkInFiles(remotePaths, localPaths, keep, comment, eol,
                localTimeOption, unChangedOption, readOnly, removeLocal, abortSettings, messageSettings, getShell());
        if (!success)
            return;

        // A cancel recorded in abortSettings skips the status and decoration updates.
        boolean cancel = abortSettings.getBoolValue();
        if (cancel)
            return;

        UiUtils.updateResourcePaths(pluginProvider, resources, remotePaths);
        for (int i = 0; i < resources.length; i++)
            LabelDecorator.refresh(resources[i]);
    }

    /**
     * Stores the provider for run; the resource must exist and lie under the mount point.
     */
    protected boolean isEnabled(IResource resource, SAWPluginProvider provider) throws TeamException {
        pluginProvider = provider;
        if (!resource.exists())
            return false;
        return UiUtils.isUnderMountPoint(resource);
    }

    public void setActiveEditor(IAction action, IEditorPart targetEditor) {

    }
}
