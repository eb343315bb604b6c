/*
 * Shows the read-only properties of one versioned file in a modal SWT dialog with three tabs:
 * general file data, check-out records and the projects that share the file. Callers call
 * setFileInfo, and optionally setVersions and setSharingProjects, before open, because open reads
 * those fields while building the widgets; without setFileInfo the path Text gets null and SWT
 * rejects it. The dialog is its own selection listener: picking a check-out row refreshes the
 * detail fields, and OK or Cancel disposes the shell, which ends the blocking event loop inside
 * open.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sourceanywhere.CheckOutRecordList;
import com.talreren.sourceanywhere.CheckOutRecord;
import com.talreren.sourceanywhere.StringList;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class VersionPropertiesDialog extends Dialog implements SelectionListener{
    private Shell shell;
    private TabFolder tabFolder;
    
    //buttons
    private Button okButton;
    private Button cancelButton;
    
    /**
     * Path, type, version, size and comment are filled only by setFileInfo, and open shows them as
     * they are.
     */
    private String path ;  
          
    private String type ;
      
    private int version ;
       
    /**
     * Kept as already-formatted text, not as a Calendar, so open can put it straight into a Text.
     */
    private String modified;
    
    private int size ;
    
    private String comment; 
    
    // check out entries
    private CheckOutRecordList versions=new CheckOutRecordList();
    
    //data information
    private Text versionText;
    /**
     * These detail widgets and checkedOutList are created only when versions is non-empty and stay
     * null otherwise. widgetSelected touches them only when the event came from checkedOutList,
     * which exists only in that case.
     */
    private Text dateText;
    private Text projectText;
    private Text nameText;
    private Text commentText;
    private List checkedOutList;
    
    private StringList sharingProjects=new StringList();
    
    /**
     * Last path segment, derived in setFileInfo and used for the Links tab title; it stays empty
     * until then.
     */
    private String name = "";
    
    public void open() {
        Shell parent = getParent();
        
        //set up shell
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.CLOSE);
        SAWPlugin instance = SAWPlugin.getSharedInstance();
        try {
            // A missing bundle root or icon just leaves the default shell image, and a malformed
            // URL is only printed, so the dialog still opens either way.
            URL   bundleRoot   = instance.getBundleRoot();
            if(bundleRoot!=null)
            {
                URL url = new URL(bundleRoot, "icons/SourceAnyWhere.gif"); //$NON-NLS-1$
                ImageDescriptor imageDescriptor = ImageDescriptor.createFromURL(url);
                if(imageDescriptor!=null){
                  Image image = imageDescriptor.createImage();
                  shell.setImage(image);
                  // SWT images hold native resources, so the icon is disposed together with the
                  // shell that uses it.
                  shell.addListener(SWT.Dispose, event -> image.dispose());
                }
                
            }
            
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        
        shell.setText("Property of "+path);
        shell.setSize(400, 410);
        
        
        
        SAWPluginCommonFunction.centerShell(shell);
        
        // No layout manager is used anywhere here. Every control is placed with setBounds in
        // pixels relative to its parent, so a larger font or a new field means moving coordinates
        // by hand.
        tabFolder =   new TabFolder(shell, SWT.NONE);
        tabFolder.setBounds(5,5,380,335);
        
       
        TabItem tab=new TabItem(tabFolder,SWT.NONE);
        tab.setText("&General");
        Composite general=new Composite(tabFolder,SWT.NONE);
        tab.setControl(general);
        // The selected tab is sized from the folder's client area, which GTK gives only once the
        // shell is shown; the other tabs are sized when they are selected.
        tabFolder.getDisplay().asyncExec(() -> { if (!general.isDisposed()) general.setBounds(tabFolder.getClientArea()); });
        Label nameLabel=new Label(general,SWT.NONE);
        nameLabel.setText("Name:");
        nameLabel.setBounds(10, 21, 50, 25);
        
        final Text pathText=new Text(general,SWT.READ_ONLY);
        pathText.setText(path);
        pathText.setBounds(70, 21, 290, 25);
        
        
        Label typeLabel= new Label(general,SWT.NONE);
        typeLabel.setText("Type:");
        typeLabel.setBounds(10, 51, 50, 25);
        
        
        Text typeText=new Text(general,SWT.READ_ONLY);  
        typeText.setBounds(70, 51, 200, 25);
        typeText.setText(type);
        
        // Bounds of the controls inside the group are relative to the group, not to the tab.
        Group group=new Group(general, SWT.NONE);
        group.setText("Current:");
        group.setBounds(10, 85, 350, 110);
        
        
        Label versionLabel=new Label(group, SWT.NONE);
        versionLabel.setText("Version:");
        versionLabel.setBounds(8, 25, 50, 25);
        
        Text currentVersionText=new Text(group, SWT.READ_ONLY);
        currentVersionText.setText(String.valueOf(version));
        currentVersionText.setBounds(90, 25, 200, 25);
        
        Label modifiedLabel=new Label(group, SWT.NONE);
        modifiedLabel.setText("Modified:");
        modifiedLabel.setBounds(8, 50, 55, 25);
        
        Text modifiedText=new Text(group, SWT.READ_ONLY);
        modifiedText.setText(modified);
        modifiedText.setBounds(90, 50,200, 25);
        Label sizeLabel=new Label(group, SWT.NONE);
        sizeLabel.setText("Size:");
        sizeLabel.setBounds(8, 75, 50, 25);
        Text sizeText=new Text(group, SWT.READ_ONLY);
        // Size is shown in bytes without scaling, for example 2048 becomes "2048 bytes".
        sizeText.setText(String.valueOf(size)+" bytes");
        sizeText.setBounds(90, 75, 200, 25);
        Label descriptionLabel=new Label(general, SWT.NONE);
        descriptionLabel.setText("Comment:");
        descriptionLabel.setBounds(10, 205, 70, 20);
        Text descriptionText=new Text(general, SWT.MULTI|SWT.READ_ONLY|SWT.WRAP|SWT.V_SCROLL|SWT.BORDER);
        descriptionText.setText(comment);
        descriptionText.setBounds(10, 225, 350, 70);
        
        tab=new TabItem(tabFolder,SWT.NONE);
        tab.setText("&Check Out Status");
        Composite checkOutStatus=new Composite(tabFolder,SWT.NONE);
        tab.setControl(checkOutStatus);
       
        // With no records this tab shows just a label.
        if(versions.size()==0)
        {
            Label notCheckOutLabel=new Label(checkOutStatus,SWT.NONE);
            notCheckOutLabel.setText("Not Checked Out");
            notCheckOutLabel.setBounds(20, 20, 200, 25);
            
        }
        else{
            checkedOutList=new List(checkOutStatus,SWT.SINGLE|SWT.BORDER);
           
            checkedOutList.setBounds(10,21, 350, 90);
            // Shows only the user of each record. The other fields appear below for the selected
            // row.
            for (int i = 0; i<versions.size();i++) {
                CheckOutRecord task=(CheckOutRecord)versions.get(i);
               checkedOutList.add(task.user);
               
            }
            // The first row is selected and its fields filled in directly from versions.get(0),
            // because selecting a row from code does not send a selection event to widgetSelected.
            checkedOutList.setSelection(0);
            checkedOutList.addSelectionListener(this);
            CheckOutRecord task=(CheckOutRecord)versions.get(0);
            Label checkOutVersionLabel=new Label(checkOutStatus, SWT.NONE);
            checkOutVersionLabel.setText("Version:");
            checkOutVersionLabel.setBounds(10, 130, 70, 20);
            
            versionText=new Text(checkOutStatus, SWT.READ_ONLY);
            versionText.setText(String.valueOf(task.version));
            versionText.setBounds(85, 130, 60, 20);
            
            Label dateLabel=new Label(checkOutStatus, SWT.NONE);
            dateLabel.setText("Date:");
            dateLabel.setBounds(150, 130, 50, 20);
            
            dateText=new Text(checkOutStatus, SWT.READ_ONLY);
            // The 24-hour pattern matches the one used in widgetSelected and setFileInfo. For
            // example, 3:05:09 PM shows as "15:05:09" after the date.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateText.setText(format.format(task.date.getTime()));
            dateText.setBounds(205, 130, 160, 20);
            
            Label projectLabel=new Label(checkOutStatus, SWT.NONE);
            projectLabel.setText("Project:");
            projectLabel.setBounds(10, 155, 70, 20);
            
            projectText=new Text(checkOutStatus, SWT.READ_ONLY);
            projectText.setText(task.folder);
            projectText.setBounds(85, 155, 250, 20);
            
            Label checkOutNameLabel=new Label(checkOutStatus, SWT.NONE);
            checkOutNameLabel.setText("Name:");
            checkOutNameLabel.setBounds(10, 180,70 , 20);
            
            nameText =new Text(checkOutStatus, SWT.READ_ONLY);
            nameText.setText(task.machine);
            nameText.setBounds(85, 180, 250, 20);
            
            Label checkOutCommentLabel=new Label(checkOutStatus, SWT.NONE);
            checkOutCommentLabel.setText("Comment:");
            checkOutCommentLabel.setBounds(10, 205, 70, 20);
            
            commentText=new Text(checkOutStatus, SWT.MULTI|SWT.READ_ONLY|SWT.WRAP|SWT.V_SCROLL|SWT.BORDER);
            commentText.setBounds(10, 225, 350, 80);
            commentText.setText(task.comment);
           
        }
        
        tab=new TabItem(tabFolder,SWT.NONE);
        tab.setText("&Links");
        Composite links=new Composite(tabFolder,SWT.NONE);
        tab.setControl(links);
        Text sharingTitleText=new Text(links, SWT.READ_ONLY);
        // The title uses the last path segment, so path "proj/src/A.java" gives "Projects sharing
        // A.java".
        sharingTitleText.setText("Projects sharing "+name);
        sharingTitleText.setBounds(10,21,350,20);
        
        List linkList=new List(links,SWT.BORDER);
        // The list stays empty if setSharingProjects was never called, since the field starts as
        // an empty list.
        for (int i = 0; i<this.sharingProjects.size(); i++) {
           
           linkList.add((String)this.sharingProjects.get(i));
           
        }
        linkList.setBounds(10,46, 350, 250);        
        
        okButton= new Button(shell, SWT.NONE);
        okButton.setText("OK");
        okButton.addSelectionListener(this);
        cancelButton= new Button(shell, SWT.NONE);
        cancelButton.setText("Cancel");
        cancelButton.addSelectionListener(this);
        okButton.setBounds(220, 350, 70, 25);
        cancelButton.setBounds(300, 350, 70, 25);
       
        
        
        // Enter activates OK, which closes the dialog like Cancel does.
        shell.setDefaultButton(okButton);
        
        shell.open();
        
        // open blocks here until the shell is disposed by OK, Cancel or the close box. Nothing is
        // returned to the caller.
        while (!shell.isDisposed()) {
            Display display = shell.getDisplay();
            if (!display.readAndDispatch())
            {
                shell.getDisplay().sleep();
            }
        }
        
    }


    /**
     * Handles both the check-out list and the two buttons, which share this listener, by comparing
     * the event source.
     */
    public void widgetSelected(SelectionEvent e) {
        if(e.getSource()==this.checkedOutList)
        {
            int selectedIndex=checkedOutList.getSelectionIndex();
            // The selection index maps straight to versions because the rows were added in list
            // order.
            CheckOutRecord task=(CheckOutRecord)versions.get(selectedIndex);
            this.versionText.setText(String.valueOf(task.version));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.dateText.setText(format.format(task.date.getTime()));
            this.projectText.setText(task.folder);
            this.nameText.setText(task.machine);
            this.commentText.setText(task.comment);
            
        }else if(e.getSource()==okButton||e.getSource()==cancelButton)
        {
            // OK and Cancel do the same thing, since the dialog only displays data.
            shell.dispose();
        }
        
        
    }

    /**
     * Default selection, such as a double-click on a list row, does nothing.
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        
    }
    /**
     * Both path and modified must be non-null, because they are dereferenced here.
     */
    public void setFileInfo(String path, String type, int version,
            Calendar modified, int size, String comment) {
        
        this.path = path;
        this.type = type;
        // lastIndexOf gives -1 when there is no slash, so index+1 is 0 and the name is the whole
        // path. For "a/b.txt" the index is 1 and the name is "b.txt"; a trailing slash gives an
        // empty name.
        int index=this.path.lastIndexOf('/');
        name=this.path.substring(index+1,this.path.length() );
        this.version = version;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.modified =  format.format(modified.getTime()) ;
        this.size = size;
        this.comment = comment;
    }
    /**
     * Clears and copies entry by entry into this dialog's own list, so changes to the caller's
     * list afterwards are not shown. Every entry must be a String, or the cast throws
     * ClassCastException.
     */
    public void setSharingProjects(StringList sharingProjects) {
        this.sharingProjects.clear();
        for (int i = 0; i<sharingProjects.size(); i++) {
            String project=(String)sharingProjects.get(i);
            this.sharingProjects.add(project);
        }
    }
    /**
     * Widgets are not built here. open creates the shell, with its own modal style, each time it
     * runs.
     */
    public VersionPropertiesDialog(Shell parent) {
        super(parent,SWT.NONE);
    }
    public void setVersions(CheckOutRecordList versions) {
        // Clears and copies, as with the sharing projects. Every entry must be a CheckOutRecord, or
        // the cast throws ClassCastException.
        this.versions.clear();
        for (int i = 0; i<versions.size(); i++) {
            this.versions.add((CheckOutRecord)versions.get(i));
        }
    }
}
