/*
 * Modal dialog that collects a check-out comment of at most 63 bytes. okPressed trims and
 * validates the comment before closing, and getComment returns the accepted text afterwards.
 */
package com.talreren.sawplugin.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog is used to get inputs for checking out selected resources.
 */
public class CheckOutDialog extends Dialog {
	private Text commentText;
	private String comment;

	protected void okPressed() {
		String text = this.commentText.getText();
		comment = text.trim();

		// Bytes are counted in the platform default charset, so 40 two-byte characters (80 bytes)
		// are rejected even though the widget allows 63 characters; the dialog stays open.
		if (comment.getBytes().length > 63) {
			MessageDialog.openInformation(this.getShell(),
					"Talreren SourceAnywhere for VSS",
					"The length of check in comment cannot be larger than 63.");
			return;
		}
		super.okPressed();
		return;
	}

	public CheckOutDialog(Shell shell) {
		super(shell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Check out files ...");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 2;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		// add comment
		Label dialogLabel = new Label(composite, SWT.NULL);
		dialogLabel.setText("Comment:");
		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		data.horizontalSpan = 2;
		data.widthHint = 300;
		data.heightHint = 60;
		this.commentText = new Text(composite, SWT.WRAP | SWT.MULTI
				| SWT.BORDER | SWT.V_SCROLL);
		this.commentText.setText("");
		this.commentText.setLayoutData(data);
		// The widget limit of 63 characters is the same number as the byte check in okPressed.
		this.commentText.setTextLimit(63);

		return composite;
	}

	/**
	 * Null until an OK press passes the length check.
	 */
	public String getComment() {
		return comment;
	}
}
