/*
 * Lets the user pick a second file to compare against a fixed one. The caller sets both paths
 * before opening; the first is shown read-only and the second is editable, with a Browse button.
 * The instance listens to its own widgets, enabling OK whenever the target text is non-blank, and
 * okPressed copies the typed target into toFile for getToFile.
 */
package com.talreren.sawplugin.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog lets the user choose the file to compare a file with.
 */
public class FileDiffDialog extends Dialog implements SelectionListener,
		ModifyListener {

	private Text compareText;
	private Text toText;
	private Button browseButton;
	/**
	 * Both paths must be set non-null before the dialog opens, because createDialogArea passes
	 * them to Text.setText, which rejects null.
	 */
	private String compareFile;
	private String toFile;
	private boolean modified;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {

		Object fSource = e.getSource();
		// Only the Browse button registers this listener, and the source check keeps any other
		// registration from opening the chooser.
		if (fSource == browseButton) {

			FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
			// The chooser starts at the current target path; a null result means it was cancelled,
			// and the text is left unchanged.
			dlg.setFilterPath(toFile);
			String path = dlg.open();
			if (path != null) {
				// Setting the text also fires modifyText, which already enables OK for a non-blank
				// path.
				toText.setText(path);
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent e) {
		// Blank or whitespace-only targets disable OK: "  " trims to "" and disables it. The
		// button is looked up on each call because it exists only after the button bar is built.
		String text = toText.getText().trim();
		if (text.compareToIgnoreCase("") == 0)
			this.getButton(IDialogConstants.OK_ID).setEnabled(false);
		else
			this.getButton(IDialogConstants.OK_ID).setEnabled(true);
	}

	/**
	 * Constructor.
	 */
	public FileDiffDialog(Shell shell) {
		super(shell);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell shell) {

		super.configureShell(shell);

		shell.setText("File Difference ...");

	}

	/**
	 * Creates the "Compare" and "To" rows of the dialog.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		// Three columns, holding the label, the text and Browse; the compare text spans the last
		// two.
		layout.numColumns = 3;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		Label dialogLabel;
		GridData data;

		// "Compare :" row
		dialogLabel = new Label(composite, SWT.NULL);
		dialogLabel.setText("Compare:");
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		data.horizontalSpan = 2;

		this.compareText = new Text(composite, SWT.SINGLE
				| SWT.BORDER);
		this.compareText.setText(this.compareFile);
		this.compareText.setEditable(false);
		this.compareText.setLayoutData(data);

		// "To :" Row
		dialogLabel = new Label(composite, SWT.NULL);
		dialogLabel.setText("&To:");
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 210;
		toText = new Text(composite, SWT.SINGLE | SWT.BORDER);
		// The initial text is set before the listener is added, so no modify event reaches
		// modifyText before the OK button exists.
		toText.setText(this.toFile);
		toText.addModifyListener(this);
		toText.setLayoutData(data);

		this.browseButton = new Button(composite, SWT.PUSH);
		this.browseButton.setText("&Browse...");
		data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		data.widthHint = 80;
		this.browseButton.setLayoutData(data);
		this.browseButton.addSelectionListener(this);

		return composite;
	}

	/**
	 * This method returns the value of instance variable toFile.
	 */
	public String getToFile() {
		return this.toFile;
	}

	/**
	 * Stores the target path and closes the dialog when the OK button is
	 * pressed.
	 */
	protected void okPressed() {
		// Stores the text untrimmed, so any surrounding spaces stay in the returned path.
		toFile = toText.getText();
		super.okPressed();
	}

	/**
	 * This method is used to set the instance variable compareFile.
	 */
	public void setCompareFile(String compare) {
		this.compareFile = compare;
	}

	/**
	 * This method is used to set the instance variable toFile.
	 */
	public void setToFile(String to) {
		this.toFile = to;
	}

	/**
	 * Sets the same field as setCompareFile.
	 */
	public void setCompareFilePath(String compareFilePath) {
		this.compareFile = compareFilePath;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

}
