/*
 * Collects a server address and optional proxy settings, checks them, and connects through the
 * project's SAWPluginController. A successful connect saves the proxy options, the connection
 * history and the ConfigurationWizard values, then closes the dialog. createDialogArea builds the
 * widgets and fills the server and port combos from the stored history and the proxy fields from
 * the COption loaded in the constructor. The Connect, Cancel and Option buttons are created in
 * initializeBounds, because createButton is overridden to return null. The Option button resizes
 * the shell to show or hide the proxy group, and changing the proxy type swaps the field contents
 * through per-type saved strings.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.mapenum.ProxyTypeMap;
import com.talreren.sawplugin.ui.ConfigurationWizard;
import com.talreren.sourceanywhere.CertEntryList;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.DynamCAClientSetting;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ServerConnectionDialog extends Dialog implements SelectionListener
{
	/**
	 * loadServerList adds items to serverCombo and portCombo in pairs at the same index, so index
	 * i in both combos is one history entry.
	 */
	private Combo serverCombo;
	private Combo portCombo;

///////////////////////////////////////////////////////////////////////////////////////////////////	
	private Button optionsButton;
	/**
	 * True means the proxy controls are hidden and the shell is collapsed to 150 high. It starts
	 * true, matching configureShell and loadServerList.
	 */
	private boolean optionsCollapsed;
	
	private Group proxyGroup;

	private Combo proxyTypeCombo;	
	private Text proxyServerText;	
	private Text proxyPortText;	
	private Text proxyUserText;	
	private Text proxyPasswordText;
	
	String emptyServerName = "";
	String emptyProxyServer = "";
	String emptyProxyPort = "";
	String emptyProxyUser = "";
	
	/**
	 * These are per-type copies of the proxy fields: they are written when the type combo leaves a
	 * type and read back when it returns to it, and loadProxySettings seeds the set for the stored
	 * type. Socks4 keeps only server and port because its user and password fields are disabled.
	 */
	String savedSocks4Server = "";
	String savedSocks4Port = "";
	String savedNoneServer = "";
	String savedNonePort = "";
	String savedSocks5Server = "";
	String savedSocks5Port = "";
	String savedSocks5User = "";
	String savedSocks5Password = "";
	String savedHttpServer = "";
	String savedHttpPort = "";
	String savedHttpUser = "";
	String savedHttpPassword = "";
	/**
	 * Holds the combo index of the type whose values are in the text fields. It stays -1 until
	 * loadProxySettings sets it, and widgetSelected uses it to choose which saved set to write.
	 */
	int lastProxyType = -1;
	
	private Label proxyTypeLabel;
	private Label serverNameLabel;
	private Label serverPortLabel;
	private Label userLabel;
	private Label passwordLabel;
	
	
	/**
	 * Kept from configureShell so widgetSelected can resize the shell when the options panel opens
	 * or closes.
	 */
	private Shell dialogShell;
///////////////////////////////////////////////////////////////////////////////////////////////////	

	private COption clientOptions;

	private String serverName = "";
	private String serverPort = "";

	/**
	 * okPressed copies the combo index (0 to 3) into this field; it is passed to connectToServer
	 * and stored in COption as the proxy type.
	 */
	private int proxyType = 0;
	private String proxyServer = "";
	private String proxyPort = "";
	private String proxyUser = "";
	private String proxyPassword = "";
	
	private SAWPluginController projectContext;
	

	private String projectName;
	
	/**
	 * okPressed sets both public fields from connectToServer output on every attempt that reaches
	 * the server call, whether it succeeds or fails.
	 */
	public TransferSettings licenseStatus = null;
	public boolean licensed = false;

///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void okPressed()
	{	try
	{
		// Each early return leaves the dialog open with the user's input so it can be corrected;
		// only the final super.okPressed closes it.
		int port;
		
		serverName = serverCombo.getText().trim();
		if(serverName.compareToIgnoreCase("") == 0)
		{	MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", "The server name cannot be empty.");
			return;
		}

		serverPort = portCombo.getText().trim();
		
		
		if(serverPort.compareToIgnoreCase("") == 0)
		{	MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", "The port cannot be empty.");
			return;
		}
		// A non-numeric port becomes 0 and fails the range check below. For example, "80a" gives
		// 0, and "70000" parses but is above 65535; both show the same message.
		try
		{	port = Integer.parseInt(serverPort);
		}
		catch(Exception e)
		{	port = 0;
		}
		if (port < 1 || port > 65535)
		{	MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", "The port must be between 1 and 65535");
			return;
		}
		
		// The combo index is copied into proxyType unchanged; any index outside 0 to 3 fails the
		// assertion.
		if(proxyTypeCombo.getSelectionIndex() == 0)
		{
			proxyType = 0;
		}
		
		else
		{	if(proxyTypeCombo.getSelectionIndex() == 1)
			{
				proxyType = 1;
			}
			else
			{	if(proxyTypeCombo.getSelectionIndex() == 2)
				{
					proxyType = 2;
				}
				else
				{	if(proxyTypeCombo.getSelectionIndex() == 3)
					{
						proxyType = 3;
					}
					else
					{	Assert.isTrue(false, "205, 39");
					}
				}
			}
		}
		
		// All four proxy values are trimmed, including the password, so leading or trailing spaces
		// in it are dropped.
		proxyServer = proxyServerText.getText();
		proxyServer = proxyServer.trim();
			
		proxyPort = proxyPortText.getText();
		proxyPort = proxyPort.trim();
			
		proxyUser = proxyUserText.getText();
		proxyUser = proxyUser.trim();
			
		proxyPassword = proxyPasswordText.getText();
		proxyPassword = proxyPassword.trim();
		
		TransferSettings settings = new TransferSettings();
		TransferSettings ts_1 = new TransferSettings();
		TransferSettings ts_2 = new TransferSettings();
		CertEntryList certificates = new CertEntryList();
		
		int status;
		// The root certificates must load before any connect is tried; if they fail, the dialog
		// stays open.
		if(!DynamCAClientSetting.loadCertificates(certificates))
		{
			MessageDialog.openInformation(getShell(), "Talreren SourceAnywhere for VSS", "Failed to get all root certificate files.");
			return;
		}
		
		int portInt = 0;
		// An empty or non-numeric proxy port becomes 0; when the type is None it is passed as 0
		// without any range check.
		try
		{	portInt = Integer.parseInt(proxyPort);
		}
		catch(Exception e)
		{	portInt = 0;
		}
		
		// the proxy port is only checked when a proxy is used
		if (((proxyTypeCombo.getSelectionIndex() != 0) && (portInt < 1 || portInt >65535)))
		{	MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", "The port must be between 1 and 65535");
			return;
		}
		
		// Proxy credentials count as supplied only when the user name is non-blank; a password
		// alone does not set this flag.
		boolean userPasswordAvailable = true;
		if(proxyUser.compareToIgnoreCase("") == 0)
		{	userPasswordAvailable = false;
		}
		
		TransferSettings error = new TransferSettings();
		TransferSettings proxyExpireDays = new TransferSettings();
		TransferSettings isLicensed = new TransferSettings();
		// connectToServer reports through the TransferSettings objects passed in: error holds the
		// message shown on failure, ts_1 and isLicensed feed the public fields, and ts_2 and
		// proxyExpireDays drive the trial check. A status of 0 means success.
		status = projectContext.connectToServer(serverName, port, ts_1, ts_2, proxyExpireDays, isLicensed, proxyType, proxyServer, portInt, userPasswordAvailable, proxyUser, proxyPassword, settings, error);
		
		boolean result = true;
		if(status == 0)
			result = true;
		else
			result = false;
		
		// These are set before the result is checked, so a caller sees them even after a failed
		// connect that keeps the dialog open.
		licenseStatus = ts_1;
		this.licensed = isLicensed.getBoolValue();
		
		String msg;
		if(result == false)
		{	MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", error.getStringValue());
			return;
		}
		
		// The proxy options are saved as soon as the connect succeeds, before the trial check, so
		// they persist even when an expired trial keeps the dialog open.
		clientOptions.setProxyType(proxyType);
		clientOptions.setProxyServer(proxyServer);
		clientOptions.setProxyPort(proxyPort);
		clientOptions.setProxyUserName(proxyUser);
		clientOptions.setProxyPassword(proxyPassword);
		clientOptions.save();
		
		projectContext.message = serverName;
		
		// This local hides the licensed field and reads ts_2, not isLicensed. A days value of -1
		// shows the expiry message and returns without closing. A value from 0 to 7 shows a
		// warning, such as "Your trial license will expire in 3 days" for 3, and then continues;
		// any other value continues silently.
		boolean licensed = ts_2.getBoolValue();
		if(licensed == true)
		{	int days = proxyExpireDays.getIntValue();
			if(days == -1)
			{
				MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", "Your trial license has expired");
				return;
			}
			else if(days >= 0 && days <= 7)
			{
				msg = "Your trial license will expire in ";
				msg += days;
				msg += " days";

				MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Talreren SourceAnywhere for VSS", msg);
			}
		}
		
		// record connect server history
		SAWClientSettings clientSettings = new SAWClientSettings();
		// The entry is recorded only after a successful, non-expired connect; loadServerList reads
		// this history the next time the dialog opens.
		clientSettings.recordSuccessConnect(serverName, port);
		
		// set configuration
		ConfigurationWizard.setServer(serverName);
		ConfigurationWizard.setPort(port);
		
		// ConfigurationWizard receives the proxy type as the combo's label text, while COption
		// above received the numeric index.
		ConfigurationWizard.setProxyType(proxyTypeCombo.getText().trim());
		ConfigurationWizard.setProxyServer(proxyServer);
		ConfigurationWizard.setProxyPort(proxyPort);
		ConfigurationWizard.setProxyUsername(proxyUser);
		ConfigurationWizard.setProxyPassword(proxyPassword);
		
		super.okPressed();
}
	catch(Exception ex)
	{	throw ex;
	}

}


///////////////////////////////////////////////////////////////////////////////////////////////////
	public void widgetSelected(SelectionEvent e)
	{
		// Flips optionsCollapsed and resizes the shell: 450 by 250 with the proxy group shown, 450
		// by 150 with it hidden. The button label shows which way the next click goes.
		if(e.getSource()==optionsButton)
		{
			optionsCollapsed = ! optionsCollapsed;
		
			if(optionsCollapsed == false)
			{
				dialogShell.setSize(450, 250);
				optionsButton.setText("Option<<");
				setProxyControlsVisible(true);
			}
			else
			{
				dialogShell.setSize(450, 150);
				optionsButton.setText("Option>>");
				setProxyControlsVisible(false);
			}
		}
		else if(e.getSource() == proxyTypeCombo)
		{
			// The current field text is stored into the saved set for lastProxyType, and
			// lastProxyType then moves to the new index. For example, on Socks5 with server "p"
			// and port "1080", switching to Http stores "p" and "1080" in the Socks5 set and fills
			// the fields from the Http set; switching back restores "p" and "1080". Leaving None
			// saves nothing, and a lastProxyType outside 0 to 3 is never changed here.
			int index = proxyTypeCombo.getSelectionIndex();
			
			if (lastProxyType == 0)
			{	lastProxyType = index;
			}
			else
			{
				if (lastProxyType == 1)
				{
					savedSocks4Server = proxyServerText.getText();
					savedSocks4Port = proxyPortText.getText();
					lastProxyType = index;
				}
				else
				{
					if (lastProxyType == 2)
					{
						savedSocks5Server = proxyServerText.getText();
						savedSocks5Port = proxyPortText.getText();
						savedSocks5User = proxyUserText.getText();
						savedSocks5Password = proxyPasswordText.getText();
						lastProxyType = index;
					}
					else
					{
						if (lastProxyType == 3)
						{	savedHttpServer = proxyServerText.getText();
							savedHttpPort = proxyPortText.getText();
							savedHttpUser = proxyUserText.getText();
							savedHttpPassword = proxyPasswordText.getText();
							lastProxyType = index;
						}
					}
				}
			}
			
			// Clearing first keeps a disabled field from showing text left over from the previous
			// type; None and Socks4 leave user and password empty.
			proxyServerText.setText("");
			proxyPortText.setText("");
			
			proxyUserText.setText("");
			proxyPasswordText.setText("");
			
			if(index == 0) //None
			{	proxyUserText.setEnabled(false);
				proxyPasswordText.setEnabled(false);
				
				proxyServerText.setEnabled(false);
				proxyPortText.setEnabled(false);
			}
			else if(index == 1) //Socks4
			{	proxyUserText.setEnabled(false);
				proxyPasswordText.setEnabled(false);
				
				proxyServerText.setEnabled(true);
				proxyPortText.setEnabled(true);
				
				proxyServerText.setText(savedSocks4Server);
				proxyPortText.setText(savedSocks4Port);
			}
			else if(index == 2) //Socks5
			{	proxyUserText.setEnabled(true);
				proxyPasswordText.setEnabled(true);
				
				proxyServerText.setEnabled(true);
				proxyPortText.setEnabled(true);

				proxyServerText.setText(savedSocks5Server);
				proxyPortText.setText(savedSocks5Port);
				proxyUserText.setText(savedSocks5User);
				proxyPasswordText.setText(savedSocks5Password);
			}
			else if(index == 3) //Http
			{	proxyUserText.setEnabled(true);
				proxyPasswordText.setEnabled(true);
				
				proxyServerText.setEnabled(true);
				proxyPortText.setEnabled(true);

				proxyServerText.setText(savedHttpServer);
				proxyPortText.setText(savedHttpPort);
				proxyUserText.setText(savedHttpUser);
				proxyPasswordText.setText(savedHttpPassword);
			}
		}
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	private void loadServerList()
	{
		// Fills both combos from the successful-connect history, skips entries with an empty
		// server, and selects the last entry added. For example, three entries where the second
		// has an empty server give count 2, items at 0 and 1, and index 1 selected. An empty
		// history leaves both combos blank.
		SAWClientSettings settings= new SAWClientSettings();
		int max = settings.getSuccessConnectCount();
		int nPos = 0;
		
		if(max <= 0)
		{	serverCombo.setText("");
			portCombo.setText("");
		}
		
		int count = 0;
		String tempServer = "";
		String tempPort = "";
		
		for(int i = 0; i < max; i++)
		{	tempServer = settings.getSuccessConnectServer(i);
			tempPort = String.valueOf(settings.getSuccessConnectPort(i));
			
			if(tempServer.compareToIgnoreCase("") == 0)
			{	continue;
			}
			if(tempPort.compareToIgnoreCase("") == 0)
			{	continue;
			}
			
			count++;
			// nPos is always count - 1, so each kept entry is appended after the previous one in
			// both combos.
			nPos = count - 1;
			serverCombo.add(tempServer, nPos);
			portCombo.add(tempPort, nPos);
		}
		
		if(count <= 0 || serverCombo.getItemCount() <= 0)
		{	serverCombo.setText("");
			portCombo.setText("");
		}
		else
		{	count = count - 1;
			serverCombo.select(count);
			portCombo.select(count);
		}
		// Runs after the history is loaded, so the proxy fields are filled before the panel is
		// first shown.
		loadProxySettings();
		setProxyControlsVisible(false);
	}
///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void loadProxySettings()
	{
		int temp = clientOptions.getProxyType();
		// The stored proxy type is turned into a combo index through ProxyTypeMap. The combo was
		// filled through the same mapping.
		int index = ProxyTypeMap.findValue(temp);
		
		// lastProxyType is set here so the first type change saves the loaded values under the
		// correct type.
		proxyTypeCombo.select(index);
		lastProxyType = index;
		
		// Each branch enables the fields its type uses, fills them from COption and copies them
		// into that type's saved set, so switching away and back restores the stored values. The
		// None branch leaves the fields as they were created.
		if(proxyTypeCombo.getSelectionIndex() == 0) //none type
		{	proxyServerText.setEnabled(false);
			proxyPortText.setEnabled(false);
			
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);
		}
		else if(proxyTypeCombo.getSelectionIndex() == 1) //socks4
		{	
			proxyServerText.setEnabled(true);
			proxyPortText.setEnabled(true);
			
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);
			
			proxyServerText.setText(clientOptions.getProxyServer());
			proxyPortText.setText(clientOptions.getProxyPort());
			
			savedSocks4Server = proxyServerText.getText();
			savedSocks4Port = proxyPortText.getText();			
		}
		else if(proxyTypeCombo.getSelectionIndex() == 2) //socks5
		{	
			proxyServerText.setEnabled(true);
			proxyPortText.setEnabled(true);
			
			proxyUserText.setEnabled(true);
			proxyPasswordText.setEnabled(true);

			proxyServerText.setText(clientOptions.getProxyServer());
			proxyPortText.setText(clientOptions.getProxyPort());
			
			proxyUserText.setText(clientOptions.getProxyUserName());
			proxyPasswordText.setText(clientOptions.getProxyPassword());
			
			savedSocks5Server = proxyServerText.getText();
			savedSocks5Port = proxyPortText.getText();
			savedSocks5User = proxyUserText.getText();
			savedSocks5Password = proxyPasswordText.getText();	
		}
		else if(proxyTypeCombo.getSelectionIndex() == 3) //http
		{	
			proxyServerText.setEnabled(true);
			proxyPortText.setEnabled(true);

			proxyUserText.setEnabled(true);
			proxyPasswordText.setEnabled(true);
			
			proxyServerText.setText(clientOptions.getProxyServer());
			proxyPortText.setText(clientOptions.getProxyPort());
			
			proxyUserText.setText(clientOptions.getProxyUserName());
			proxyPasswordText.setText(clientOptions.getProxyPassword());

			savedHttpServer = proxyServerText.getText();
			savedHttpPort = proxyPortText.getText();
			savedHttpUser = proxyUserText.getText();
			savedHttpPassword = proxyPasswordText.getText();			
		}
	}
///////////////////////////////////////////////////////////////////////////////////////////////////
	public ServerConnectionDialog(String projectName, Shell parentShell, SAWPluginController projectContext)
	{
		// COption is loaded here, before any widget exists, because createDialogArea reads it
		// through loadServerList and loadProxySettings.
		super(parentShell);
		
		this.projectContext = projectContext;
	
		this.projectName = projectName;
	
		optionsCollapsed = true;

		clientOptions = new COption();
		clientOptions.load();
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText("Project: "+projectName);
		
		shell.setSize(450, 150);
		dialogShell = shell;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	protected Control createDialogArea(Composite parent)
	{	Composite composite = (Composite) super.createDialogArea(parent);
		// The layout has four columns: each label takes one, and the server and port combos span
		// the other three. Inside the proxy group, label and text pairs sit two to a row.
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.numColumns = 4;
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
/////////////////////////////////////////////////////////////////////////////////////////////////////////
		Label label;

		label = new Label(composite, SWT.NONE);
		label.setText("&Server: ");
		
		serverCombo = new Combo(composite, SWT.NONE);
		GridData gridData;
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		gridData.heightHint = 20;
		serverCombo.setLayoutData(gridData);
		
		label = new Label(composite, SWT.NONE);
		label.setText("&Port: ");

		portCombo = new Combo(composite, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		gridData.heightHint = 20;
		portCombo.setLayoutData(gridData);


/////////////////////////////////////////////////////////////////////////////////////////////////////////
		//proxy settings
		
		gridData = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_VERTICAL);
		gridData.horizontalSpan = 4;
		// The proxy group spans all four columns and takes the remaining height, which only comes
		// into view once the shell grows to 250.
		proxyGroup = new Group(composite, SWT.NONE);
		proxyGroup.setText("Proxy Information");
		proxyGroup.setLayoutData(gridData);
		
		GridLayout groupLayout;
		groupLayout = new GridLayout();
		groupLayout.numColumns = 4;
		proxyGroup.setLayout(groupLayout);

		proxyTypeLabel = new Label(proxyGroup, SWT.NONE);
		proxyTypeLabel.setText("Proxy type:");
		
		// Runs before the combo is filled, since each item's index comes from
		// ProxyTypeMap.findValue.
		ProxyTypeMap.map();
		
		proxyTypeCombo = new Combo(proxyGroup, SWT.READ_ONLY);
		proxyTypeCombo.add("None", ProxyTypeMap.findValue(0));
		proxyTypeCombo.add("Socks4", ProxyTypeMap.findValue(1));
		proxyTypeCombo.add("Socks5", ProxyTypeMap.findValue(2));
		proxyTypeCombo.add("Http", ProxyTypeMap.findValue(3));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		proxyTypeCombo.setLayoutData(gridData);
		proxyTypeCombo.addSelectionListener(this);
		
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		serverNameLabel = new Label(proxyGroup, SWT.NONE);
		serverNameLabel.setText("Server name:");
		serverNameLabel.setLayoutData(gridData);
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 100;
		proxyServerText = new Text(proxyGroup, SWT.BORDER);
		proxyServerText.setLayoutData(gridData);

		gridData = new GridData(GridData.FILL_HORIZONTAL);
		serverPortLabel = new Label(proxyGroup, SWT.NONE);
		serverPortLabel.setText("Port:");
		serverPortLabel.setLayoutData(gridData);
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 100;
		proxyPortText = new Text(proxyGroup, SWT.BORDER);
		proxyPortText.setLayoutData(gridData);
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		userLabel = new Label(proxyGroup, SWT.NONE);
		userLabel.setText("User name:");
		userLabel.setLayoutData(gridData);
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 100;
		proxyUserText = new Text(proxyGroup, SWT.BORDER);
		proxyUserText.setLayoutData(gridData);
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		passwordLabel = new Label(proxyGroup, SWT.NONE);
		passwordLabel.setText("Password:");
		passwordLabel.setLayoutData(gridData);
		
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 100;
		// SWT.PASSWORD masks the typed text.
		proxyPasswordText = new Text(proxyGroup, SWT.PASSWORD | SWT.BORDER);
		proxyPasswordText.setLayoutData(gridData);
		
		// This must run last, after every proxy widget exists, because loadServerList fills the
		// proxy fields and hides them.
		loadServerList();
		SAWPluginCommonFunction.centerShell(getShell());
		
//////////////////////////////////////////////////////////////////////////
		return composite;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	// buttons are created in initializeBounds instead
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
	{
		// JFace's createButtonsForButtonBar requests its buttons here, so returning null means no
		// standard OK and Cancel buttons are made.
		return null;
	}

///////////////////////////////////////////////////////////////////////////////////////////////////	
	protected void initializeBounds()
	{
		
		// Runs after the dialog area exists, so getButtonBar is ready. super.createButton bypasses
		// the override above and registers the ids, so Connect reaches okPressed and Cancel
		// reaches cancelPressed; the Option button acts through its selection listener.
		// super.initializeBounds is not called, so the size from configureShell is not replaced.
		super.createButton((Composite)getButtonBar(), IDialogConstants.OK_ID, "Connect", true);
		super.createButton((Composite)getButtonBar(), IDialogConstants.CANCEL_ID, "Cancel", false);
		
		optionsButton = super.createButton((Composite)getButtonBar(), IDialogConstants.CLIENT_ID, "Option>>", false);
		optionsButton.addSelectionListener(this);
		
		
	}

///////////////////////////////////////////////////////////////////////////////////////////////////
	public void widgetDefaultSelected(SelectionEvent e)
	{

	}
///////////////////////////////////////////////////////////////////////////////////////////////////
	private void setProxyControlsVisible(boolean visible)
	{
		// Hidden controls still hold their layout space because no GridData exclude is set; the
		// shell shrink in widgetSelected is what takes the panel out of view.
		proxyGroup.setVisible(visible);
		
		proxyTypeLabel.setVisible(visible);
		proxyTypeCombo.setVisible(visible);

		serverNameLabel.setVisible(visible);
		serverPortLabel.setVisible(visible);
		
		proxyPortText.setVisible(visible);
		
		userLabel.setVisible(visible);
		proxyUserText.setVisible(visible);
		
		passwordLabel.setVisible(visible);
		proxyPasswordText.setVisible(visible);
	}
}
