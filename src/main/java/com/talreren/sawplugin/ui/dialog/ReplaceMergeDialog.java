package com.talreren.sawplugin.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Displays a prompt message and lets the user replace, merge or leave
 * local files.
 *
 */
public class ReplaceMergeDialog extends Dialog implements SelectionListener {

  /** 
   * A constant that indicates "No Action" action.
   */
  public final static int NO_ACTION = 0;

  /**
   * A constant that indicates "Replace" action.
   */
  public final static int REPLACE = 2;

  /**
   * A constant that indicates "Merge" action.
   */
  public final static int MERGE   = 4;

  /**
   * A constant that indicates "Leave" action.
   */
  public final static int LEAVE   = 3;

  /**
   * "Replace" button.
   */
  private Button replaceButton;

  /**
   * "Merge" button.
   */
  private Button mergeButton;

  /**
   * "Leave" button.
   */
  private Button leaveButton;

  /**
   * Cancel button.
   */
  private Button cancelButton;

  private Button unusedButton;

  /**
   * Apply all items check box.
   */
  private Button applyAllButton;

  /**
   * A text to be displayed on the dialog.
   */
  private String message;

  /**
   * The action type.
   */
  private int action = NO_ACTION;

  /**
   * Indicate if apply to all files.
   */
  private boolean applyToAll = false;

  private Text messageText;

  /**
   * Constructs an dialog with the specified parent shell and displays the specified message.
   * @param parentShell the parent shell.
   * @param message the message to be displayed.
   */
  public ReplaceMergeDialog(Shell parentShell, String message) {
    super(parentShell);
    this.message = message;
    
    this.setReturnCode(258);
  } //end of constructor

  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Example Source Control");
  } //end of function configureShell.

  private void setupLayout(Composite parent, int columns) {
    GridLayout layout = new GridLayout();
    layout.numColumns = columns;
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    layout.verticalSpacing = 10;
    layout.horizontalSpacing = 10;
    parent.setLayout(layout);
  } //end of function setupLayout.

  /**
   * Replaces the whole JFace content, so no standard button bar is built and the four push buttons
   * below are the only way to report a choice. With five columns, the message and the check box
   * each span a full row and the buttons fill four cells of the last row.
   */
  protected Control createContents(Composite parent) {
    setupLayout(parent, 5);

    messageText = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
    GridData data = new GridData(GridData.FILL_BOTH);
    data.horizontalSpan = 5;
    data.widthHint = 400;
    messageText.setLayoutData(data);
    messageText.setText(message);
    // Copies the parent's background so the read-only message reads as plain text rather than as
    // an input field.
    messageText.setBackground(parent.getBackground());

    applyAllButton = new Button(parent, SWT.CHECK);
    data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    data.horizontalSpan = 5;
    applyAllButton.setLayoutData(data);
    applyAllButton.setText("&Apply to all items");

    replaceButton = new Button(parent, SWT.PUSH);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = 80;
    replaceButton.setLayoutData(data);
    replaceButton.setText("&Replace");
    // Pressing Enter selects Replace.
    getShell().setDefaultButton(replaceButton);

    mergeButton = new Button(parent, SWT.PUSH);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = 80;
    mergeButton.setLayoutData(data);
    mergeButton.setText("  &Merge  ");

    leaveButton = new Button(parent, SWT.PUSH);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = 80;
    leaveButton.setLayoutData(data);
    leaveButton.setText("  &Leave  ");

    cancelButton = new Button(parent, SWT.PUSH);
    data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = 80;
    cancelButton.setLayoutData(data);
    cancelButton.setText("  Cancel  ");

    addButtonListeners();

    return parent;
  } //end of function createContents.

  /**
   * Every push button ends the dialog. The check box is read here, before close(), because close()
   * disposes the widgets and the check box cannot be queried afterwards.
   */
  public void widgetSelected(SelectionEvent e) {
    if (e.getSource() == replaceButton) {
      action = REPLACE;
    } //end of if

    if (e.getSource() == mergeButton) {
      action = MERGE;
    } //end of if

    if (e.getSource() == leaveButton) {
      action = LEAVE;
    } //end of if

    if (e.getSource() == cancelButton) {
      action = NO_ACTION;
    } //end of if

    if (applyAllButton.getSelection()) {
      applyToAll = true;
    } else {
      applyToAll = false;
    } //end of else

    close();

  } //end of function widgetSelected.

  public void widgetDefaultSelected(SelectionEvent e) {

  } //end of function widgetDefaultSelected.

  /**
   * Gets the action type you selected.
   * @return the action type.
   */
  public int getAction() {
    // Stays NO_ACTION if the window is closed without pressing any of the four buttons.
    return action;
  } //end of function getAction.

  /**
   * Indicates if you select "Apply to all items" checkbox.
   * @return <code>true</code> if select "Apply to all items" checkbox, <code>false</code>
   * if not select "Apply to all items" checkbox.
   */
  public boolean isApplyToAll() {
    return applyToAll;
  }
//end of function isApplyToAll.

  private void addButtonListeners() {
    // The check box is not registered, so toggling it alone never closes the dialog.
    replaceButton.addSelectionListener(this);
    mergeButton.addSelectionListener(this);
    leaveButton.addSelectionListener(this);
    cancelButton.addSelectionListener(this);
  } //end of function addButtonListeners.
} //end of class
