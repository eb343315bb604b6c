/*
 * Shows a workspace resource read-only in a resizable compare pane and deletes that resource when
 * the dialog is closed by OK, by Cancel or by the window. setResource has to be called before the
 * dialog area is built. The pane picks its content viewer through the compare plug-in's registry,
 * using the shared configuration.
 */
package com.talreren.sawplugin.ui.dialog;

import java.util.ResourceBundle;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.compare.internal.ResizableDialog;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ViewHistoryDialog extends ResizableDialog implements ShellListener {
	protected CompareConfiguration compareConfig = new CompareConfiguration();
	private CompareViewerSwitchingPane viewerPane;
	
	private IResource resource;

	/**
	 * Both compare sides are read-only, and the shell can be maximized, minimized and resized.
	 */
	public ViewHistoryDialog(Shell parent, ResourceBundle bundle) {
		super(parent, bundle);
		compareConfig.setLeftEditable(false);
		compareConfig.setRightEditable(false);
		this.setShellStyle(SWT.MAX | SWT.MIN | SWT.RESIZE);
	}
	
	public synchronized Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		getShell().setText(Utilities.getString(fBundle,"View old file in history ..."));
		getShell().addShellListener(this);

		viewerPane = new CompareViewerSwitchingPane(composite, SWT.BORDER
				| SWT.FLAT) {
			protected Viewer getViewer(Viewer oldViewer, Object input) {
				return CompareUIPlugin.getDefault().findContentViewer(
						oldViewer, input, this, compareConfig);
			}
		};

		viewerPane.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Without a resource the area is returned as null and the pane gets no input.
		if(resource==null)
			return null;
		ResourceNode resourceNode = new ResourceNode(resource);
		if (resourceNode == null)
			return null;
		viewerPane.setInput(resourceNode);
		return composite;
	}

	protected void okPressed() {

		try {
			// A non-forced delete with no progress monitor; a failure is only printed, and the
			// dialog still closes.
			resource.delete(false, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		super.okPressed();

	}

	protected void cancelPressed() {
		try {
			resource.delete(false, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		super.cancelPressed();
	}

	public void setResource(IResource resource) {
		this.resource = resource;
	}

	public void shellActivated(ShellEvent event) {
	}

	/**
	 * Covers closing by the window control, which does not go through okPressed or cancelPressed.
	 */
	public void shellClosed(ShellEvent event) {
		try {
			resource.delete(false, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void shellDeactivated(ShellEvent event) {
	}

	public void shellDeiconified(ShellEvent event) {
	}

	public void shellIconified(ShellEvent event) {
	}
}
