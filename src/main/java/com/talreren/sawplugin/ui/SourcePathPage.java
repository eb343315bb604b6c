/*
 * Wizard page that shows a project's local location read-only and lets the user edit its remote
 * path, either by typing or by picking it through a dialog. createControl lays out two rows in a
 * three-column grid and then fills them through populatePaths, which needs both text fields to
 * exist already. The Browse button checks that the typed path starts with "$/", connects the
 * project's provider, opens a ProjectSelectionDialog seeded with that path and writes the dialog's
 * path back into the field.
 */
package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.dialog.ProjectSelectionDialog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page showing the local path of a project and editing its remote path.
 */
public class SourcePathPage extends WizardPage
{
	protected Text remoteText = null;
	protected Text localText;
	/**
	 * The project is read from ConfigurationWizard when the page object is created, not when its
	 * controls are built.
	 */
	protected IProject project = ConfigurationWizard.getProject();
	private Button browseButton;
	
	/**
	 * Populates local/remote paths widgets.
	 */
	private void populatePaths()
	{
		String remoteMountPoint;
		final IProject project = this.project;
		final SAWPluginProvider provider = SAWPluginProvider.getProvider((IResource) project);

		remoteMountPoint = UiUtils.getRemoteMountPoint(provider);			
		// A missing or empty remote mount point is shown as the repository root "$/".
		if( (remoteMountPoint == null) || (remoteMountPoint.compareToIgnoreCase("")==0) )
			remoteMountPoint = "$/";

		// The local field shows the project location in the platform's own path format.
		final String localMountPoint = project.getLocation().toOSString();
		remoteText.setText(remoteMountPoint);
		localText.setText(localMountPoint);
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	
	public void createControl(Composite parent)
	{
		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		final GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		container.setLayout(layout);

		// Each row fills all three grid columns, so the rows must be created in this order to line
		// up.
		createLocalRow(container);
		createRemoteRow(container);
	
		populatePaths();
	
		// The wizard buttons are refreshed only when this page is the one being shown.
		if (isCurrentPage())
			getWizard().getContainer().updateButtons();
	
		setControl(container);
	}
	
	public SourcePathPage(String description, String pageName, String title,
		ImageDescriptor titleImage)
	{
		super(pageName, title, titleImage);
		setDescription(description);
		setTitle(title);
	}

	private void createLocalRow(Composite parent)
	{
		final Label localLabel = new Label(parent, SWT.NONE);
		localLabel.setText("Local:");

		GridData gd = new GridData();
		localLabel.setLayoutData(gd);

		localText = createPathText(parent);
		localText.setEditable(false);

		// An empty label fills the third column, matching the Browse button in the remote row.
		final Label label = new Label(parent, SWT.NONE);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		label.setLayoutData(gd);
	}
	
	private void createRemoteRow(Composite parent)
	{
		final Label remoteLabel = new Label(parent, SWT.NONE);
		remoteLabel.setText("Remote:");

		GridData gd = new GridData();
		remoteLabel.setLayoutData(gd);
		
		remoteText = createPathText(parent);
		remoteText.setEditable(true);
		remoteText.setTextLimit(256+3);
		
		browseButton = new Button(parent, SWT.NONE);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		browseButton.setLayoutData(gd);
		browseButton.setText("Bro&wse...");
		browseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				String currentPath;
				SAWPluginProvider provider;
				ProjectSelectionDialog pathDialog;

				currentPath = remoteText.getText();
				// A path without the "$/" prefix gets an information message, and the dialog is
				// not opened.
				if(! currentPath.startsWith("$/"))
				{
					MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Acme Source Control for VSS", "Invalid remote path");
					return;
				}
				
				provider = SAWPluginProvider.getProvider((IResource) project);
				// The controller from connect is handed to the dialog together with the provider.
				final SAWPluginController controller = provider.connect();
			    
				pathDialog = new ProjectSelectionDialog(getShell(),  provider, controller);
				pathDialog.setProjectPath(currentPath);

				pathDialog.open();
				// The field takes whatever path the dialog holds once it closes.
				remoteText.setText(pathDialog.getProjectPath());
				getShell().update();
			}
		});
	}

	/**
	 * Creates a text edit control with the appropriate settings for its
	 * placement in a dialog.
	 *
	 * @param parent  component into which to place the text edit.
	 */
	public static Text createPathText(Composite parent)
	{
		// Creates a bordered single-line field that stretches horizontally, with a width hint of
		// 200, and is vertically centred in its cell.
		final Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.CENTER;
		gd.grabExcessVerticalSpace = false;
		gd.widthHint = 200;
		text.setLayoutData(gd);
		return text;
	}

}
