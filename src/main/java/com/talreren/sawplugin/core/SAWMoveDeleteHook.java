/*
 * Lets the provider react before the workspace deletes or moves a resource. Deleting a dirty,
 * non-ignored file or folder notifies the provider. Deleting a project also notifies it, adds a
 * settings section named after the project, saves settings, unmaps the provider and flags a
 * reload. Moving a dirty resource shows an information dialog and then clears its dirty flag and
 * label. Every method returns false, which under the IMoveDeleteHook contract tells the workspace
 * to carry out the operation itself.
 */
package com.talreren.sawplugin.core;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.ui.UiUtils;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.team.IMoveDeleteHook;
import org.eclipse.core.resources.team.IResourceTree;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

/**
 * This class implements {@link IMoveDeleteHook} to update the team status of
 * resources that are deleted or moved, and to warn the user when a move may
 * cause them to lose source control. The actual operation is always left to
 * the workspace.
 */
public final class SAWMoveDeleteHook implements IMoveDeleteHook {

	final SAWPluginProvider provider;

	public SAWMoveDeleteHook(final SAWPluginProvider provider) {
		this.provider = provider;
	}

	public boolean deleteFile(final IResourceTree tree, final IFile file,
			final int updateFlags, final IProgressMonitor monitor) {
		processDeletion(file);
		return false;
	}

	public boolean deleteFolder(final IResourceTree tree, final IFolder folder,
			final int updateFlags, final IProgressMonitor monitor) {
		processDeletion(folder);
		return false;
	}

	private void processDeletion(final IResource resource) {
		if (SAWPluginProvider.isIgnoredFile(resource))
			return;

		// Only a dirty status leads to a notification; clean resources are deleted without telling
		// the provider.
		final ResourceStatus status = provider.getResourceState(resource);
		if (!status.isDirty())
			return;

		provider.notifyResourceChanged(resource);
	}

	public boolean deleteProject(final IResourceTree tree,
			final IProject project, final int updateFlags,
			final IProgressMonitor monitor) {
		// A null project returns false at once, before any settings or mapping are touched.
		if (project == null)
			return false; // there is nothing to delete

		provider.notifyResourceChanged(project);
		final String projectname = project.getName();
		// The settings section is keyed by the project name and is written out at once by
		// saveSettings.
		SAWPlugin.getSharedInstance().getDialogSettings()
				.addNewSection(projectname);
		SAWPlugin.getSharedInstance().saveSettings();
		try {
			// A TeamException from unmapping is dropped, so the reload flag is still set and false
			// is still returned.
			RepositoryProvider.unmap(project);
		} catch (TeamException e) {
		}
		UiUtils.setNeedsReload(true);
		return false;
	}

	public boolean moveFile(final IResourceTree tree, final IFile source,
			final IFile destination, final int updateFlags,
			final IProgressMonitor monitor) {
		// A missing status ends the hook with no dialog; a present but clean status also leads
		// straight to false.
		final ResourceStatus status = provider.getResourceState(source);
		if (status == null)
			return false;

		if (status.isDirty()) {
			final String message = new StringBuffer(
					"You are going to move the file ").append(
					source.getLocation().toOSString()).append(" to ").append(
					destination.getLocation().toOSString()).append(
					". Please note that the file may lose source control.")
					.toString();
			SAWPlugin.runSync(new Runnable() {
				public void run() {
					MessageDialog.openInformation(SAWPlugin
							.getSharedInstance().getActiveShell2(),
							"Move file...", message);
				}
			});
			// The flag and label are reset on the source's status object after the warning, so
			// later reads for the source see it as clean and unlabelled.
			status.setDirty(false);
			status.setLabel("");
		}
		return false;
	}

	public boolean moveFolder(final IResourceTree tree, final IFolder source,
			final IFolder destination, final int updateFlags,
			final IProgressMonitor monitor) {
		final ResourceStatus status = provider.getResourceState(source);
		if (status == null)
			return false;

		if (status.isDirty()) {
			// Same warning as for a file, but the text speaks of all files inside the folder.
			final String message = new StringBuffer(
					"You are going to move the folder ").append(
					source.getLocation().toOSString()).append(" to ").append(
					destination.getLocation().toOSString()).append(
					". Please note that all files may lose source control.")
					.toString();
			SAWPlugin.runSync(new Runnable() {
				public void run() {
					MessageDialog.openInformation(SAWPlugin
							.getSharedInstance().getActiveShell2(),
							"Move folder...", message);
				}
			});
			status.setDirty(false);
			status.setLabel("");
		}
		return false;
	}

	public boolean moveProject(final IResourceTree tree,
			final IProject source, final IProjectDescription description,
			final int updateFlags, final IProgressMonitor monitor) {
		final ResourceStatus status = provider.getResourceState(source);
		if (status == null)
			return false;

		if (status.isDirty()) {
			// Only the source location is shown, since the new place comes in the project
			// description rather than as a resource.
			final String message = new StringBuffer(
					"You are going to move the project ").append(
					source.getLocation().toOSString()).append(
					". Please note that all files may lose source control.")
					.toString();
			SAWPlugin.runSync(new Runnable() {
				public void run() {
					MessageDialog.openInformation(SAWPlugin
							.getSharedInstance().getActiveShell2(),
							"Move project...", message);
				}
			});
			status.setDirty(false);
			status.setLabel("");
		}
		return false;
	}
}
