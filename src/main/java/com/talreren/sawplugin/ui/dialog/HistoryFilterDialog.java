/*
 * Shows a modal "History options" dialog that collects a date range and a user name for filtering
 * history. createDialogArea builds two radio buttons, two date fields prefilled with the date 30
 * days ago and today, and a user field. mouseDown and handleSelection keep the date fields enabled
 * only while the range radio is selected. okPressed copies the widgets into user, fromDate and
 * toDate, which the getters expose once the dialog closes with OK; a date that does not parse
 * shows a warning and keeps the dialog open.
 */
package com.talreren.sawplugin.ui.dialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class HistoryFilterDialog extends Dialog implements MouseListener {
	
	private Label userLabel;
	
	/**
	 * No filter by date.
	 */
	private Button doNotFilterButton;
	
	/**
	 * Include range.
	 */
	private Button includeRangeButton;
	
	/**
	 * User name.
	 */
	private Text userText;
	
	/**
	 * From date.
	 * format: MM/dd/yyyy
	 */
	private Text fromText;
	
	/**
	 * To date.
	 * format: MM/dd/yyyy
	 */
	private Text toText;
	
	/**
	 * Stay null until okPressed passes validation; callers should read them only after the dialog
	 * returns OK.
	 */
	private String user;
	
	private Calendar fromDate;
	
	private Calendar toDate;
	
	protected void okPressed()
	{
	   
	  // check values
	  String userName = userText.getText();

	  // An empty field yields an empty string rather than null.
	  user = userName.trim();

	  // Fresh Calendar objects on each OK, so values from an earlier opening are never changed in
	  // place.
	  fromDate = Calendar.getInstance();
	  toDate = Calendar.getInstance();
	    
	  if (doNotFilterButton.getSelection()) {

	    // Under Calendar's default lenient mode, day 0 rolls back to the last day of the previous
	    // month, so these bounds become 31 Dec 1899 and 31 Dec 2099, both at 00:00:00.
	    fromDate.set(1900, 0, 0, 0, 0, 0);
	    toDate.set(2100, 0, 0, 0, 0, 0);

	  } else if (includeRangeButton.getSelection()) {
	    //check input time format
	    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	      
	    //force the parse method to throw exception if date is not valid.
	    format.setLenient(false);

	    String fromTime = fromText.getText().trim();
	    String toTime = toText.getText().trim();
	    Date fromUtilDate = null;
	    Date toUtilDate = null;
	    try{
	      fromUtilDate = format.parse(fromTime);
	      toUtilDate = format.parse(toTime);
	    }catch(Exception e) {
	      MessageDialog.openWarning(this.getShell(), "Example Source Control",
	          "Please input correct time format, for example, 23/05/2006.");
	      // Returning before super.okPressed leaves the dialog open so the user can correct the
	      // dates.
	      return;
	    }

	    // Date.getYear counts from 1900 and getMonth is zero-based, the same base Calendar.set
	    // expects: "05/23/2006" gives 106 + 1900 = 2006, month 4, day 23.
	    int year = fromUtilDate.getYear() + 1900;
	    int month = fromUtilDate.getMonth();
	    int day = fromUtilDate.getDate();

	    int toYear = toUtilDate.getYear() + 1900;
	    int toMonth = toUtilDate.getMonth();
	    int toDay = toUtilDate.getDate();

	    // The from bound starts at midnight and the to bound ends at 23:59:59, so both typed days
	    // are fully included.
	    fromDate.set(year, month, day, 0, 0, 0);
	    toDate.set(toYear, toMonth, toDay, 23, 59, 59);
	  } else {
	    // Reached only when neither radio is selected.
	    Assert.isTrue(false, "Dialog history options 187:61");
	      
	    fromDate.set(1900, 0, 0, 0, 0, 0);
	    toDate.setTimeInMillis(System.currentTimeMillis());
	  } //end of else

	  super.okPressed();

	} //end of okPressed

	/**
	 * Radios are set by hand on mouse down so that exactly one stays selected and the date fields
	 * follow the choice.
	 */
	public void mouseDown(MouseEvent e) {
	  if (e.getSource() == includeRangeButton) {
	    includeRangeButton.setSelection(true);
	    doNotFilterButton.setSelection(false);
	    fromText.setEnabled(true);
	    toText.setEnabled(true);
	    return;
	  } //end of if

	  if (e.getSource() == doNotFilterButton) {
	    doNotFilterButton.setSelection(true);
	    includeRangeButton.setSelection(false);
	    fromText.setEnabled(false);
	    toText.setEnabled(false);
	  } //end of if
	} //end of mouseDown

	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(MouseEvent)
	 */
	public void mouseDoubleClick(MouseEvent e) {
	  // empty

	} //end of mouseDoubleClick

	/**
	 * @see org.eclipse.swt.events.MouseListener#mouseUp(MouseEvent)
	 */
	public void mouseUp(MouseEvent e) {
	  // empty

	} //end of mouseUp

	public HistoryFilterDialog(Shell shell) {
	  super(shell);
	  setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
	}

	protected void configureShell(Shell shell) {
	  super.configureShell(shell);
	  shell.setText("History options");
	} //end of configureShell

	protected Control createDialogArea(Composite parent) {
	  // create composite
	  Composite composite = (Composite)super.createDialogArea(parent);
	  // The base class creates the composite with a GridLayout, which is why this cast holds.
	  GridLayout gridLayout = (GridLayout)composite.getLayout();
	  gridLayout.numColumns = 2;
	  gridLayout.marginHeight = 10;
	  gridLayout.marginWidth = 10;
	  composite.setLayout(gridLayout);
	  
	  GridData gridData = new GridData( GridData.FILL_BOTH );
	  gridData.horizontalSpan = 2;

	  Group rangeGroup = new Group(composite, SWT.NONE);
	  rangeGroup.setText("Date range");
	  rangeGroup.setLayoutData(gridData);

	  // Three columns: the first radio plus a spacer spanning two cells, then the range radio,
	  // "From:" and its field, then an empty cell, "To:" and its field.
	  GridLayout rangeLayout = new GridLayout();
	  rangeLayout.numColumns = 3;
	  rangeGroup.setLayout(rangeLayout);//end of block

	  //do not filter by date
	  doNotFilterButton = new Button(rangeGroup, SWT.RADIO);
	  doNotFilterButton.setText("Do &not filter by date");
	  doNotFilterButton.setSelection(true);
	  doNotFilterButton.addMouseListener(this);

	  gridData = new GridData(GridData.FILL_HORIZONTAL);
	  gridData.horizontalSpan = 2;
	  new Label(rangeGroup, SWT.NULL).setLayoutData(gridData);

	  //included range
	  includeRangeButton = new Button(rangeGroup, SWT.RADIO);
	  includeRangeButton.setText("Include &range:");
	  includeRangeButton.addMouseListener(this);
	  includeRangeButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(this::handleSelection));

	  new Label(rangeGroup, SWT.NULL).setText("&From:");
	  
	  gridData = new GridData(GridData.FILL_HORIZONTAL);
	  gridData.widthHint = 100;
	  fromText = new Text(rangeGroup, SWT.SINGLE | SWT.BORDER);

	  SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

	  Calendar fromCal = Calendar.getInstance();
	  // The trailing L makes the final multiply long: 30*24*60*60 = 2,592,000 as int, then times
	  // 1000L gives 2,592,000,000 ms, beyond the int limit of 2,147,483,647.
	  fromCal.setTimeInMillis(System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L);
	  
	  fromText.setText(format.format(fromCal.getTime()));
	  // Disabled because "Do not filter" starts selected.
	  fromText.setEnabled(false);
	  // Ten characters is the length of the MM/dd/yyyy pattern.
	  fromText.setTextLimit(10);
	  fromText.setToolTipText("patter: MM/dd/yyyy");
	  fromText.setLayoutData(gridData);

	  new Label(rangeGroup, SWT.NULL);
	  new Label(rangeGroup, SWT.NULL).setText("&To:");

	  gridData = new GridData(GridData.FILL_HORIZONTAL);
	  gridData.widthHint = 100;
	  toText = new Text(rangeGroup, SWT.SINGLE | SWT.BORDER);

	  Calendar toCal = Calendar.getInstance();
	  toCal.setTimeInMillis(System.currentTimeMillis());
	  toText.setText(format.format(toCal.getTime()));
	  toText.setEnabled(false);
	  toText.setTextLimit(10);
	  toText.setToolTipText("patter: MM/dd/yyyy");
	  toText.setLayoutData(gridData);

	  userLabel = new Label(composite, SWT.NULL);
	  userLabel.setText("&User:");

	  gridData = new GridData(GridData.FILL_HORIZONTAL);
	  gridData.widthHint = 300;
	  userText = new Text(composite, SWT.BORDER);
	  userText.setText("");
	  userText.setLayoutData(gridData);

	  return composite;
	}

	public Calendar getFromDate() {
	  return this.fromDate;
	} //end of getFromDate

	public Calendar getToDate() {
	  return this.toDate;
	} //end of getToDate

	public String getUser() {
	  return this.user;
	} //end of getUser

	/**
	 * Enables the date fields while Include range is chosen, also when a radio is chosen with the
	 * keyboard, which sends no mouse event.
	 */
	public void handleSelection(SelectionEvent e) {
	  // Reads the radio's state instead of assuming it, so both selecting and deselecting update
	  // the fields.
	  fromText.setEnabled(includeRangeButton.getSelection());
	  toText.setEnabled(includeRangeButton.getSelection());
	} //end of handleSelection
}
