package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sourceanywhere.FileHistoryList;
import com.talreren.sourceanywhere.FileHistoryEntry;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Shows one history entry in its own modal shell and steps through the rows of the HistoryExplorer
 * table. Row i of that table must match entries.get(i), because indexes taken from the table
 * select the entries.
 */
public class HistoryDetailsDialog extends Dialog implements SelectionListener {
	private String fileName = "";
	
	private Shell shell;
	
	private Text fileText;
	
	private Text versionText;
	
	private Text dateText;
	
	private Text userText;
	
	private Text labelText;
	
	private Text labelExtraText;
	
	private Text commentText;
	
	private Text labelCommentText;
	
	private Button closeButton;
	
	private Button nextButton;
	
	private Button previousButton;
	
	private FileHistoryList entries;
	
	private HistoryExplorer historyExplorer;
	
	private FileHistoryEntry entry;
	
	/**
	 * Previous moves one row down the table and Next one row up: from row 2, Previous shows row 3
	 * and Next shows row 1. Previous is disabled on the last row and Next on row 0, which keeps
	 * the index inside the table.
	 */
	public void widgetSelected(SelectionEvent e) {
	  Table table = historyExplorer.getHistoryTable();
	  
	  if (e.getSource() == previousButton) {
	    // After a step down, a row above always exists, so Next can be enabled.
	    nextButton.setEnabled(true);

	    int index = table.getSelectionIndex()+1;

	    // The table selection moves too, so the view and the dialog stay on the same row.
	    table.setSelection(index);

	    //update the entry extra info
	    currentIndex = index;
	    entry = (FileHistoryEntry) entries.get(currentIndex);
	    showEntry(entry);

	    if (table.getSelectionIndex() == table.getItemCount()-1) {
	      previousButton.setEnabled(false);
	    } else {
	      previousButton.setEnabled(true);
	    }
	    return;
	  }//end of if

	  if (e.getSource() == nextButton) {
	    // After a step up, a row below always exists, so Previous can be enabled.
	    previousButton.setEnabled(true);

	    int index = table.getSelectionIndex()-1;

	    table.setSelection(index);

	    //update the entry extra info
	    currentIndex = index;
	    entry = (FileHistoryEntry) entries.get(currentIndex);
	    showEntry(entry);

	    if (table.getSelectionIndex() == 0) {
	      nextButton.setEnabled(false);
	    } else {
	      nextButton.setEnabled(true);
	    }
	    return;
	  }//end of if

	  // Disposing the shell ends the event loop in showDetailsShell.
	  if (e.getSource() == closeButton) {
	    //close the details shell
	    shell.dispose();
	  } //end of if

	} //end of method widgetSelected
	
	/**
	 * Blocks until the shell is disposed. setEntries, setCurrentIndex, setFileName and both enable
	 * flags must be called first, because they are read while the shell is built.
	 */
	public void showDetailsShell() {
	  // This runs outside the try, so a null list or a bad index reaches the caller instead of
	  // being printed.
	  entry = (FileHistoryEntry) entries.get(currentIndex);
	  
	  try {

	    // create the dialog
	    shell = new Shell(this.getParent(), SWT.CLOSE | SWT.APPLICATION_MODAL );

	    //initial size of the shell
	    shell.setSize( 400, 400);

	    //tries to create a new image from plugin.
	    URL url = SAWPlugin.getSharedInstance().getBundleRoot();

	    // Without a bundle root the shell keeps the platform default icon.
	    if (url != null) {
	      //attempt to load the image of the icon.
	      ImageDescriptor icon = ImageDescriptor.createFromURL(new URL(url, "icons/SourceAnyWhere.gif"));

	      if (icon != null) {
	        Image image = icon.createImage();
	        shell.setImage(image);
	        shell.addListener(SWT.Dispose, event -> image.dispose());
	      } //end of if
	    } //end of if

	    shell.setText("History Details");

	    //center the shell.
	    SAWPluginCommonFunction.centerShell(shell);

	    // Three columns: caption, value, and a column for Close, Next and Previous.
	    GridLayout gridLayout = new GridLayout();
	    gridLayout.numColumns = 3;
	    gridLayout.marginHeight = 10;
	    gridLayout.marginWidth = 10;
	    shell.setLayout(gridLayout);

	    //displays the file label
	    new Label(shell, SWT.NULL).setText("File:");

	    GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	    gridData.widthHint = 200;
	    fileText = new Text(shell, SWT.SINGLE | SWT.READ_ONLY);
	    fileText.setText(this.fileName);
	    fileText.setLayoutData(gridData);

	    //close button
	    gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
	    gridData.widthHint = 70;
	    closeButton = new Button(shell, SWT.PUSH);
	    closeButton.setText("Close");
	    closeButton.setLayoutData(gridData);
	    closeButton.addSelectionListener(this);

	    //displays the version label
	    new Label(shell, SWT.NULL).setText("Version:");

	    gridData = new GridData(GridData.FILL_HORIZONTAL);
	    versionText = new Text(shell, SWT.SINGLE | SWT.READ_ONLY);
	    versionText.setLayoutData(gridData);

	    //next button
	    gridData = new GridData( GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_END);
	    gridData.widthHint = 70;
	    nextButton = new Button( shell, SWT.NULL );
	    nextButton.setText("&Next");
	    nextButton.addSelectionListener(this);
	    nextButton.setEnabled(nextEnabled);
	    nextButton.setLayoutData(gridData);

	    //date label
	    new Label(shell, SWT.NULL).setText("Date:");

	    gridData = new GridData(GridData.FILL_HORIZONTAL);
	    dateText = new Text(shell, SWT.SINGLE | SWT.READ_ONLY);
	    dateText.setLayoutData(gridData);

	    //previous button
	    gridData = new GridData( GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
	    gridData.widthHint = 70;
	    previousButton = new Button( shell, SWT.NULL );
	    previousButton.setText("&Previous");
	    previousButton.setEnabled(this.previousEnabled);
	    previousButton.setLayoutData(gridData);
	    previousButton.addSelectionListener(this);

	    //displays the user label
	    new Label(shell, SWT.NULL).setText("User:");

	    gridData = new GridData(GridData.FILL_HORIZONTAL);
	    userText = new Text(shell, SWT.SINGLE | SWT.READ_ONLY);
	    userText.setLayoutData(gridData);

	    //empty cell
	    new Label(shell, SWT.NULL);

	    //displays the label label
	    new Label(shell, SWT.NULL).setText("Label:");

	    // Label rows have no button, so the value spans the two remaining columns; the next field
	    // then takes a whole row.
	    gridData = new GridData(GridData.FILL_HORIZONTAL);
	    gridData.horizontalSpan = 2;
	    labelText = new Text(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
	    labelText.setLayoutData(gridData);

	    gridData = new GridData(GridData.FILL_HORIZONTAL);
	    gridData.horizontalSpan = 3;
	    labelExtraText = new Text(shell, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
	    labelExtraText.setLayoutData(gridData);

	    //displays the comment label
	    new Label(shell, SWT.NULL).setText("Comment:");

	    gridData = new GridData(GridData.FILL_BOTH);
	    gridData.horizontalSpan = 3;
	    gridData.heightHint = 60;
	    commentText = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
	    commentText.setLayoutData(gridData);

	    //displays the label comment label
	    new Label(shell, SWT.NULL).setText("Label Comment:");

	    gridData = new GridData(GridData.FILL_BOTH);
	    gridData.horizontalSpan = 3;
	    gridData.heightHint = 60;
	    labelCommentText = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY);
	    labelCommentText.setLayoutData(gridData);

	    //fill the fields with the current entry
	    showEntry(entry);

	    shell.setDefaultButton(closeButton);
	    shell.open();
	    Display display = shell.getDisplay();
	    // This event loop keeps the call modal. It returns only after Close or the window's close
	    // box disposes the shell.
	    while (!shell.isDisposed()) {
	      if (!display.readAndDispatch())
	        display.sleep();
	    }

	  } catch(Exception e) {
	    e.printStackTrace();
	    // A shell left by a failure is disposed, since no event loop keeps it any more.
	    if (shell != null && !shell.isDisposed()) {
	      shell.dispose();
	    } //end of if
	  } //end of try-catch

	} //end of sub show
	
	/**
	 * Copies the elements into this dialog's own list, clearing any earlier ones, so later changes
	 * to the caller's list are not seen. A null argument throws.
	 */
	public void setEntries(FileHistoryList newEntries) {
	  if (entries != null) {
	    entries.clear();
	  } else {
	    entries = new FileHistoryList();
	  } //end of if-else
	  //append the new entries onto the end.
	  for (int i = 0; i<newEntries.size(); i++) {
	    entries.add(newEntries.get(i));
	  } //end of for
	} //end of sub setEntries
	
	private boolean previousEnabled;
	
	private boolean nextEnabled;
	
	private int currentIndex;
	
	/**
	 * The table used for navigation comes from the shared HistoryExplorer instance, not from the
	 * parent shell.
	 */
	public HistoryDetailsDialog(Shell shell) {
	  super(shell);
	  
	  //set the history view that invoked this dialog.
	  historyExplorer = HistoryExplorer.getInstance();
	}
	
	public void setCurrentIndex(int index) {
	  this.currentIndex = index;
	}
	
	public void widgetDefaultSelected(SelectionEvent e) {}
	
	public void setPreviousEnabled(boolean previousEnabled) {
	  this.previousEnabled = previousEnabled;
	} //end of sub setPreviousEnabled
	
	public void setNextEnabled(boolean nextEnabled) {
	  this.nextEnabled = nextEnabled;
	} //end of sub setNextEnabled

	public void setFileName(String fileName) {
	  this.fileName = fileName;
	} //end of sub setFileName

	/**
	 * Only valid after showDetailsShell has created the text fields. SWT rejects null text, so
	 * every field read here must be non-null.
	 */
	public void showEntry(FileHistoryEntry entry) {
	  versionText.setText(String.valueOf(entry.version));
	  dateText.setText(SAWPluginCommonFunction.formatDate(entry.date));
	  userText.setText(entry.user);
	  labelText.setText(entry.label);
	  labelExtraText.setText(entry.action);
	  commentText.setText(entry.comment);
	  labelCommentText.setText(entry.labelComment);
	} //end of sub showEntry


}
