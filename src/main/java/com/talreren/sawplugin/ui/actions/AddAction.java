/*
 * Adds selected project resources that are not yet marked dirty to the remote repository under the
 * project's "$/" mount point. BaseAction's enablement check calls isEnabled for each selected
 * resource, which stores the provider that run later uses, so run depends on that check having
 * happened first. run narrows the selection, builds paired local and remote path lists and asks
 * for a comment. It creates missing remote parent folders through ancestorPaths and then calls the
 * controller's addFiles. On success it records the remote paths, marks the collected folders dirty
 * with an empty label and refreshes every decoration.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.ResourceStatus;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.AddFilesDialog;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.SelectionIndexList;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.ui.IEditorPart;

public final class AddAction extends BaseAction implements IEnableActionDelegate
{
    /**
     * Set by isEnabled to the provider of the last resource checked; run reads it for the mount
     * point and the connection.
     */
    private SAWPluginProvider pluginProvider = null;
    /**
     * Rejects ignored files and resources whose status is already dirty. After an add, the
     * collected folders are set dirty, which keeps them out of this filter and lets the check-in
     * and check-out filters consider them.
     */
    private static final ResourceFilter addFilter = new ResourceFilter() {
        public boolean isValid(IResource resource) {
            if(!SAWPluginProvider.isIgnoredFile(resource))
            {
                SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
                ResourceStatus status = provider.getResourceState(resource);
                if(status.isDirty())
                    return false;
                return true;
            }
            return false;
        }
    };

    public void run(IAction action)
    {
        // All selected resources must map to exactly one provider; see
        // BaseAction.isSelectedUniqueProject.
        if(!isSelectedUniqueProject())
        {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Please select only one project.");
            return;
        }

        IResource resources[] = getSelectedResources();
        if((resources == null) || (resources.length <= 0))
        {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Please select valid resource.");
            return;
        }

        // Folders are collected from the whole selection before filtering, so they are marked and
        // refreshed after the add even if the filter would reject them.
        IResource deepResources[] = UiUtils.collectFolders(resources);
        if(deepResources == null)
        {
            Assert.isTrue(false, "AddAction 95:48");
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Please select valid resource.");
            return;
        }

        // Only resources accepted by addFilter are turned into paths and sent to the server.
        resources = UiUtils.filterValidResources(resources, addFilter);
        if(resources == null)
        {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Please select valid resource.");
            return;
        }

        StringList localPaths = new StringList();
        StringList remotePaths = new StringList();
        String remoteMountPoint = UiUtils.getRemoteMountPoint(pluginProvider);
        // Only mount points in the "$/" form are handled; any other form ends the action before
        // the dialog opens.
        boolean isVss = remoteMountPoint.startsWith("$/");
        Assert.isTrue(isVss, "114:39");
        if(!isVss)
            return;

        for(int i = 0; i < resources.length; i++)
        {
            // Index i of localPaths and of remotePaths both describe resources[i], and
            // updateResourcePaths later receives resources and remotePaths together.
            String localPath = resources[i].getLocation().toOSString();
            String remotePath = UiUtils.resolveRemotePath(remoteMountPoint, resources[i]);
            localPaths.add(localPath);
            remotePaths.add(remotePath);
        }

        // Both lists hold one entry per filtered resource, so this only triggers when the filtered
        // array is empty.
        if(localPaths.size() <= 0)
        {
            MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Please select one or more valid file.");
            return;
        }

        AddFilesDialog addFilesDialog = new AddFilesDialog(getShell());
        // JFace dialogs return 0 for OK; cancelling or closing the dialog ends the action before
        // any folder is created or file added.
        if (addFilesDialog.open() != 0)
            return;

        // Options are loaded fresh on each run. Only the read-only flag and the end-of-line
        // setting come from them; the other arguments are fixed here.
        COption options = new COption();
        options.load();
        String comment = addFilesDialog.getComment();
        boolean keepCheckedOut = false;
        boolean readOnly = options.isReadOnlyFlagForNotCheckout();
        int selectionIndex = 0;
        int fileType = 1;
        int eol = options.getEOL();
        // Both objects are shared by createFolders and addFiles, and abortSettings is read after
        // addFiles as the cancel flag.
        TransferSettings abortSettings = new TransferSettings();
        TransferSettings messageSettings = new TransferSettings();

        SelectionIndexList indexes = new SelectionIndexList();
        // Every path adds index 0. When the parent differs from the mount point, ignoring case,
        // createFolders is first called on its ancestor chain.
        for(int j = 0; j < remotePaths.size(); j++)
        {
            String remoteParentPath = SAWPluginCommonFunction.getParentPath((String)remotePaths.get(j));
            // Example: with mount point "$/Proj", a parent of "$/proj" still matches despite the
            // case difference, so no folders are created for it.
            if(remoteParentPath.compareToIgnoreCase(remoteMountPoint) == 0)
                indexes.add(new Integer(selectionIndex));
            else
            {
                // The chain runs from the top down, so each folder's parent is created before the
                // folder itself; see ancestorPaths.
                StringList ancestorPath = ancestorPaths(remoteMountPoint, remoteParentPath);
                pluginProvider.connect().createFolders(ancestorPath, "", abortSettings, messageSettings);
                indexes.add(new Integer(selectionIndex));
            }
        }

        SAWPluginController controller = pluginProvider.connect();
        boolean success = controller.addFiles(localPaths, remotePaths, indexes, readOnly, keepCheckedOut, fileType, eol, comment, abortSettings, messageSettings, getShell());
        if(!success)
            return;

        // A cancel recorded in abortSettings skips all local status updates, even though addFiles
        // returned true.
        boolean cancel = abortSettings.getBoolValue();
        if(cancel)
            return;

        // Remote paths and folder statuses are all updated before any decoration refresh below.
        UiUtils.updateResourcePaths(pluginProvider, resources, remotePaths);
        if(deepResources != null)
        {
            for(int k = 0; k < deepResources.length; k++)
            {
                ResourceStatus status =	pluginProvider.getResourceState(deepResources[k]);
                status.setDirty(true);
                status.setLabel("");
            }
        }

        for(int k = 0; k < resources.length; k++)
            LabelDecorator.refresh(resources[k]);

        if(deepResources != null)
        {
            for(int k = 0; k < deepResources.length; k++)
                LabelDecorator.refresh(deepResources[k]);
        }
    }

    /**
     * Builds each remote folder path from just below prefix down to path, top down, and the
     * asserts require path to start with prefix. Example: prefix "$/Proj" and path "$/Proj/src/a"
     * leave suffix "src/a", giving "$/Proj/src" and then "$/Proj/src/a". A trailing slash on
     * prefix is dropped first, so "$/" with "$/src" gives "$/src".
     */
    private StringList ancestorPaths(String prefix, String path)
    {
        Assert.isNotNull(prefix, "Addaction 219:58");
        Assert.isNotNull(path, "Addaction 220:58");
        Assert.isTrue(path.startsWith(prefix), "Addaction 221:58");
        String suffix = path.substring(prefix.length());
        if(suffix.startsWith("/"))
            suffix = suffix.substring(1);
        StringList list = new StringList();
        if(prefix.endsWith("/"))
            prefix = prefix.substring(0, prefix.length() - 1);
        for(int index = suffix.indexOf("/"); index != -1; index = suffix.indexOf("/"))
        {
            String part = suffix.substring(0, index);
            prefix = prefix + "/" + part;
            list.add(prefix);
            suffix = suffix.substring(index + 1);
        }

        list.add(prefix + "/" + suffix);
        return list;
    }

    /**
     * Called once per selected resource by BaseAction.isEnabled, and stores the provider for run;
     * the resource must exist and lie under the mount point.
     */
    protected boolean isEnabled(IResource resource, SAWPluginProvider provider)
    {
        pluginProvider = provider;
        if(!resource.exists())
            return false;
        return UiUtils.isUnderMountPoint(resource);
    }

    /**
     * Editor changes do not affect this action.
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor)
    {

    }

}
