/*
 * Login page that, on the move to the next page, checks the user name, password and database
 * alias. When keyMode is 1 it also loads a server key. It then logs in through the project's
 * provider session, handles expired or soon-to-expire passwords and initializes the directory
 * cache. Only after all of these succeed does it copy the credentials into ConfigurationWizard and
 * return the mapping page. Any failure shows a message and returns the login page itself, so the
 * wizard does not move. setKeyInfo supplies the key settings and must be called before getNextPage
 * for a keyed login.
 */
package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.dialog.ChangePasswordDialog;
import com.talreren.sawplugin.ui.dialog.HelpLinkErrorDialog;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.ClientKey;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.Calendar;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class LoginPage extends WizardPage
		implements Listener {
	private Text userText;
	
	private Text passwordText;
	
	private Combo databaseCombo;
	
	private Label encryptionLabel;

	private Button rememberButton;
	
	private COption	option;
	
	/**
	 * A value of 1 makes getNextPage load a server key from keyFile before logging in.
	 */
	private int		keyMode;
	
	private String keyFile;
	
	/**
	 * Passed negated to loadServerKey as its first argument.
	 */
	private boolean plainText;

	/**
	 * Runs every check and the login itself each time the wizard asks for the next page, so it has
	 * side effects on the session.
	 */
	public IWizardPage getNextPage() {
		TransferSettings	serverInfo = new TransferSettings();
		String	strUser = userText.getText();
		// Values are trimmed, so a user name made only of spaces counts as empty.
		strUser	= strUser.trim();
		String	strPassword = passwordText.getText();
		strPassword	= strPassword.trim();
		boolean	bRememberPwd = rememberButton.getSelection();
		String	strDatabase = databaseCombo.getText();
		strDatabase	= strDatabase.trim();
		if (strUser.compareToIgnoreCase("") == 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), 
					"Talreren SourceAnywhere for VSS", "The user name cannot be empty.");
			return ConfigurationWizard.getLoginPage();
		}
		// The limit is on bytes in the platform default charset, not on characters. Ten characters
		// that each take two bytes give 20 bytes and are rejected, even though the text box
		// accepts up to 15 characters.
		byte[]	bytes = strPassword.getBytes();
		int		nLength = bytes.length;
		if (nLength > 15) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), 
					"Talreren SourceAnywhere for VSS", "The length of password cannot be larger than 15.");
			return ConfigurationWizard.getLoginPage();
		}
		if (strDatabase.compareToIgnoreCase("") == 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), 
					"Talreren SourceAnywhere for VSS", "The database alias cannot be empty.");
			return ConfigurationWizard.getLoginPage();
		}
		// The provider for the project set by ConfigurationWizard.init; without one, the page
		// stays.
		SAWPluginProvider	provider = SAWPluginProvider.getProvider((IResource) ConfigurationWizard.getProject());
		
		if (provider == null)
			return ConfigurationWizard.getLoginPage();
		
		SAWPluginController	controller = provider.session;
		// Filled by loadServerKey only in key mode 1, but passed to login in every case.
		byte[]	abytKey = new byte[16];
		
		if (keyMode == 1) {
			Calendar calDate;
			ClientKey key = new ClientKey();
			TransferSettings	blowfishKeyStatus = new TransferSettings();
			TransferSettings	bFirstStart = new TransferSettings();
			
			calDate = Calendar.getInstance();
			// Reset before loadServerKey fills in the key's expiry date.
			calDate.set(0, 0, 0, 0, 0, 0);
			if (!key.loadServerKey(!plainText, strUser, keyFile, 
					abytKey, blowfishKeyStatus, bFirstStart, calDate, serverInfo)) {
				MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), 
						"Talreren SourceAnywhere for VSS", "A key file is required to connect to server through an encrypted port. The key can be issued on sever side with ServerManager and imported into client side in \"Tools menu > Import Blowfish Key\" menu.");
				return ConfigurationWizard.getLoginPage();
			}
			// The key is rejected when this is not a first start and its expiry is at or before
			// the current time.
			if ((bFirstStart.getBoolValue() == false) && (calDate.getTimeInMillis() <= System.currentTimeMillis())) {
				MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), 
						"Talreren SourceAnywhere for VSS", "The key has expired!");
				return ConfigurationWizard.getLoginPage();
			}
		}
		TransferSettings	bIsExpired = new TransferSettings();
		TransferSettings	expiryDays = new TransferSettings();
		TransferSettings	bPasswordExpired = new TransferSettings();
		TransferSettings	bPasswordWillExpired = new TransferSettings();
		
		if (controller == null) return ConfigurationWizard.getLoginPage();
		// After a failed login, no message is shown here when the password has already expired. A
		// password about to expire gets the help-link dialog, and any other failure shows the
		// server message.
		if ((!controller.login(provider, strUser, strPassword, strDatabase, abytKey, 
				bIsExpired, expiryDays, bPasswordExpired, serverInfo, bPasswordWillExpired, getShell()))) {
			if (bPasswordExpired.getBoolValue() == false) {
				if (bPasswordWillExpired.getBoolValue() == true) {
					new HelpLinkErrorDialog(
							  serverInfo.getStringValue(),
							  getShell()).open();
				} else {
					MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS", serverInfo.getStringValue());
				}
			}
			return ConfigurationWizard.getLoginPage();
		}			
		// An expired password must be changed before going on; cancelling the dialog keeps the
		// page, and the new password replaces strPassword so that it is the one stored.
		if (bIsExpired.getBoolValue() == true) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), 
					"Talreren SourceAnywhere for VSS", serverInfo.getStringValue());
			boolean bResult = false;
			ChangePasswordDialog dlg = new ChangePasswordDialog(getShell(), provider);
			dlg.setPassword(strPassword);
			if (dlg.open() == 0) {
				bResult = true;
				strPassword = dlg.getPassword();
			}
			if (!bResult) return ConfigurationWizard.getLoginPage();
		} else {
			// Offers a change only from 0 to 7 days: 3 prompts, while 8 or -1 does not.
			int nDays = expiryDays.getIntValue();
			if ((nDays != -1) && (nDays >= 0) && (nDays <= 7)) {
				boolean bChangePwd = MessageDialog.openQuestion(getShell(),
						"Talreren SourceAnywhere for VSS",
						"Your password will be expired in " + nDays + " days. Do you want to change it now?");
				if (bChangePwd) {
					ChangePasswordDialog dlg = new ChangePasswordDialog(getShell(), provider);
					
					boolean	bResult = false;
					dlg.setPassword(strPassword);
					if (dlg.open() == 0) {
						bResult = true;
						strPassword = dlg.getPassword();
					}
					if (!bResult) return ConfigurationWizard.getLoginPage();
				}
			}
		}
		TransferSettings	bForceOverwrite = new TransferSettings();
		SAWPluginCommonFunction	commonFunc = new SAWPluginCommonFunction();
		TransferSettings	cacheMessage = new TransferSettings();
		// On failure, the message shown is the one initDirectoryCache left in cacheMessage.
		if (!commonFunc.initDirectoryCache(controller.directoryCache, bForceOverwrite, cacheMessage)) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS", cacheMessage.getStringValue());
			return ConfigurationWizard.getLoginPage();
		} else {
			// The force flag produced by cache initialization is handed to the controller before
			// the credentials are stored.
			controller.setForceFlag(bForceOverwrite.getBoolValue());
			
			// The credentials reach ConfigurationWizard only here, after every check has passed.
			ConfigurationWizard.setUsername(strUser);
			ConfigurationWizard.setPassword(strPassword);
			ConfigurationWizard.setDatabaseAlias(strDatabase);
			ConfigurationWizard.setRememberPassword(bRememberPwd);
			return ConfigurationWizard.getMappingPage();
		}
	}

	/**
	 * For the four input widgets, the error message follows isPageValid, which returns true, so
	 * the message is cleared; the buttons are refreshed only while this page is current.
	 */
	public void handleEvent(Event event) {
		if (event.widget == userText || event.widget == databaseCombo || event.widget == passwordText || event.widget == rememberButton) {
			TransferSettings	strMessage = new TransferSettings();
			if (!isPageValid()) {
				setErrorMessage(strMessage.getStringValue());
			} else {
				setErrorMessage(null);
			}
		}

		if (isCurrentPage()) {
			getWizard().getContainer().updateButtons();
		}
	}

	/**
	 * Builds a two-column grid with one label and one input per row. The user name comes from the
	 * provider first and falls back to the saved settings when empty.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		Label label;
		SAWClientSettings	settings = new SAWClientSettings();
		GridData	gd;
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);

		label =new Label(container, SWT.NONE);
		label.setText("&User Name: ");

		userText = new Text(container, SWT.BORDER | SWT.SINGLE );
		IProject	project = ConfigurationWizard.getProject();
		SAWPluginProvider	provider = SAWPluginProvider.getProvider((IResource) project);
		String	strUser;
		strUser	= UiUtils.getUsername(provider);
		if (strUser.compareToIgnoreCase("") == 0) {
			strUser = settings.getUserName();
		}
		userText.setText(strUser);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		userText.setLayoutData(gd);
		userText.addListener(SWT.Modify, this);

		label = new Label(container, SWT.NONE);
		label.setText("Pass&word: ");
		boolean	bRememberPwd = settings.isRememberPassword();
		passwordText = new Text(container, SWT.BORDER | SWT.SINGLE);
		passwordText.setEchoChar('*');
		// Limits characters, whereas getNextPage limits the encoded bytes to 15.
		passwordText.setTextLimit(15);
		// The saved password is filled in only when remember was set in the saved settings, and
		// the checkbox mirrors that same flag.
		if (bRememberPwd) {
			passwordText.setText(settings.getPassword());
		}
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		passwordText.setLayoutData(gd);
		passwordText.addListener(SWT.Modify, this);

		label = new Label(container, SWT.NONE);
		label.setText("&Database: ");
		// Read-only and empty here; other code can fill it through getDatabaseCombo.
		databaseCombo = new Combo(container, SWT.READ_ONLY);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		databaseCombo.setLayoutData(gd);
		databaseCombo.addListener(SWT.Selection, this);
        
		label = new Label(container, SWT.NONE);
		label.setText("");
		rememberButton = new Button(container, SWT.CHECK);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		rememberButton.setText("&Remember Password");
		rememberButton.setSelection(bRememberPwd);
		rememberButton.setLayoutData(gd);
		rememberButton.addListener(SWT.Selection, this);

		label = new Label(container, SWT.NONE);
		label.setText("Encryption status: ");
		encryptionLabel = new Label(container, SWT.NONE);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		encryptionLabel.setLayoutData(gd);
		
		if (isCurrentPage()) {
			getWizard().getContainer().updateButtons();
		}
		// Registers the finished composite as the page control that the wizard shows.
		setControl(container);
	}

	/**
	 * The first argument becomes the description, and the title is set again after the superclass
	 * call. The options are loaded once, when the page is built.
	 */
	public LoginPage(String description, String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		setDescription(description);
		setTitle(title);
		option = new COption();
		option.load();
	}

	/**
	 * Lets the Next button follow isPageValid.
	 */
	public boolean canFlipToNextPage() {
		return isPageValid();
	}

	private boolean isPageValid() {
		return true;
	}
	
	/**
	 * Stores the key settings that getNextPage reads for the server key.
	 */
	public void setKeyInfo(int keyMode, String keyFile, boolean plainText) {
		this.keyMode = keyMode;
		this.keyFile = keyFile;
		this.plainText = plainText;
	}

	/**
	 * Exposes the label so other code can show the encryption status.
	 */
	public Label getEncryptionLabel() {
		return encryptionLabel;
	}

	public Combo getDatabaseCombo() {
		return databaseCombo;
	}
}
