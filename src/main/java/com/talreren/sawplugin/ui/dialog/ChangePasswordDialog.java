/*
 * Modal dialog that changes the account password through the provider's controller. okPressed
 * checks the old entry against the password given by setPassword, validates the new and verify
 * entries, and confirms an empty new password with the user before sending it. On success the new
 * value is stored in the dialog and through UiUtils, a reload is flagged, and the dialog closes.
 * On failure the controller's message is shown and the dialog stays open.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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

public class ChangePasswordDialog extends Dialog {

	private Text oldPasswordText;
	private Text newPasswordText;
	private Text verifyPasswordText;
	/**
	 * The current password that the old entry is compared against. The constructor sets it to "",
	 * so unless setPassword is called first, only an empty old entry passes.
	 */
	private String password;
	SAWPluginProvider provider;

	protected void okPressed() {

		String oldPassword = this.oldPasswordText.getText();
		oldPassword = oldPassword.trim();
		// Checks count bytes in the default charset after trimming, so the 15-character widget
		// limit does not guarantee a pass: 10 two-byte characters make 20 bytes.
		if (oldPassword.getBytes().length > 15) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS",
					"The length of pasword cannot be larger than 15");
			return;
		}

		// The comparison ignores case, so "Secret" matches a stored "secret".
		if (oldPassword.compareToIgnoreCase(password) != 0) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS",
					"Invalid old password");
			return;
		}
		String newPassword = this.newPasswordText.getText();
		newPassword = newPassword.trim();
		if (newPassword.getBytes().length > 15) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS",
					"The length of pasword cannot be larger than 15");
			return;
		}

		String verifyPassword = this.verifyPasswordText.getText();
		verifyPassword = verifyPassword.trim();
		if (verifyPassword.getBytes().length > 15) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS",
					"The length of pasword cannot be larger than 15");
			return;
		}
		// Also case-insensitive, so "abc" and "ABC" count as matching; the new entry's own casing
		// is what gets sent.
		if (newPassword.compareToIgnoreCase(verifyPassword) != 0) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS",
					"The passwords don't match");
			return;
		}

		// Empty after trimming, including input of only spaces. The user must confirm, and
		// answering No leaves the dialog open for editing.
		if (newPassword.compareToIgnoreCase("") == 0) {
			StringBuffer warning = new StringBuffer(
					"WARNING: If you do not use a password, others will be able to log into this SourceSafe account.");
			warning.append(System.getProperty("line.separator"))
					.append("Proceed with no password?");

			if (!MessageDialog.openQuestion(getShell(),
					"Talreren SourceAnywhere for VSS", warning.toString())) {
				return;
			}
		}

		TransferSettings settings = new TransferSettings();
		TransferSettings optSettings = new TransferSettings();

		SAWPluginController controller;
		controller = provider.connect();
		// The controller fills settings with a flag, where false means success, and fills
		// optSettings with a message. A false return and a true flag both fall through to showing
		// that message.
		if (controller.setPassword(newPassword, settings, optSettings,
				getShell())) {
			boolean result = settings.getBoolValue();
			if (!result) {
				// Updating the field lets getPassword return the new value after the dialog
				// closes.
				password = newPassword;
				UiUtils.setPassword(provider, newPassword);
				UiUtils.setNeedsReload(true);

				super.okPressed();
				return;
			}
		}
		MessageDialog.openInformation(getShell(),
				"Talreren SourceAnywhere for VSS", optSettings.getStringValue());
		return;
	}

	protected Control createButtonBar(Composite parent) {
		Control ctrl = super.createButtonBar(parent);

		// Renames Cancel to "Close"; the null check covers a button bar without a cancel button.
		Button cancelBtn = this.getButton(IDialogConstants.CANCEL_ID);
		if (cancelBtn == null)
			return (Composite) ctrl;
		cancelBtn.setText("Close");

		return (Composite) ctrl;
	}

	public ChangePasswordDialog(Shell shell, SAWPluginProvider provider) {
		super(shell);
		this.setShellStyle(SWT.DIALOG_TRIM | SWT.BORDER | SWT.APPLICATION_MODAL);
		this.provider = provider;
		this.password = "";

	}

	protected Control createDialogArea(Composite parent) {

		Composite composite = (Composite) super.createDialogArea(parent);

		GridData areaData = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL
				| GridData.VERTICAL_ALIGN_FILL);
		// Size hints are in dialog units, so they scale with the dialog font.
		areaData.widthHint = convertHorizontalDLUsToPixels(250);
		areaData.heightHint = convertVerticalDLUsToPixels(50);
		composite.setLayoutData(areaData);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		Label label = new Label(composite, SWT.NONE);

		label.setText("&Old: ");
		this.oldPasswordText = new Text(composite, SWT.SINGLE
				| SWT.BORDER);
		this.oldPasswordText.setEchoChar('*');
		// Each entry is masked and limited to 15 characters, matching the byte checks in okPressed
		// for single-byte text.
		this.oldPasswordText.setTextLimit(15);
		GridData data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		this.oldPasswordText.setLayoutData(data);

		label = new Label(composite, SWT.NONE);

		label.setText("&New: ");
		this.newPasswordText = new Text(composite, SWT.SINGLE
				| SWT.BORDER);
		this.newPasswordText.setEchoChar('*');
		this.newPasswordText.setTextLimit(15);
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		this.newPasswordText.setLayoutData(data);

		label = new Label(composite, SWT.NONE);
		label.setText("&Verify: ");
		this.verifyPasswordText = new Text(composite, SWT.SINGLE
				| SWT.BORDER);
		this.verifyPasswordText.setEchoChar('*');
		this.verifyPasswordText.setTextLimit(15);
		data = new GridData();
		data.grabExcessHorizontalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		this.verifyPasswordText.setLayoutData(data);

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell newShell) {

		super.configureShell(newShell);

		newShell.setText("Change password");
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}
}
