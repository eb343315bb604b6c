package com.talreren.sawplugin.ui;

import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.mapenum.ReplaceWritableMap;
import com.talreren.sawplugin.mapenum.CheckInUnchangedMap;
import com.talreren.sawplugin.mapenum.ConnectionTypeMap;
import com.talreren.sawplugin.mapenum.LineTerminatorMap;
import com.talreren.sawplugin.mapenum.ProxyTypeMap;
import com.talreren.sawplugin.mapenum.DateTimeSourceMap;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.COption;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * option preferences
 */
public class OptionPreferencePage extends PreferencePage implements IWorkbenchPreferencePage,ModifyListener,SelectionListener {
	/**
	 * Created in init, which runs before createContents. It is reloaded from its store on each
	 * load() call, and it is written to the store only by save() in performApply and performOk.
	 */
	private COption option;

	// group'General'
	private Button browseButton;
	private Button deleteTempButton;
	private Button compressionButton;
	private Combo checkInCombo;
	private Combo connectionCombo;
	private Text tempFolderText;

	// group `Files`
	private Button keepCheckedOutButton;
	private Button readOnlyFlagButton;
	private Button undoWarningButton;
	private Combo replaceWritableCombo;
	private Combo lineTerminatorCombo;
	private Combo dateTimeSourceCombo;
	private Text timeZoneOffsetText;

	// group`Proxy`
	private Combo proxyTypeCombo;
	/**
	 * 1.Socks4: server name
	 * 2.Socks5: server name
	 * 3.Http: server name
	 */
	private Text proxyServerText;
	/**
	 * 1.Socks4: port number
	 * 2.Socks5: port number
	 * 3.Http: port number
	 */
	private Text proxyPortText;
	/**
	 * 1.Socks5: user name
	 * 2.Http: user name
	 */
	private Text proxyUserText;
	/**
	 * 1.Socks5: password
	 * 2.Http: password
	 */
	private Text proxyPasswordText;
	
	/**
	 * save item content
	 */
	String noneServer="";
	String nonePort="";
	String noneUser="";
	String nonePassword="";
	/**
	 * Per-type caches let the user switch proxy types and come back without losing typed values.
	 * Socks4 keeps only server and port, since its user and password fields stay disabled.
	 */
	String socks4Server="";
	String socks4Port="";
	String socks4User="";
	String socks4Password="";
	String socks5Server="";
	String socks5Port="";
	String socks5User="";
	String socks5Password="";
	String httpServer="";
	String httpPort="";
	String httpUser="";
	String httpPassword="";

	/**
	 * -1 means no type has been shown yet. restoreProxy seeds it with the stored combo index, and
	 * widgetSelected caches the fields only when it is 0 to 3.
	 */
	int previousProxyType=-1;
	
	// group `View`
	private Text messageLinesText;

	/**
	 * modifyText
	 */
	public void modifyText(ModifyEvent event) {
		// null means every checked field is valid. Any message set here is shown, and it disables
		// both OK (through setValid) and Apply.
		String error=null;
		
		// Both checked fields are validated whichever field changed, so an error in one stays
		// shown, and OK and Apply stay disabled, while another field is edited.
		{// time zone offset
			int length;
			int i;
			String floatDigits="0123456789.";
			String strTimeZoneOffset=timeZoneOffsetText.getText().trim();
			int id;
			boolean invalid=false;

			length=strTimeZoneOffset.length();
			id=0;
			char[] c=strTimeZoneOffset.toCharArray();			
			
			if(length==0){// Is the offset empty?
				error="Server-based time zone offset cannot be empty";
			}				
			else{
				// The loop does not stop at the first bad character. Only digits, dots and a
				// leading minus pass, so "1.2.3" gets through here and is rejected by parseFloat
				// below.
				for(i=0;i<length ;i++){
					if((i==0) && (c[i]=='-'))// a leading minus sign is allowed
						continue;
					id=floatDigits.indexOf(c[i]);
					if(id==-1){
						error="Please input a valid number!";
						invalid=true;
					}
				}

				// There is no error at the moment
				if(!invalid){
					float f=0;
					
					try{
						// If parsing fails, f stays 0 and passes the range test, but the error set
						// in the catch is kept.
						f=Float.parseFloat(strTimeZoneOffset);
					}
					catch(Exception e){
						error="Please enter an float between -24 and 24";
					}
					
					// Both ends are accepted: -24 and 24 are valid, and 24.5 is not.
					if(f<-24 || f>24){
						error="Please enter an float between -24 and 24";
					}								
				}

			}

		}
		if(error==null){// message line number
			int length;
			String numberDigits="0123456789";
			String strMessageLinesNumber=messageLinesText.getText().trim();
			int i;
			int id;
			boolean invalid=false;

			length=strMessageLinesNumber.length();
			id=0;
			char[] c=strMessageLinesNumber.toCharArray();

			// Is it empty?
			if(length==0){
				error="Message lines setting cannot be empty";
			}				
			else{
				// No sign is accepted, so a negative count cannot get past this loop and the lower
				// bound of 0 needs no test.
				for(i=0;i<length ;i++){
					id=numberDigits.indexOf(c[i]);
					if(id==-1){
						error="Please input a valid number!";
						invalid=true;
					}
				}
				
				// It's a valid number, is it in range?
				if(!invalid){
					int iMessageLinesNumber=0;
					
					try{
						// Digit strings too long for an int, such as "9999999999", throw here. The
						// value stays 0, but the error message is kept.
						iMessageLinesNumber=Integer.parseInt(strMessageLinesNumber);
					}
					catch(Exception e){
						error="Please enter an integer between 0 and 500000";
					}

					if(iMessageLinesNumber>500000){ // range: 0~500000
						error="Please enter an integer between 0 and 500000";
					}

				}
			}	

		}
		
		// Is it an error?
		this.setErrorMessage(error);
		// Is it valid?
		this.setValid(error==null);
		// Is the Button 'Apply' available?
		getApplyButton().setEnabled(error==null);
	}

	/**
	 * widgetSelected
	 */
	public void widgetSelected(SelectionEvent event) {
		// Reloading on every selection means Browse starts in the stored folder, and Delete clears
		// the stored folder, not an unsaved value.
		option.load();		
		
		if(event.getSource()==proxyTypeCombo){ // Proxy type
			// This is a combo position, not a stored proxy value. All branches below are keyed by
			// position.
			int selectedProxyType=proxyTypeCombo.getSelectionIndex();
			
			// remember the values of the previous type; an unknown previous type is kept
			if(previousProxyType==0){// None
				previousProxyType=selectedProxyType;
			}
			else if(previousProxyType==1){// Socks4			
				socks4Server=proxyServerText.getText();
				socks4Port=proxyPortText.getText();
				previousProxyType=selectedProxyType;
			}
			else if(previousProxyType==2){// Socks5			
				socks5Server=proxyServerText.getText();
				socks5Port=proxyPortText.getText();
				socks5User=proxyUserText.getText();
				socks5Password=proxyPasswordText.getText();
				previousProxyType=selectedProxyType;
			}			
			else if(previousProxyType==3){// HTTP			
				httpServer=proxyServerText.getText();
				httpPort=proxyPortText.getText();
				httpUser=proxyUserText.getText();
				httpPassword=proxyPasswordText.getText();
				previousProxyType=selectedProxyType;
			}	
			
			// All four fields are cleared first, so fields the new type does not use (all of them
			// for None, user and password for Socks4) show empty.
			proxyServerText.setText("");
			proxyPortText.setText("");
			proxyUserText.setText("");
			proxyPasswordText.setText("");
			
			if(selectedProxyType==0){// None
				proxyUserText.setEnabled(false);
				proxyPasswordText.setEnabled(false);
				proxyServerText.setEnabled(false);
				proxyPortText.setEnabled(false);
			}
			else if(selectedProxyType==1){// Socks4
				proxyUserText.setEnabled(false);
				proxyPasswordText.setEnabled(false);		
				proxyServerText.setEnabled(true);
				proxyPortText.setEnabled(true);
				proxyServerText.setText(socks4Server);
				proxyPortText.setText(socks4Port);
			}
			else if(selectedProxyType==2){// Socks5
				proxyUserText.setEnabled(true);
				proxyPasswordText.setEnabled(true);		
				proxyServerText.setEnabled(true);
				proxyPortText.setEnabled(true);
				proxyServerText.setText(socks5Server);
				proxyPortText.setText(socks5Port);
				proxyUserText.setText(socks5User);
				proxyPasswordText.setText(socks5Password);
			}
			else if(selectedProxyType==3){// HTTP
				proxyUserText.setEnabled(true);
				proxyPasswordText.setEnabled(true);		
				proxyServerText.setEnabled(true);
				proxyPortText.setEnabled(true);
				proxyServerText.setText(httpServer);
				proxyPortText.setText(httpPort);
				proxyUserText.setText(httpUser);
				proxyPasswordText.setText(httpPassword);
			}	
		}
		else if(event.getSource()==browseButton){ // Browse
			Shell shell=this.getShell(); 
			DirectoryDialog directoryDialog=new DirectoryDialog(shell);
			directoryDialog.setText("");
			directoryDialog.setMessage("Please select a folder");
			directoryDialog.setFilterPath(option.getTempDirectory());

			// null means the dialog was cancelled, and the folder field is left unchanged.
			String dir=directoryDialog.open();
			if(dir==null)
				return;
			tempFolderText.setText(dir);
		}
		else if(event.getSource()==deleteTempButton){
            // Delete all the files in the temporary folder selected
            String strMessage="Are you sure to delete all the temporary files?";							         
            String[] items={"Yes","No"};
            MessageDialog selectionDlg=new MessageDialog(getShell(),"Talreren SourceAnywhere for VSS",null,
					strMessage,MessageDialog.QUESTION,items,1); 
			// The default button is index 1, "No". Only index 0, "Yes", deletes anything.
			int retNum=selectionDlg.open();
			if(retNum==0){ // yes
				String strTempFolder="";			
                strTempFolder=option.getTempDirectory();
				// A non-empty stored path is used as it is. An empty one falls back to a Temp
				// folder under the application home path.
				if(strTempFolder.compareToIgnoreCase("")!=0){
					SAWPluginCommonFunction common=new SAWPluginCommonFunction();			
                    common.clearDirectory(option.getTempDirectory());
				}
				else{
					// The separator is added only when missing. A home path ending in a separator
					// gets "Temp" appended directly; otherwise a separator goes between the two.
					if(AppConfig.getDataDirectory().endsWith(File.separator)){
                        strTempFolder=AppConfig.getDataDirectory()+"Temp";
					}
					else{
                        strTempFolder=AppConfig.getDataDirectory()+File.separator+"Temp";
					}
					
					SAWPluginCommonFunction common=new SAWPluginCommonFunction();			
                    common.clearDirectory(strTempFolder);
				}
			}
		}
	}

	/**
	 * widgetDefaultSelected
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	/**
	 * Restore the settings for 'General' tab
	 *
	 */
	protected void restoreGeneral(){
		compressionButton.setSelection(option.isCompression());

		// findValue turns the stored value into the combo position the same map assigned when the
		// combo was filled.
		int i=CheckInUnchangedMap.findValue(option.getCheckInUnchangedFiles()); // optionCheckInOption
		checkInCombo.select(i);

		i=ConnectionTypeMap.findValue(option.getConnectionType()); // optionConnection
		connectionCombo.select(i);

		tempFolderText.setText(option.getTempDirectory());
	}
	
	/**
	 * Restore the settings for 'Files' tab
	 *
	 */
	protected void restoreFiles(){
		keepCheckedOutButton.setSelection(option.isAlwaysKeepCheckout());
		readOnlyFlagButton.setSelection(option.isReadOnlyFlagForNotCheckout());
		undoWarningButton.setSelection(option.isUndoCheckoutChangedFile());

		int i=ReplaceWritableMap.findValue(option.getReplaceWritable()); // optionReplaceWritable
		replaceWritableCombo.select(i);
		
		i=LineTerminatorMap.findValue(option.getEOL()); // optionLineTerminator
		lineTerminatorCombo.select(i);

		i=DateTimeSourceMap.findValue(option.getSetLocalFileTime()); // optionDateTimeSource
		dateTimeSourceCombo.select(i);
        
		timeZoneOffsetText.setText(String.valueOf(option.getServerTimeZoneOffset())); // optionTimeZoneOffset
	} 	

	/**
     * Restore the settings for 'Proxy' tab
     *
     */
    protected void restoreProxy(){
    	
		int proxyType=option.getProxyType();
		
		// proxyType is the stored value; id is its combo position. Everything below and in
		// widgetSelected uses the position.
		int id=ProxyTypeMap.findValue(proxyType);
		proxyTypeCombo.select(id);
		
		// Seeding this with the shown type lets the first switch cache the values loaded here.
		previousProxyType=id;
		if(proxyTypeCombo.getSelectionIndex()==0){ // None
			proxyServerText.setEnabled(false);
			proxyPortText.setEnabled(false);
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);				
		}
		else if(proxyTypeCombo.getSelectionIndex()==1){ // Socks4
			// show the settings
			proxyServerText.setEnabled(true);
			proxyPortText.setEnabled(true);
			proxyUserText.setEnabled(false);
			proxyPasswordText.setEnabled(false);
			
			proxyServerText.setText(option.getProxyServer());
			proxyPortText.setText(option.getProxyPort());

			// Only the cache of the stored type is seeded. The other types start empty until the
			// user enters values.
			socks4Server=proxyServerText.getText();
            socks4Port=proxyPortText.getText();
		}	
		else if(proxyTypeCombo.getSelectionIndex()==2){ // Socks5
			proxyServerText.setEnabled(true);
			proxyPortText.setEnabled(true);
			proxyUserText.setEnabled(true);
			proxyPasswordText.setEnabled(true);				
			
			proxyServerText.setText(option.getProxyServer());
			proxyPortText.setText(option.getProxyPort());
			proxyUserText.setText(option.getProxyUserName());
			proxyPasswordText.setText(option.getProxyPassword());
			
			socks5Server=proxyServerText.getText();
            socks5Port=proxyPortText.getText();
            socks5User=proxyUserText.getText();
            socks5Password=proxyPasswordText.getText();
		}	
		else if(proxyTypeCombo.getSelectionIndex()==3){ // Http
			proxyServerText.setEnabled(true);
			proxyPortText.setEnabled(true);
			proxyUserText.setEnabled(true);
			proxyPasswordText.setEnabled(true);				
			
			proxyServerText.setText(option.getProxyServer());
			proxyPortText.setText(option.getProxyPort());
			proxyUserText.setText(option.getProxyUserName());
			proxyPasswordText.setText(option.getProxyPassword());		
			
            httpServer=proxyServerText.getText();
            httpPort=proxyPortText.getText();
            httpUser=proxyUserText.getText();
            httpPassword=proxyPasswordText.getText();
		}
    }
    
	/**
     *  Restore the settings for 'View' tab
     *
     */
    protected void restoreView(){
    	messageLinesText.setText(String.valueOf(option.getLinesInStatusWindow()));
    }

	/**
	 * Restore the settings of all tabs
	 */
	protected void restoreAll(){
		// The tabs are refreshed from option as it is; the caller must have run option.load()
		// first, as createContents does.
		restoreGeneral();
		restoreFiles();
		restoreProxy();
		restoreView();
	}

	/**
	 * Create contents and restore settings
	 */
	protected Control createContents(Composite parent) {
		final Composite composite = new Composite(parent, SWT.NO_REDRAW_RESIZE);

		//tabFolder
		TabFolder tabFolder=new TabFolder(composite, SWT.NONE);	
		int x=5,y=5;
		int width=475;
		int height=460;		
		tabFolder.setBounds(x,y,width,height); 

	    //---------------------------------------//
        //  Tab `General`                        //
        //---------------------------------------//   
	    TabItem item0=new TabItem(tabFolder, SWT.NULL);		
        item0.setText("General");
        
        // Set the composite	    
        Composite tabItem0=new Composite(tabFolder, SWT.NULL);
        item0.setControl(tabItem0);	
        // The selected tab is sized from the folder's client area, which GTK gives only once the
        // page is shown; the other tabs are sized when they are selected.
        tabFolder.getDisplay().asyncExec(() -> { if (!tabItem0.isDisposed()) tabItem0.setBounds(tabFolder.getClientArea()); });
        
        // Item-Use compression for data transfer
		compressionButton=new Button(tabItem0, SWT.CHECK);
		compressionButton.setText("Use &compression for data transfer");	
		x=10;y=20;
		width=300;height=25;
		compressionButton.setBounds(x,y,width,height);

	    // Item-Check in unchanged files
		Label label=new Label(tabItem0,SWT.NONE); 
		label.setText("Check in &unchanged files:");	
        x=10;y=55;
        width=150;height=25;
		label.setBounds(x,y,width,height);
		
        // map() must run before any findValue call. Combo.add(String,int) throws
        // IllegalArgumentException unless the index is between 0 and the current item count, so
        // the map must hand out positions that are valid in this insertion order.
        CheckInUnchangedMap.map();
		checkInCombo=new Combo(tabItem0,SWT.READ_ONLY);
		checkInCombo.add("Ask",CheckInUnchangedMap.findValue(1)); // Ask
		checkInCombo.add("Undo Check Out",CheckInUnchangedMap.findValue(3)); // Undo Check out	
		checkInCombo.add("Check In",CheckInUnchangedMap.findValue(2)); // Check In
		x=170;y=50;
		width=190;height=25;
		checkInCombo.setBounds(x,y,width,height);
		
		//Item-Connection type
		label=new Label(tabItem0,SWT.NONE); 
		label.setText("Connection &type:");	
        x=10;y=85;
        width=150;height=25;
		label.setBounds(x,y,width,height);
		
        ConnectionTypeMap.map();
        connectionCombo=new Combo(tabItem0,SWT.READ_ONLY);
        connectionCombo.add("Local Connection",ConnectionTypeMap.findValue(0)); // Local Connection
        connectionCombo.add("Broad Band Connection",ConnectionTypeMap.findValue(1)); // Broad Band Connection	
        connectionCombo.add("Narrow Band Connection",ConnectionTypeMap.findValue(2)); // Narrow Band Connection
		x=170;y=80;
		width=190;height=25;
        connectionCombo.setBounds(x,y,width,height);
                
		// Item-Temporary files folder
		label=new Label(tabItem0,SWT.NONE); 
		label.setText("Setting &folder for temporary files:");	
        x=10;y=115;
        width=210;height=25;
		label.setBounds(x,y,width,height);
        // Read-only, so this changes only through Browse or performDefaults.
        tempFolderText=new Text(tabItem0,SWT.BORDER|SWT.READ_ONLY);
		x=10;y=140;
		width=350;
		height=25;
		tempFolderText.setBounds(x,y,width,height);	

        browseButton=new Button(tabItem0,SWT.PUSH);
        browseButton.setText("&Browse...");
		x=370;y=140;
		width=80;
		height=25;
		browseButton.setBounds(x,y,width,height);
        
        // Item-Delete all temporary files
        deleteTempButton=new Button(tabItem0, SWT.PUSH);
        deleteTempButton.setText("De&lete all temporary files");	
		x=10;y=170;
		width=200;height=25;
		deleteTempButton.setBounds(x,y,width,height);
		
	    //---------------------------------------//
        //  Tab `Files`                          //
        //---------------------------------------//   
	    TabItem item1=new TabItem(tabFolder, SWT.NULL);		
        item1.setText("Files");
        
        // Set the composite	    
        Composite tabItem1=new Composite(tabFolder, SWT.NULL);
        item1.setControl(tabItem1);	
        
        // Item-Always keep files checked out
		keepCheckedOutButton=new Button(tabItem1, SWT.CHECK);
		keepCheckedOutButton.setText("Always &keep files checked out");	
		x=10;y=20;
		width=400;height=25;
		keepCheckedOutButton.setBounds(x,y,width,height);

	    // Item-Use read only flag on files that are not checked out
		readOnlyFlagButton=new Button(tabItem1, SWT.CHECK);
		readOnlyFlagButton.setText("&Use read only flag on files that are not checked out");	
        x=10;y=45;
        width=400;height=25;
		readOnlyFlagButton.setBounds(x,y,width,height);
		
        // Item-Display warning for undo check out of a modified file
		undoWarningButton=new Button(tabItem1, SWT.CHECK);
		undoWarningButton.setText("Dis&play warning for undo check out of a modified file");	
		x=10;y=70;
		width=400;height=25;
		undoWarningButton.setBounds(x,y,width,height);

		// Item-Replace writable files
		label=new Label(tabItem1,SWT.NONE); 
		label.setText("&Replace writable:");	
        x=10;y=105;
        width=200;height=25;
		label.setBounds(x,y,width,height);
		
        ReplaceWritableMap.map();
		replaceWritableCombo=new Combo(tabItem1,SWT.READ_ONLY);
		replaceWritableCombo.add("Ask",ReplaceWritableMap.findValue(1)); // ask
		replaceWritableCombo.add("Replace",ReplaceWritableMap.findValue(2)); // replace	
		replaceWritableCombo.add("Skip",ReplaceWritableMap.findValue(3)); // skip			
		replaceWritableCombo.add("Merge",ReplaceWritableMap.findValue(4)); // merge	
		x=220;y=100;
		width=150;height=25;
		replaceWritableCombo.setBounds(x,y,width,height);		
		
        // Item-End-of-line terminator
		label=new Label(tabItem1,SWT.NONE); 
		label.setText("&End-of-Line terminator:");	
        x=10;y=130;
        width=200;height=25;
		label.setBounds(x,y,width,height);
        
        LineTerminatorMap.map();
		lineTerminatorCombo=new Combo(tabItem1,SWT.READ_ONLY);
		lineTerminatorCombo.add("Windows(\\r\\n)",LineTerminatorMap.findValue(2)); // Windows \r\n	
		lineTerminatorCombo.add("Mac(\\r)",LineTerminatorMap.findValue(0)); // Mac \r	
		lineTerminatorCombo.add("Unix(\\n)",LineTerminatorMap.findValue(1)); // Unix \n		
		x=220;y=130;
		width=150;height=25;
		lineTerminatorCombo.setBounds(x,y,width,height);			

        // Item-Set date/time on local files
		label=new Label(tabItem1,SWT.NONE); 
		label.setText("&Set date/time on local files:");	
        x=10;y=160;
        width=200;height=25;
		label.setBounds(x,y,width,height);
        
        DateTimeSourceMap.map();
		dateTimeSourceCombo=new Combo(tabItem1,SWT.READ_ONLY);
		dateTimeSourceCombo.add("Current",DateTimeSourceMap.findValue(0)); // Current time
		dateTimeSourceCombo.add("Modification",DateTimeSourceMap.findValue(1)); // Modification time	
		dateTimeSourceCombo.add("Check In",DateTimeSourceMap.findValue(2)); // Check in time	
		x=220;y=160;
		width=150;height=25;
		dateTimeSourceCombo.setBounds(x,y,width,height);
		
        // Item-Server-based time zone offset
		label=new Label(tabItem1,SWT.NONE); 
		label.setText("Server-based &time zone offset:");	
        x=10;y=190;
        width=200;height=25;
		label.setBounds(x,y,width,height);
		// Validated by modifyText once addListeners has run; saveFiles depends on that validation.
		timeZoneOffsetText=new Text(tabItem1,SWT.BORDER); 			
		x=220;y=190;
		width=150;height=20;
		timeZoneOffsetText.setBounds(x,y,width,height);

	    //---------------------------------------//
        //  Tab `Proxy`                          //
        //---------------------------------------//   
	    TabItem item2=new TabItem(tabFolder, SWT.NULL);		
        item2.setText("Proxy");
        
        // Set the composite	    
        Composite tabItem2=new Composite(tabFolder, SWT.NULL);
        item2.setControl(tabItem2);	
        
        // Item-Proxy type
		Label label0=new Label(tabItem2,SWT.NONE); 
		label0.setText("&Proxy type:");	
        x=10;y=25;
        width=70;height=25;
		label0.setBounds(x,y,width,height);

		ProxyTypeMap.map();
		proxyTypeCombo=new Combo(tabItem2,SWT.READ_ONLY);
		// ProxyTypeMap must place None, Socks4, Socks5 and Http at positions 0 to 3.
		// widgetSelected, restoreProxy and performDefaults all branch on those positions.
		proxyTypeCombo.add("None",ProxyTypeMap.findValue(0)); // None
		proxyTypeCombo.add("Socks4",ProxyTypeMap.findValue(1)); // Socks4	
		proxyTypeCombo.add("Socks5",ProxyTypeMap.findValue(2)); // Socks5			
		proxyTypeCombo.add("Http",ProxyTypeMap.findValue(3)); // Http	
		x=90;y=20;
		width=180;height=25;
		proxyTypeCombo.setBounds(x,y,width,height);	

        // Item-Server name
		label=new Label(tabItem2,SWT.NONE); 
		label.setText("&Server name:");	
        x=10;y=65;
        width=100;height=25;
		label.setBounds(x,y,width,height);
		proxyServerText=new Text(tabItem2,SWT.BORDER); 		
		x=115;y=60;
		width=100;height=20;
		proxyServerText.setBounds(x,y,width,height);
		
        // Item-Port
		label=new Label(tabItem2,SWT.NONE); 
		label.setText("Por&t:");	
        x=220;y=65;
        width=100;height=25;
		label.setBounds(x,y,width,height);
		proxyPortText=new Text(tabItem2,SWT.BORDER); 	
		x=325;y=60;
		width=100;height=20;
		proxyPortText.setBounds(x,y,width,height);
		
        // Item-User name
		label=new Label(tabItem2,SWT.NONE); 
		label.setText("User &name:");	
        x=10;y=90;
        width=100;height=25;
		label.setBounds(x,y,width,height);
		proxyUserText=new Text(tabItem2,SWT.BORDER); 
		x=115;y=85;
		width=100;height=20;
		proxyUserText.setBounds(x,y,width,height);
		
        // Item-Password
		label=new Label(tabItem2,SWT.NONE); 
		label.setText("Pass&word:");	
        x=220;y=90;
        width=100;height=25;
		label.setBounds(x,y,width,height);
		// SWT.PASSWORD masks the typed characters.
		proxyPasswordText=new Text(tabItem2,SWT.BORDER|SWT.PASSWORD); 		
		x=325;y=85;
		width=100;height=20;
		proxyPasswordText.setBounds(x,y,width,height);
        		
	    //---------------------------------------//
        //  Tab `View`                           //
        //---------------------------------------//   
	    TabItem item3=new TabItem(tabFolder, SWT.NULL);		
        item3.setText("View");
        
        // Set the composite	    
        Composite tabItem3=new Composite(tabFolder, SWT.NULL);
        item3.setControl(tabItem3);	
        
        // Item-Number of lines
		label=new Label(tabItem3,SWT.NONE); 
		label.setText("&Number of lines displayed in Talreren SAW for VSS Message view:");	
        x=10;y=25;
        width=385;height=25;
		label.setBounds(x,y,width,height);
		messageLinesText=new Text(tabItem3,SWT.BORDER); 				
		x=400;y=20;
		width=55;height=20;
		messageLinesText.setBounds(x,y,width,height);

		// Restore
		option.load();		
        // Restoring happens before listeners are attached. PreferencePage creates the Apply button
        // only after createContents returns, and modifyText calls getApplyButton on every text
        // change.
        restoreAll();
		addListeners();
		return composite;
	}

	/**
	 * init
	 */
	public void init(IWorkbench workbench) {
		// Every other method assumes option is already set.
		option=new COption();
	}
	
	/**
	 * defaults
	 */
	protected void performDefaults(){
		// group 'General'
		compressionButton.setSelection(true);
		checkInCombo.select(1); // Undo Check Out
		connectionCombo.select(1); // Broad Band Connection

		// group 'Files'		
		keepCheckedOutButton.setSelection(false); 
		readOnlyFlagButton.setSelection(true); // Use read only flag on files
		undoWarningButton.setSelection(true); // Display warning for undo check out
		replaceWritableCombo.select(0); // Replace writable: ask
		lineTerminatorCombo.select(0); // End-of-line terminator: Windows (\r\n)
		dateTimeSourceCombo.select(0); // Set date/time on local files: current time
		timeZoneOffsetText.setText("0");

		// group 'Proxy'
		proxyTypeCombo.select(0);  // None
		proxyServerText.setText("");
		proxyPortText.setText("");
		proxyUserText.setText("");
		proxyPasswordText.setText("");

		proxyServerText.setEnabled(false);
		proxyPortText.setEnabled(false);
		proxyUserText.setEnabled(false);
		proxyPasswordText.setEnabled(false);	
		
		// group 'View'
		messageLinesText.setText("500");
		
		// An empty folder is never written back by saveGeneral, so the stored path is kept on
		// save.
		tempFolderText.setText("");
	}
	
	/**
	 * performApply
	 */
	protected void performApply(){
		// Widgets are copied into option before it is persisted; the reverse order would store the
		// old values.
		saveAll();
		setErrorMessage(option.save() ? null : "The options could not be saved.");
	}
	
	/**
	 * performOk
	 */
	public boolean performOk(){
		saveAll();
		if (option.save())
			return true;
		setErrorMessage("The options could not be saved.");
		return false;
	}

    /**
     * Save the settings to data source, for 'General' tab
     *
     */
    protected void saveGeneral(){
    	
    	// use compression 	for data transfer
		option.setCompression(compressionButton.getSelection());
		
		// Check in unchanged files
		option.setCheckInUnchangedFiles(CheckInUnchangedMap.findKey(checkInCombo.getSelectionIndex()));
	
		option.setConnectionType(ConnectionTypeMap.findKey(connectionCombo.getSelectionIndex())); // optionConnection;
		
		// an empty folder keeps the stored path
		if(tempFolderText.getText().compareToIgnoreCase("")!=0){
			option.setTempDirectory(tempFolderText.getText()); // optionTempFolderPath
		}
    }

    /**
     * Save settings, `Files` tab
     *
     */
    protected void saveFiles(){
    	
    	// Always keep files checked out
    	option.setAlwaysKeepCheckout(keepCheckedOutButton.getSelection());
		
		// Use read only flag on files that are not checked out
		option.setReadOnlyFlagForNotCheckout(readOnlyFlagButton.getSelection());

	    // Display warning for undo check out of modified file
		option.setUndoCheckoutChangedFile(undoWarningButton.getSelection());	 
		
		// Replace writable
		option.setReplaceWritable(ReplaceWritableMap.findKey(replaceWritableCombo.getSelectionIndex()));

		// End-of-Line terminator
		option.setEOL(LineTerminatorMap.findKey(lineTerminatorCombo.getSelectionIndex()));

		// Set date/time on local files
		option.setSetLocalFileTime(DateTimeSourceMap.findKey(dateTimeSourceCombo.getSelectionIndex()));	

		// Server-based time zone offset, rounded to two decimals
		String strTimeZoneOffset=timeZoneOffsetText.getText().trim();	
		// parseFloat throws on invalid text. This step relies on modifyText having kept OK and
		// Apply disabled while the field was invalid.
		Float floatTimeZoneOffset= new Float(Float.parseFloat(strTimeZoneOffset));
		double dTimeZoneOffset=floatTimeZoneOffset.doubleValue();		
		DecimalFormat decimalFormat=new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		// Rounds to two decimals, for example 5.456 becomes "5.46" and -3.5 becomes "-3.50".
		String stringTargetText=decimalFormat.format(dTimeZoneOffset);
		floatTimeZoneOffset=new Float(Float.parseFloat(stringTargetText));

		// Writing the rounded text back fires the modify listener, which revalidates the field.
		timeZoneOffsetText.setText(stringTargetText);
		option.setServerTimeZoneOffset(floatTimeZoneOffset.floatValue());
	}
	
    /**
     * Save settings, `Proxy` tab
     */
    protected void saveProxy(){
    	  
    	// Proxy type
		option.setProxyType(ProxyTypeMap.findKey(proxyTypeCombo.getSelectionIndex()));
		
		// Server name
		option.setProxyServer(proxyServerText.getText());
		
		// Port
		option.setProxyPort(proxyPortText.getText());

		// User name
		option.setProxyUserName(proxyUserText.getText());
		
		// Password
		option.setProxyPassword(proxyPasswordText.getText());		
	}

    /**
     * Save settings, `View` tab
     */
	protected void saveView(){
		// Message lines
		option.setLinesInStatusWindow(Integer.parseInt(messageLinesText.getText().trim()));
	}	

    /**
     * Save all the option page settings to data source
     */
	protected void saveAll(){

		// Each step only copies widgets into option, so the order does not matter. Nothing is
		// persisted until option.save().
		saveGeneral();
		saveFiles();
		saveProxy();
		saveView();
	}

	/**
	 * Add listeners
	 */
	private void addListeners(){
		timeZoneOffsetText.addModifyListener(this);
		messageLinesText.addModifyListener(this);
		proxyPortText.addModifyListener(this);


		// One handler serves all three controls and tells them apart by event source.
		browseButton.addSelectionListener(this);
		deleteTempButton.addSelectionListener(this);
		proxyTypeCombo.addSelectionListener(this);
	}
}
