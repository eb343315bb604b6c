/*
 * Decides whether workspace files under the mount point may be edited or saved. validateEdit and
 * validateSave send each file through checkFileStatus. That method asks the user about a dirty,
 * read-only file whose state does not match the provider's label. A yes calls checkOutFile, which
 * checks the file out through the provider's controller and then refreshes the file's paths and
 * decorations.
 */
package com.talreren.sawplugin.core;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.ui.LabelDecorator;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileModificationValidator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;

/**
 * A file edit validator implementation. Check the file status. If the file is under a mount point and
 * is read-only, prompt the user to check out the file.
 *
 */
public final class FileEditValidator
    implements IFileModificationValidator {

    /**
     * One shared OK status is returned for every file that passes, so no new object is built per
     * check.
     */
    private static final Status OK = new Status(Status.OK, "com.talreren.sawplugin", Status.OK, "OK", null);

    private final SAWPluginProvider provider;


    public FileEditValidator(SAWPluginProvider provider) {
        this.provider = provider;
    }

    public IStatus validateEdit(IFile[] files, Object context) {
        Assert.isTrue(files != null, "File modi " + 235 + ":" + 48);

        if (files.length == 1) {
            return checkFileStatus(files[0]);
        }
        else {
            IStatus[] result = new Status[files.length];
            // This stays true only while every file passes, and one failing file switches the
            // summary message. With three files where the user declines the second, that child is
            // ERROR and the message becomes the read-only warning.
            boolean singleMode = true;
            for (int i = 0; i < files.length; i++) {
                result[i] = checkFileStatus(files[i]);
                if (!result[i].isOK()) {
                    singleMode = false;
                }
            }
            // MultiStatus takes its severity from the worst child, so one declined check-out makes
            // the whole result an error even though Status.OK is passed here as the code.
            return new MultiStatus("com.talreren.sawplugin", Status.OK, result, singleMode ? "OK" : "Some of these files are read-only!", null);
        }
    }

    /**
     * Checks out one file using the stored check-out options. After a successful call, the refresh
     * runs only when cancelled reports false. It updates resource paths for the file and redraws
     * its label decorations.
     */
    private void checkOutFile(IFile file) {
        StringList local = new StringList();
        StringList remote = new StringList();
        if (file != null) {
            String mountPoint = UiUtils.getRemoteMountPoint(provider);
            // The remote mount point must be a repository path starting with "$/". The remote file
            // path is then built from it and the file.
            Assert.isTrue(mountPoint.startsWith("$/"), "FileModi " + 75 + ":" + 52);

            String localFile = file.getLocation().toOSString();
            String remoteFile = UiUtils.resolveRemotePath(mountPoint, file);

            local.add(localFile);
            remote.add(remoteFile);
        }
        Assert.isTrue(local.size() == 1, "File modi " + 89 + ":" + 48);
        String comment = "";
        boolean result;
        COption option = new COption();
        // The options must be loaded before the three getters read them, and their values go
        // unchanged to checkOutFiles.
        option.load();
        int replaceWritable = option.getReplaceWritable();
        int eol = option.getEOL();
        int fileTime = option.getSetLocalFileTime();
        
        TransferSettings message = new TransferSettings();
        TransferSettings cancelled = new TransferSettings();
        SAWPluginController controller = provider.connect();
        SAWPlugin plugin = SAWPlugin.getSharedInstance();
        // cancelled and message are output holders filled by the controller.
        result = controller.checkOutFiles(remote, local, comment, replaceWritable, eol, fileTime, cancelled, message, plugin.getActiveShell2());
        // When checkOutFiles reports failure, nothing is refreshed and the file keeps its previous
        // decorations.
        if (result) {
        	if (cancelled.getBoolValue()) {
        		return;
        	}
        	else {
        		// Refresh highlights of checked-out files
                List<IResource> changed = new ArrayList<IResource>();
                changed.add(file);
                IResource[] resources = changed.toArray(new IResource[changed.size()]);
                // The paths are updated against the same remote list sent to the check-out, so
                // resources and remote entries line up one to one.
                UiUtils.updateResourcePaths(provider, resources, remote);
                for (int j = 0; j < resources.length; j++) {
                    LabelDecorator.refresh(resources[j]);
                }
        	}
        }
    }

    public IStatus validateSave(IFile file) {
        return checkFileStatus(file);
    }

    private IStatus checkFileStatus(IFile file) {
        if (!UiUtils.isUnderMountPoint(file)) {
            return OK;
        }
        ResourceStatus status = provider.getResourceState(file);
        if (!status.isDirty()) {
            return OK;
        }
        // Only a read-only file whose state does not match the provider's label triggers the
        // question, and a writable file passes.
        if (file.isReadOnly() && !status.matchesProviderLabel(provider)) {
            if (MessageDialog.openQuestion(SAWPlugin.getSharedInstance().getActiveShell2(), "Checkout file?",
                    new StringBuffer().append("File ").append(file.getLocation().toOSString())
                            .append(" is under source code control and is read-only. Check it out?").toString())) {
                checkOutFile(file);
                // checkOutFile returns nothing, so the edit is allowed once the user agrees,
                // whatever the check-out did.
                return OK;
            }
            // Declining yields an ERROR status, which the caller receives as a refusal.
            return new Status(IStatus.ERROR, "com.talreren.sawplugin", IStatus.ERROR, "Canceled", null);
        }
        return OK;
    }
}
