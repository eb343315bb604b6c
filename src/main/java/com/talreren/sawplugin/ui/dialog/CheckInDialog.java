/*
 * Modal check-in dialog that collects a trimmed comment and a keep-checked-out choice. The
 * checkbox starts from the user's saved option, and both values are copied into fields when
 * okPressed accepts, for getComment and isKeepCheckedOut to return.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sourceanywhere.COption;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog is used to check in selected resources.
 */
public class CheckInDialog extends Dialog {

	private Shell shell;
	private Text commentText;
	private Button keepCheckedOutButton;

	private boolean keepCheckedOut;
	private String comment;

	protected void okPressed() {
		String text = this.commentText.getText();
		comment = text.trim();
		// Same byte-based rule as the other comment dialogs: more than 4096 bytes in the default
		// charset is rejected and the dialog stays open.
		if (comment.getBytes().length > 4096) {
			MessageDialog.openInformation(this.getShell(),
					"Talreren SourceAnywhere for VSS",
					"The length of check in comment cannot be larger than 4096.");
			return;
		}
		// The checkbox is read while it still exists; once super.okPressed closes the dialog its
		// controls are disposed, so isKeepCheckedOut must return this copy.
		keepCheckedOut = keepCheckedOutButton.getSelection();
		super.okPressed();
		return;
	}

	public CheckInDialog(Shell shell) {
		super(shell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Check in files ...");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 2;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		COption option = new COption();

		// Options are loaded here only to preselect the checkbox from the always-keep-checkout
		// setting.
		option.load();

		// add comment
		Label dialogLabel = new Label(composite, SWT.NULL);

		dialogLabel.setText("&Comment:");

		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		data.horizontalSpan = 2;
		data.heightHint = 60;
		data.widthHint = 300;
		commentText = new Text(composite, SWT.WRAP | SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL);
		commentText.setText("");
		commentText.setLayoutData(data);
		commentText.setTextLimit(4096);

		keepCheckedOutButton = new Button(composite, SWT.CHECK);
		keepCheckedOutButton.setText("&keep checked out");
		keepCheckedOutButton.setSelection(option.isAlwaysKeepCheckout());
		return composite;
	}

	/**
	 * Null until an OK press passes the length check.
	 */
	public String getComment() {
		return comment;
	}

	public boolean isKeepCheckedOut() {
		return keepCheckedOut;
	}
}
