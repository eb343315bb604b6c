/*
 * Collects server, port and proxy settings, connects to the server with them, and prepares the
 * login page from the result. The constructor loads saved proxy options. createControl builds the
 * widgets, fills the server and port combos from recorded successful connections and fills the
 * ProxyTypeMap tables. handleEvent enables the proxy fields for the chosen proxy type. getNextPage
 * checks the input, connects, checks the trial state, stores the settings in ConfigurationWizard
 * and passes the database aliases to the login page. It reads ProxyTypeMap through findKey, so it
 * relies on createControl having run map() first.
 */
package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.mapenum.ProxyTypeMap;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.CertEntryList;
import com.talreren.sourceanywhere.DynamCAClientSetting;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.TeamException;

/**
 * First page of the share wizard. getNextPage maps the project to the provider and connects the
 * way ServerConnectionDialog does, then hands the database aliases and the key information to the
 * login page. Returning this page keeps the user here.
 */
public class ServerConnectionPage extends WizardPage implements Listener {
	private Combo serverCombo;

	private Combo portCombo;

	private Combo proxyTypeCombo;

	private Text proxyServerText;

	private Text proxyPortText;

	private Text proxyUserText;

	private Text proxyPasswordText;

	/**
	 * Saved proxy settings, loaded in the constructor so createControl can preselect the proxy
	 * type and prefill the fields.
	 */
	private COption option;

	public IWizardPage getNextPage() {
		String strServer = serverCombo.getText().trim();
		// After trim, a name made only of spaces counts as empty. Each failed check returns this,
		// so the wizard stays on this page.
		if (strServer.compareToIgnoreCase("") == 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
					"Talreren SourceAnywhere for VSS", "The server name cannot be empty.");
			return this;
		}
		String strPort = portCombo.getText().trim();
		if (strPort.compareToIgnoreCase("") == 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
					"Talreren SourceAnywhere for VSS", "The port cannot be empty.");
			return this;
		}
		// This turns the combo index back into a proxy code. With no selection the index is -1,
		// and findKey gives -1 because no slot holds that value. Since -1 is not 0, the proxy port
		// is then checked as if a proxy were used.
		int nProxyType = ProxyTypeMap.findKey(proxyTypeCombo.getSelectionIndex());
		String strProxyServer = proxyServerText.getText().trim();
		String strProxyPort = proxyPortText.getText().trim();
		String strProxyUser = proxyUserText.getText().trim();
		String strProxyPassword = proxyPasswordText.getText().trim();
		// For example, "8080" gives 8080 and passes, "abc" gives 0 and "70000" gives 70000, and
		// both fail. An empty proxy port gives 0 but only fails when a proxy type other than None
		// is chosen.
		int nPort = toPort(strPort);
		int nProxyPort = toPort(strProxyPort);
		// the proxy port is only checked when a proxy is used
		if (nPort < 1 || nPort > 65535 || (nProxyType != 0 && (nProxyPort < 1 || nProxyPort > 65535))) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
					"Talreren SourceAnywhere for VSS", "The port must be between 1 and 65535");
			return this;
		}
		// Only the boolean result is used here. The filled list is not kept by this method.
		if (!DynamCAClientSetting.loadCertificates(new CertEntryList())) {
			MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS",
					"Failed to get all root certificate files.");
			return this;
		}
		// The login page and the finish work on the provider's own controller, so the project is
		// mapped before connecting. Cancelling the wizard unmaps it again.
		SAWPluginController controller;
		try {
			RepositoryProvider.map(ConfigurationWizard.getProject(), SAWPluginProvider.PROVIDER_ID);
			// A TeamException from either the mapping or the connect shows its message and keeps
			// the wizard on this page.
			controller = SAWPluginProvider.getProvider((IResource) ConfigurationWizard.getProject()).connect();
		} catch (TeamException e) {
			MessageDialog.openError(getShell(), "Talreren SourceAnywhere for VSS", e.getMessage());
			return this;
		}
		// Holders that connectToServer fills. canceled and errorMessage are passed again to
		// listDatabases below.
		TransferSettings encryptionType = new TransferSettings();
		TransferSettings trial = new TransferSettings();
		TransferSettings trialDays = new TransferSettings();
		TransferSettings cacheServer = new TransferSettings();
		TransferSettings canceled = new TransferSettings();
		TransferSettings errorMessage = new TransferSettings();
		// Proxy authentication is requested only when a proxy user name was entered. Any nonzero
		// return is failure, and the text in errorMessage is shown.
		if (controller.connectToServer(strServer, nPort, encryptionType, trial, trialDays, cacheServer, nProxyType,
				strProxyServer, nProxyPort, strProxyUser.compareToIgnoreCase("") != 0, strProxyUser,
				strProxyPassword, canceled, errorMessage) != 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
					"Talreren SourceAnywhere for VSS", errorMessage.getStringValue());
			return this;
		}
		controller.message = strServer;
		// A value of -1 stops here. From 0 to 7 the user gets a warning and the method continues:
		// 5 shows "expire in 5 days". A value of 8 or more, or below -1, shows nothing.
		if (trial.getBoolValue()) {
			int nDays = trialDays.getIntValue();
			if (nDays == -1) {
				MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
						"Talreren SourceAnywhere for VSS", "Your trial license has expired");
				return this;
			} else if (nDays >= 0 && nDays <= 7) {
				MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
						"Talreren SourceAnywhere for VSS", "Your trial license will expire in " + nDays + " days");
			}
		}
		// The connection is recorded only after the connect and the trial check succeed. The next
		// createControl then lists it in the server and port combos.
		SAWClientSettings settings = new SAWClientSettings();
		settings.recordSuccessConnect(strServer, nPort);
		settings.finalize();
		ConfigurationWizard.setServer(strServer);
		ConfigurationWizard.setPort(nPort);
		// The proxy type is stored as its combo text, such as "Socks5", not as its code. The proxy
		// port is stored as the entered string.
		ConfigurationWizard.setProxyType(proxyTypeCombo.getText().trim());
		ConfigurationWizard.setProxyServer(strProxyServer);
		ConfigurationWizard.setProxyPort(strProxyPort);
		ConfigurationWizard.setProxyUsername(strProxyUser);
		ConfigurationWizard.setProxyPassword(strProxyPassword);

		StringList aliases = new StringList();
		// Getting zero aliases also counts as failure, and the dialog then shows whatever
		// errorMessage holds.
		if (controller.listDatabases(aliases, canceled, errorMessage) != 0 || aliases.size() <= 0) {
			MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(),
					"Talreren SourceAnywhere for VSS", errorMessage.getStringValue());
			return this;
		}
		// The wizard creates the later pages only when they are shown, and the login page is
		// filled here, before it is shown.
		LoginPage loginPage = ConfigurationWizard.getLoginPage();
		if (loginPage.getControl() == null)
			loginPage.createControl(getControl().getParent());
		getControl().getParent().layout(true); // the wizard sizes only the page controls it creates itself
		// The encryption type, server name and cache flag from connectToServer go to the login
		// page for its key handling.
		loginPage.setKeyInfo(encryptionType.getIntValue(), strServer, cacheServer.getBoolValue());
		loginPage.getDatabaseCombo().removeAll();
		for (int i = 0; i < aliases.size(); i++)
			loginPage.getDatabaseCombo().add((String) aliases.get(i));
		// Index 0 exists because the check above rejects an empty alias list.
		loginPage.getDatabaseCombo().select(0);
		// Code 1 means BlowFish and 2 means SSL. Any other value is shown as unencrypted.
		if (encryptionType.getIntValue() == 1)
			loginPage.getEncryptionLabel().setText("BlowFish Encrypted");
		else if (encryptionType.getIntValue() == 2)
			loginPage.getEncryptionLabel().setText("SSL Encrypted");
		else
			loginPage.getEncryptionLabel().setText("Unencrypted");
		return loginPage;
	}

	/**
	 * Text that is not a number gives 0, which the range checks reject.
	 */
	private static int toPort(String strPort) {
		try {
			return Integer.parseInt(strPort);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * None leaves every proxy field disabled, Socks4 enables server and port, Socks5 and Http
	 * also enable user name and password.
	 */
	public void handleEvent(Event event) {
		// Index 0 is None. With no selection the index is -1, and all four fields are disabled.
		int nIndex = proxyTypeCombo.getSelectionIndex();
		proxyServerText.setEnabled(nIndex > 0);
		proxyPortText.setEnabled(nIndex > 0);
		proxyUserText.setEnabled(nIndex > 1);
		proxyPasswordText.setEnabled(nIndex > 1);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		container.setLayout(layout);

		new Label(container, SWT.NONE).setText("&Server: ");
		serverCombo = new Combo(container, SWT.NONE);
		serverCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(container, SWT.NONE).setText("&Port: ");
		portCombo = new Combo(container, SWT.NONE);
		portCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Earlier successful connections, the latest selected.
		SAWClientSettings settings = new SAWClientSettings();
		for (int i = 0; i < settings.getSuccessConnectCount(); i++) {
			serverCombo.add(settings.getSuccessConnectServer(i));
			portCombo.add(String.valueOf(settings.getSuccessConnectPort(i)));
		}
		// With no recorded connections this selects -1. SWT ignores an out-of-range index, so the
		// combos stay empty.
		serverCombo.select(serverCombo.getItemCount() - 1);
		portCombo.select(portCombo.getItemCount() - 1);

		new Label(container, SWT.NONE).setText("Proxy type:");
		// map() must run before the findValue calls below. It also fills the table that
		// getNextPage later reads through findKey. The mapping is the identity, so the four
		// entries go to indexes 0 to 3 in order.
		ProxyTypeMap.map();
		proxyTypeCombo = new Combo(container, SWT.READ_ONLY);
		proxyTypeCombo.add("None", ProxyTypeMap.findValue(0));
		proxyTypeCombo.add("Socks4", ProxyTypeMap.findValue(1));
		proxyTypeCombo.add("Socks5", ProxyTypeMap.findValue(2));
		proxyTypeCombo.add("Http", ProxyTypeMap.findValue(3));
		proxyTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		proxyTypeCombo.addListener(SWT.Selection, this);
		proxyServerText = createProxyText(container, "Server name:", SWT.BORDER);
		proxyPortText = createProxyText(container, "Port:", SWT.BORDER);
		proxyUserText = createProxyText(container, "User name:", SWT.BORDER);
		proxyPasswordText = createProxyText(container, "Password:", SWT.PASSWORD | SWT.BORDER);

		// This turns the saved proxy code into a combo index. A code outside 0 to 3 gives -1,
		// which select ignores, so nothing is selected and handleEvent disables every proxy field.
		proxyTypeCombo.select(ProxyTypeMap.findValue(option.getProxyType()));
		if (proxyTypeCombo.getSelectionIndex() > 0) {
			proxyServerText.setText(option.getProxyServer());
			proxyPortText.setText(option.getProxyPort());
		}
		if (proxyTypeCombo.getSelectionIndex() > 1) {
			proxyUserText.setText(option.getProxyUserName());
			proxyPasswordText.setText(option.getProxyPassword());
		}
		// The event argument is not used. This call applies the enable rules to the initial
		// selection.
		handleEvent(null);
		setControl(container);
	}

	/**
	 * Each call adds a caption label and then a text that fills the second column, so every field
	 * keeps its own row in the two-column grid.
	 */
	private static Text createProxyText(Composite container, String caption, int style) {
		new Label(container, SWT.NONE).setText(caption);
		Text text = new Text(container, style);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return text;
	}

	/**
	 * The first argument is the description, not the page name, as for LoginPage.
	 */
	public ServerConnectionPage(String description, String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		setDescription(description);
		setTitle(title);
		// The options are loaded here because createControl reads them before any user input.
		option = new COption();
		option.load();
	}

	/**
	 * The container asks this on every button update, so it must not call getNextPage, which
	 * connects.
	 */
	public boolean canFlipToNextPage() {
		return isPageComplete();
	}
}
