/*
 * Checks out selected resources whose status is dirty but does not match the provider's label,
 * after asking for a comment. isEnabled, which BaseAction's enablement check calls for each
 * resource, stores the provider that run then uses. run filters the selection, pairs local and
 * remote paths under the "$/" mount point and reads the writable-file, end-of-line and local-time
 * options. It then calls checkOutFiles and, unless that fails or is cancelled, records the remote
 * paths and refreshes the decorations.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.CheckOutDialog;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;

public class CheckOutAction extends BaseAction implements IEnableActionDelegate {

    /**
     * Null until isEnabled has run; it then holds the provider of the last resource checked.
     */
    private SAWPluginProvider pluginProvider;
    /**
     * Mirrors the check-in filter on the label test: it accepts dirty resources whose status does
     * not match the provider label.
     */
    private static final ResourceFilter checkOutFilter = new ResourceFilter() {
        public boolean isValid(IResource resource) {
            if (!SAWPluginProvider.isIgnoredFile(resource)) {
                SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
                ResourceStatus status = provider.getResourceState(resource);
                if (status.isDirty() && !status.matchesProviderLabel(provider)) {
                    return true;
                }
            }
            return false;
        }
    };

    public CheckOutAction() {}

    public void run(IAction action) {
        if (!isSelectedUniqueProject()) {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS",
                    "Please select only one project.");
            return;
        }

        IResource resources[] = getSelectedResources();
        resources = UiUtils.filterValidResources(resources, checkOutFilter);
        if (resources == null) {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS",
                    "Please select valid resource.");
            return;
        }

        StringList localPaths = new StringList();
        StringList remotePaths = new StringList();
        String remoteMountPoint = UiUtils.getRemoteMountPoint(pluginProvider);
        boolean isVss = remoteMountPoint.startsWith("$/");
        // Any mount point outside the "$/" form returns without a message.
        if (!isVss)
            return;
        for (int i = 0; i < resources.length; i++) {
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

        CheckOutDialog checkOutDialog = new CheckOutDialog(getShell());
        // Return code 0 means OK; anything else ends the action before checkOutFiles is called.
        if (checkOutDialog.open() != 0)
            return;

        COption options = new COption();
        options.load();
        String comment = checkOutDialog.getComment();
        // Unlike check-in, only the comment comes from the dialog; the rest comes from the saved
        // options.
        int readWriteOption = options.getReplaceWritable();
        int eol = options.getEOL();
        int localTimeOption = options.getSetLocalFileTime();

        TransferSettings abortSettings = new TransferSettings();
        TransferSettings messageSettings = new TransferSettings();

        SAWPluginController controller = pluginProvider.connect();
        boolean success = controller.checkOutFiles(remotePaths, localPaths, comment, readWriteOption, eol,
                localTimeOption, abortSettings, messageSettings, getShell());
        if (!success)
            return;

        // abortSettings carries a cancel made during the transfer, and if it is set, statuses and
        // decorations are left as they were.
        boolean cancel = abortSettings.getBoolValue();
        if (cancel)
            return;

        UiUtils.updateResourcePaths(pluginProvider, resources, remotePaths);
        for (int i = 0; i < resources.length; i++)
            LabelDecorator.refresh(resources[i]);

    }

    /**
     * Records the provider for run and enables only existing resources under the mount point.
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
