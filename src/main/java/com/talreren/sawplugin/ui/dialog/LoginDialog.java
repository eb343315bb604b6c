/*
 * Login form for a project. The caller must call setKeys before opening the dialog, because
 * createDialogArea fills the database list and the encryption label from that data. On OK,
 * okPressed validates the input, loads a server key if the encryption type is 1, and calls the
 * controller's login. It then sets up the directory cache and saves the user name, alias and, if
 * asked, the password. If the password expires within 0 to 7 days, it offers a password change
 * first. Each failure shows a message and returns without closing the dialog.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.ConfigurationWizard;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.ClientKey;
import com.talreren.sourceanywhere.DirectoryCache;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog extends Dialog {
	private Text userNameText;

	private Text passwordText;

	private Combo databaseCombo;

	private Button rememberPasswordButton;

	private Label encryptionStatusLabel;

	private SAWPluginProvider provider;

	private SAWPluginController connection;

	/**
	 * Database aliases from setKeys, and the only source for the combo box.
	 */
	private StringList keyList;

	/**
	 * 0 unencrypted, 1 BlowFish, 2 SSL, matching the labels set in populateFields.
	 */
	private int encryptionType;

	private COption options;

	private String projectName;

	private boolean keyTimeCheckDisabled;

	/**
	 * Each early return leaves the dialog open so the user can correct the input.
	 * super.okPressed() is reached only after a successful login and cache set-up.
	 */
	protected void okPressed() {
		String userName = userNameText.getText().trim();
		if (userName.compareToIgnoreCase("") == 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance()
					.getActiveShell2(),
					"Example Versioning Client",
					"The user name cannot be empty.");
			return;
		}
		String password = passwordText.getText().trim();
		// Counts bytes in the platform default charset, not characters. The field's 15-character
		// limit alone is therefore not enough: 8 characters that take 2 bytes each give 16 bytes
		// and are rejected.
		if (password.getBytes().length > 15) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance()
					.getActiveShell2(),
					"Example Versioning Client",
					"The lenght of password cannot be larger than 15.");
			return;
		}
		String databaseAlias = databaseCombo.getText().trim();
		if (databaseAlias.compareToIgnoreCase("") == 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance()
					.getActiveShell2(),
					"Example Versioning Client",
					"The database alias cannot be empty.");
			return;
		}
		boolean rememberPassword = rememberPasswordButton.getSelection();
		TransferSettings userPermissions = new TransferSettings();
		TransferSettings daysBeforeExpiration = new TransferSettings();

		TransferSettings empty = new TransferSettings();

		TransferSettings errorMessage = new TransferSettings();

		new TransferSettings();

		// Filled only by loadServerKey in the BlowFish branch. For other encryption types it is
		// passed to login as it was allocated.
		byte[] key = new byte[16];

		/*
		 * If BlowFish is used, then the client requires a valid key in order to
		 * connect through the encrypted port.
		 */
		if (encryptionType == 1) {
			ClientKey keyHandler = new ClientKey();
			TransferSettings forcedFlag = new TransferSettings();
			TransferSettings noExpire = new TransferSettings();
			Calendar expiration = Calendar.getInstance();
			// The date is reset before loadServerKey so that the expiry check below uses whatever
			// date that call writes into it.
			expiration.set(0, 0, 0, 0, 0, 0);

			if (!keyHandler.loadServerKey(!keyTimeCheckDisabled, userName,
					connection.message, key, forcedFlag, noExpire, expiration,
					errorMessage)) {
				MessageDialog
						.openInformation(
								SAWPlugin.getSharedInstance().getActiveShell2(),
								"Example Versioning Client",
								"A key file is required to connect to server through an encrypted port. The key can be issued on sever side with ServerManager and imported into client side in \"Tools menu > Import Blowfish Key\" menu.");
				return;
			}
			// Reject the key if it can expire and has already expired
			if (noExpire.getBoolValue() == false
					&& expiration.getTimeInMillis() <= System
							.currentTimeMillis()) {
				MessageDialog.openInformation(SAWPlugin.getSharedInstance()
						.getActiveShell2(),
						"Example Versioning Client",
						"The key has expired!");
				return;
			}
		}

		// Results come back through the TransferSettings holders. A non-zero result means failure,
		// and errorMessage holds the text to show.
		int result = connection.login(userName, password, databaseAlias, key,
				userPermissions, daysBeforeExpiration, empty, errorMessage);

		if (result != 0) {
			// When the "empty" flag is set, the failure returns without any message.
			if (!empty.getBoolValue()) {
				// Error opening the database: show the dialog with the help link
				if (result == 16000) {
					HelpLinkErrorDialog dialog = new HelpLinkErrorDialog(errorMessage
							.getStringValue(), this.getShell());
					dialog.open();
				} else {
					MessageDialog.openInformation(SAWPlugin.getSharedInstance()
							.getActiveShell2(),
							"Example Versioning Client",
							errorMessage.getStringValue());
				}
			}
			return;
		}

		// Initialize the directory cache.
		TransferSettings forceFlag = new TransferSettings();
		SAWPluginCommonFunction funcs = new SAWPluginCommonFunction();
		TransferSettings cacheResult = new TransferSettings();
		DirectoryCache fileCache = connection.directoryCache;
		// The flag filled in here is passed to the controller only after a successful set-up.
		if (!funcs.initDirectoryCache(fileCache, forceFlag, cacheResult)) {
			MessageDialog.openError(this.getShell(), "Example Versioning Client", cacheResult.getStringValue());
			return;
		}
		this.connection.setForceFlag(forceFlag.getBoolValue());

		// Remember the login settings after a successful login
		SAWClientSettings settings = new SAWClientSettings();

		// Warn the user of password expiration.
		int daysBeforeCauses = daysBeforeExpiration.getIntValue();
		// No warning for negative counts or more than 7 days. For example, 10 or -1 save the
		// settings at once, while 5 leads to the question below.
		if (daysBeforeCauses == -1 || daysBeforeCauses < 0
				|| daysBeforeCauses > 7) {
			ConfigurationWizard.setUsername(userName);
			ConfigurationWizard.setPassword(password);
			ConfigurationWizard.setDatabaseAlias(databaseAlias);
			ConfigurationWizard.setRememberPassword(rememberPassword);

			settings.setUserName(userName);
			settings.setDatabaseAlias(databaseAlias);
			settings.setRememberPassword(rememberPassword);
			if (rememberPassword) {
				settings.setPassword(password);
			}
			settings.finalize();
			super.okPressed();
			return;
		}
		String question = new StringBuffer("Your password will be expired in ")
				.append(daysBeforeCauses).append(" days. Do you want to change it now?")
				.toString();
		boolean isYes = MessageDialog.openQuestion(this.getShell(),
				"Example Versioning Client", question);
		if (isYes) {
			// The new password is saved only if the change dialog returns OK. If it is cancelled,
			// this dialog stays open with nothing saved.
			ChangePasswordDialog dlg = new ChangePasswordDialog(this.getShell(), this.provider);
			dlg.setPassword(password);
			if (dlg.open() == Window.OK) {
				String newPass = dlg.getPassword();

				ConfigurationWizard.setUsername(userName);
				ConfigurationWizard.setPassword(newPass);
				ConfigurationWizard.setDatabaseAlias(databaseAlias);
				ConfigurationWizard.setRememberPassword(rememberPassword);

				settings.setUserName(userName);
				settings.setDatabaseAlias(databaseAlias);
				settings.setRememberPassword(rememberPassword);
				if (rememberPassword) {
					settings.setPassword(newPass);
				}
				settings.finalize();
				super.okPressed();
			}
		} else {
			// The user declined the change, so the current password is saved as in the no-warning
			// path.
			ConfigurationWizard.setUsername(userName);
			ConfigurationWizard.setPassword(password);
			ConfigurationWizard.setDatabaseAlias(databaseAlias);
			ConfigurationWizard.setRememberPassword(rememberPassword);

			settings.setUserName(userName);
			settings.setDatabaseAlias(databaseAlias);
			settings.setRememberPassword(rememberPassword);
			if (rememberPassword) {
				settings.setPassword(password);
			}
			settings.finalize();
			super.okPressed();
		}
	}

	/**
	 * Uses keyList without a null check, so keyList.size() throws NullPointerException if setKeys
	 * was not called before the dialog area is built.
	 */
	private void populateFields() {
		String alias = UiUtils.getDatabaseAlias(provider);
		// Add all database aliases to the combo
		if (keyList.size() > 0) {
			for (int i = 0; i < keyList.size(); i++) {
				databaseCombo.add((String) keyList.get(i));
			}
		} else {
			databaseCombo.setText("");
		}

		// Search through the combo list and select the default database alias
		if (keyList.size() > 0) {
			int i;
			for (i = 0; i < databaseCombo.getItemCount(); i++) {
				if (alias.compareToIgnoreCase(databaseCombo.getItem(i)) == 0) {
					databaseCombo.select(i);
					break;
				}
			}
			if (i == databaseCombo.getItemCount()) {
				databaseCombo.select(0);
			}
		}

		// Display the encryption type
		if (encryptionType == 0) {
			encryptionStatusLabel.setText("Unencrypted");
			if (null != null) {
				if (null != null) {
					return;
				}
			}
		} else if (encryptionType == 1) {
			encryptionStatusLabel.setText("BlowFish Encrypted");
		} else if (encryptionType == 2) {
			encryptionStatusLabel.setText("SSL Encrypted");
		} else {
			encryptionStatusLabel.setText("Unencrypted");
		}

		// Read user name, password and remember password flag from the client settings
		SAWClientSettings settings = new SAWClientSettings();
		// The password is filled in only when the saved flag says to remember it; otherwise the
		// field is cleared.
		boolean rememberPassword = settings.isRememberPassword();
		userNameText.setText(settings.getUserName());
		if (rememberPassword) {
			passwordText.setText(settings.getPassword());
		} else {
			passwordText.setText("");
		}
		rememberPasswordButton.setSelection(rememberPassword);
	}

	/**
	 * Loads the options at construction, before any widget exists.
	 */
	public LoginDialog(String projectName, Shell shell, SAWPluginController controller,
			boolean disableKeyTimeCheck, SAWPluginProvider provider) {
		super(shell);
		this.projectName = projectName;
		this.connection = controller;
		this.keyTimeCheckDisabled = disableKeyTimeCheck;
		this.provider = provider;
		options = new COption();
		this.options.load();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(new StringBuffer("Project: ").append(projectName).toString());
		// A fixed size set here; it comes before createDialogArea, and the call to centerShell
		// there runs afterwards.
		shell.setSize(300, 200);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 2;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);

		// User name
		Label userNameLabel = new Label(composite, SWT.NONE);
		userNameLabel.setText("User name:");

		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		userNameText = new Text(composite, SWT.BORDER);
		userNameText.setText("");
		userNameText.setLayoutData(data);

		// Password
		Label passwordLabel = new Label(composite, SWT.NONE);
		passwordLabel.setText("Password:");

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		passwordText = new Text(composite, SWT.BORDER);
		passwordText.setEchoChar('*');
		passwordText.setTextLimit(15);
		passwordText.setLayoutData(data);

		// Database alias
		Label databaseAliasLabel = new Label(composite, SWT.NONE);
		databaseAliasLabel.setText("Database:");

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		databaseCombo = new Combo(composite, SWT.NONE);
		databaseCombo.setLayoutData(data);

		// Remember password
		Label spacerLabel = new Label(composite, SWT.NONE);
		spacerLabel.setText("");

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		rememberPasswordButton = new Button(composite, SWT.CHECK);
		rememberPasswordButton.setText("Remember Password");
		rememberPasswordButton.setLayoutData(data);

		// Encryption status
		Label connectionLabel = new Label(composite, SWT.NONE);
		connectionLabel.setText("Encryption Status:");

		data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.heightHint = 30;

		encryptionStatusLabel = new Label(composite, SWT.NONE);
		encryptionStatusLabel.setText("");

		// Must run after every widget above is created, because it writes into all of them.
		populateFields();

		SAWPluginCommonFunction.centerShell(this.getShell());

		return composite;
	}

	/**
	 * Only the integer value of the encryption holder is kept, so later changes to that holder do
	 * not affect the dialog.
	 */
	public void setKeys(StringList keys, TransferSettings encryptionType) {
		this.keyList = keys;
		this.encryptionType = encryptionType.getIntValue();
	}

}
