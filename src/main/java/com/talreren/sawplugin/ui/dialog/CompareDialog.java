/*
 * Shows a read-only, side-by-side comparison of two workspace resources in a resizable dialog,
 * then deletes those resources from the workspace once the dialog is dismissed. The caller
 * supplies the resources and the mode through setResources and setCompareWithLocal before the
 * dialog opens. createDialogArea wraps the resources in ResourceNode objects under a DiffNode and
 * passes that to a switching viewer pane. OK, Cancel and a shell close event each run the same
 * cleanup: the remote resource is deleted, and the local one is deleted too when compareWithLocal
 * is true.
 */
package com.talreren.sawplugin.ui.dialog;

import java.util.ResourceBundle;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.internal.CompareUIPlugin;
import org.eclipse.compare.internal.ResizableDialog;
import org.eclipse.compare.internal.Utilities;
import org.eclipse.compare.structuremergeviewer.DiffNode;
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

public class CompareDialog extends ResizableDialog implements ShellListener
{
	/**
	 * The viewer picked in createDialogArea receives this configuration, so the read-only flags
	 * and side labels set in the constructor apply to it.
	 */
	protected CompareConfiguration configuration = new CompareConfiguration();
	private CompareViewerSwitchingPane viewerPane;
	
	private IResource localResource;
	private IResource remoteResource;
	
	/**
	 * Selects the window title and decides whether the cleanup also deletes the local resource;
	 * the constructor sets it to false.
	 */
	boolean compareWithLocal;
	
	public synchronized Control createDialogArea(Composite parent)
	{	Composite composite = (Composite) super.createDialogArea(parent);
		if (compareWithLocal)
		{	getShell().setText(Utilities.getString(fBundle, "Compare old version with local ..."));
		}	
		else
		{	getShell().setText(Utilities.getString(fBundle, "Compare with latest ..."));
		}
		// With this listener registered, shellClosed also runs the cleanup when the shell receives
		// a close event, such as one from the title bar.
		getShell().addShellListener(this);
		
		viewerPane = new CompareViewerSwitchingPane(composite, SWT.BORDER | SWT.FLAT) {
			// CompareUIPlugin picks a content viewer that fits the input, and passes the old
			// viewer so it can be reused.
			protected Viewer getViewer(Viewer oldViewer, Object input)
			{	return CompareUIPlugin.getDefault().findContentViewer(oldViewer, input, this, CompareDialog.this.configuration);
			}
		};
		GridData gridData = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_VERTICAL);
		viewerPane.setLayoutData(gridData);
		
		ResourceNode left;
		ResourceNode right;
		
		// If either resource is unset, this returns null without setting an input, so setResources
		// must be called before the dialog opens.
		if(localResource == null)
		{	return null;	
		}
		
		if(remoteResource == null)
		{	return null;	
		}
		
		left = new ResourceNode(localResource);
		right = new ResourceNode(remoteResource);
		
		if(left == null || right == null)
		{	return null;
		}
		
		DiffNode node = new DiffNode(left, right);
		
		viewerPane.setInput(node);
		
		return composite;
	}
	
	protected void okPressed()
	{	try
		{	if (compareWithLocal)
			{	//delete remote and local files
				// Both deletes share one try, so a CoreException from the local delete skips the
				// remote delete; the trace is printed and super.okPressed still closes the dialog.
				// delete(false, null) means no force and no progress monitor.
				if (localResource != null)
				{	localResource.delete(false, null);
				}
				if (remoteResource != null)
				{	remoteResource.delete(false, null);
				}
			}
			else
			{	//delete remote file
				if (remoteResource != null)
				{	remoteResource.delete(false, null);
				}
			}
		}
		catch(CoreException e)
		{	e.printStackTrace();
		}
		
		super.okPressed();
	}
	
	/**
	 * Runs the same cleanup as okPressed before the dialog closes with the cancel code.
	 */
	protected void cancelPressed()
	{	try
		{	if (compareWithLocal)
		{	//delete remote and local files
			if (localResource != null)
			{	localResource.delete(false, null);
			}
			if (remoteResource != null)
			{	remoteResource.delete(false, null);
			}
		}
		else
		{	//delete remote file
			if (remoteResource != null)
			{	remoteResource.delete(false, null);
			}
		}
		}
		catch(CoreException e)
		{	e.printStackTrace();
		}
		
		super.cancelPressed();
	}
	
	/**
	 * Both sides are read-only, so the viewer cannot edit or save either resource.
	 */
	public CompareDialog(Shell parent, ResourceBundle bundle, String leftLabel, String rightLabel)
	{	super(parent, bundle);
						
		configuration.setLeftEditable(false);
		configuration.setRightEditable(false);
		configuration.setLeftLabel(leftLabel);
		configuration.setRightLabel(rightLabel);
		
		compareWithLocal = false;
		setShellStyle(SWT.MAX | SWT.MIN | SWT.RESIZE);
	}
	
	public void setResources(IResource localResource, IResource remoteResource)
	{	this.localResource = localResource;
		this.remoteResource = remoteResource;
	}
	
	public void setCompareWithLocal(boolean compareWithLocal)
	{	this.compareWithLocal = compareWithLocal;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	public void shellActivated(ShellEvent event)
	{}

///////////////////////////////////////////////////////////////////////////////////////////////////
	public void shellClosed(ShellEvent event)
	{	try
		{	if (compareWithLocal)
		{	//delete remote and local files
			// Runs the same deletions as okPressed; event.doit is left unchanged, so the close is
			// never vetoed.
			if (localResource != null)
			{	localResource.delete(false, null);
			}
			if (remoteResource != null)
			{	remoteResource.delete(false, null);
			}
		}
		else
		{	//delete remote file
			if (remoteResource != null)
			{	remoteResource.delete(false, null);
			}
		}
		}
		catch(CoreException e)
		{	e.printStackTrace();
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	public void shellDeactivated(ShellEvent event)
	{}

///////////////////////////////////////////////////////////////////////////////////////////////////
	public void shellDeiconified(ShellEvent event)
	{}

///////////////////////////////////////////////////////////////////////////////////////////////////
	public void shellIconified(ShellEvent event)
	{}
}
