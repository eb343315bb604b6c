/*
 * Error dialog with a clickable "here" label that opens a help page in the system's default
 * program, and its own OK button. createContents replaces the standard dialog contents, so there
 * is no default button bar. It sets a three-column grid, builds the widgets, and then registers
 * this object as the selection and mouse listener. The return code is set to CANCEL_ID in the
 * constructor and is not changed anywhere.
 */
package com.talreren.sawplugin.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class HelpLinkErrorDialog extends Dialog implements SelectionListener,
		MouseListener {
	private Button okButton;

	private Label helpLink;

	private String message;

	/**
	 * Only the custom OK button is a selection source. close() leaves the return code alone, so
	 * open() still returns CANCEL_ID.
	 */
	public void widgetSelected(SelectionEvent e) {
		Object source = e.getSource();
		if (source == okButton)
			close();
	}

	public void widgetDefaultSelected(SelectionEvent e) {

	}

	public void mouseDoubleClick(MouseEvent e) {

	}

	/**
	 * Opens the link on the mouse press itself and ignores double-click and release.
	 */
	public void mouseDown(MouseEvent e) {
		Object source = e.getSource();
		if (source == helpLink) {
			Program
					.launch("http://www.vendor.example/help/faq.aspx#erroropeningdatabase");
		}
	}

	public void mouseUp(MouseEvent e) {

	}

	public HelpLinkErrorDialog(String message, Shell parentShell) {
		super(parentShell);
		this.message = message;
		this.setReturnCode(IDialogConstants.CANCEL_ID);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Example Versioning Client");
	}

	/**
	 * Returns the parent itself, because the widgets are placed straight into the shell's
	 * composite. The listeners must be registered after createControls, because before that
	 * okButton and helpLink are null.
	 */
	protected Control createContents(Composite parent) {
		setupLayout(parent);
		createControls(parent);
		registerListeners();
		return parent;
	}

	private void registerListeners() {
		okButton.addSelectionListener(this);
		helpLink.addMouseListener(this);
	}

	private void createControls(Composite parent) {
		Label messageLabel = new Label(parent, SWT.WRAP);
		messageLabel.setText(message);
		GridData layout = new GridData();
		// Spans all three columns so the message takes a whole row. The next row holds the prompt,
		// the link and a 120-pixel spacer.
		layout.horizontalSpan = 3;
		layout.widthHint = 250;
		layout.heightHint = 50;
		messageLabel.setLayoutData(layout);

		Label label = new Label(parent, SWT.NONE);
		label.setText("To resolve this problem,please click");
		layout = new GridData();
		label.setLayoutData(layout);

		helpLink = new Label(parent, SWT.CENTER);
		helpLink.setText("here");
		helpLink.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		helpLink.setForeground(parent.getDisplay().getSystemColor(
				SWT.COLOR_BLUE));
		helpLink.setToolTipText("Go to help...");
		layout = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		helpLink.setLayoutData(layout);

		// Empty label that fills the third cell of the link row, so the OK button starts on a new
		// row.
		label = new Label(parent, SWT.NONE);
		layout = new GridData();
		layout.widthHint = 120;
		label.setLayoutData(layout);

		okButton = new Button(parent, SWT.NONE);
		okButton.setText("   OK   ");
		layout = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		layout.horizontalSpan = 3;
		okButton.setLayoutData(layout);

		// getShell() is already set because the window creates its shell before it calls
		// createContents, so Enter activates OK.
		getShell().setDefaultButton(okButton);
		okButton.setFocus();
	}

	private void setupLayout(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.verticalSpacing = 10;
		layout.horizontalSpacing = 10;
		parent.setLayout(layout);
	}
}
