/*
 * Modal dialog that collects a trimmed comment for files being added. okPressed validates the
 * comment and closes only when it passes, after which getComment returns the stored text.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;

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
 * This is a dialog used to enter comment for added files.
 */
public class AddFilesDialog extends Dialog {

	private Text commentText;
	private String comment;

	/**
	 * Trims the text, then measures it in bytes of the platform default charset. Text within the
	 * widget's 4096-character limit can still be rejected, e.g. 3000 characters encoding to two
	 * bytes each give 6000 bytes. On rejection the dialog stays open with the typed text intact.
	 */
	protected void okPressed() {
		String text = this.commentText.getText();
		comment = text.trim();
		if (comment.getBytes().length > 4096) {
			MessageDialog.openInformation(SAWPlugin
					.getSharedInstance().getActiveShell2(),
					"Talreren SourceAnywhere for VSS",
					"The length of comment cannot be larger than 4096.");
			return;
		}

		super.okPressed();
	}

	public AddFilesDialog(Shell shell) {
		super(shell);
		// Application-modal, with title bar and border.
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.BORDER | SWT.APPLICATION_MODAL);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add files ...");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		// Two columns; the comment box spans both and starts at about 300 by 60 pixels from its
		// size hints.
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
		data.heightHint = 60;
		data.widthHint = 300;
		this.commentText = new Text(composite, SWT.WRAP | SWT.MULTI | SWT.BORDER
				| SWT.V_SCROLL);
		this.commentText.setText("");
		this.commentText.setLayoutData(data);
		// This character limit matches the byte check in okPressed only for single-byte text.
		commentText.setTextLimit(4096);

		return composite;
	}

	/**
	 * Null until okPressed has run.
	 */
	public String getComment() {
		return comment;
	}
}
