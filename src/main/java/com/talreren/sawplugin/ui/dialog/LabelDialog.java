package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Displays the "Add Label" dialog.
 * 
 */
public class LabelDialog extends Dialog implements ModifyListener {

  /**
   * Label name.
   */
  private Text labelText;

  /**
   * Label comment.
   */
  private Text commentText;

  /**
   * The name of the label.
   */
  private String labelName;

  /**
   * The comment of the label.
   */
  private String comment;

  /**
   * OK button.
   */
  private Button okButton;

  /**
   * Constructs a label dialog with a parent's shell.
   * @param parentShell the parent's shell.
   */
  public LabelDialog(Shell parentShell) {
    super(parentShell);
    setShellStyle(SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE);
  } //end of constructor.

  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Label ...");
  } //end of function configureShell.

  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    GridLayout layout = (GridLayout)composite.getLayout();
    layout.numColumns = 3;
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    composite.setLayout(layout);

    //label
    new Label(composite, SWT.NULL).setText("&Label:");

    labelText = new Text(composite, SWT.SINGLE | SWT.BORDER);
    labelText.setText("");
    // Caps the label at 31 characters while typing. okPressed also checks for 31 bytes, a limit
    // that multi-byte characters can pass first.
    labelText.setTextLimit(31);

    GridData data = new GridData(GridData.FILL_HORIZONTAL);
    data.widthHint = 300;
    data.horizontalSpan = 2;
    labelText.setLayoutData(data);
    labelText.addModifyListener(this);

    //comment
    Label label = new Label(composite, SWT.NULL);
    label.setText("&Comment:");
    label.setBounds(5, 40, 70, 25);

    data = new GridData(GridData.FILL_BOTH);
    data.horizontalSpan = 3;
    data.heightHint = 60;
    commentText = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    commentText.setText("");
    commentText.setLayoutData(data);
    // Matches the byte limit checked in okPressed.
    commentText.setTextLimit(4096);

    return composite;
  } //end of function createDialogArea.

  /**
   * Gets label name.
   * @return the label name.
   */
  public String getLabelName() {
    return this.labelName;
  } //end of function getLabelName.

  /**
   * Gets comment.
   * @return the comment.
   */
  public String getComment() {
    return this.comment;
  } //end of function getComment.

  /**
   * Only OK and Cancel are built, and any other ID yields null. OK starts disabled until
   * modifyText sees a non-blank label.
   */
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
    switch(id) {
      case IDialogConstants.OK_ID :
        okButton = super.createButton(parent, IDialogConstants.OK_ID, "OK", true);
        okButton.setEnabled(false);
        return okButton;
      case IDialogConstants.CANCEL_ID :
        return super.createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }
    
    return null;
  }

  protected void okPressed() {
    String text = labelText.getText();

    // Values are stored before the checks. When a check fails the dialog stays open, and OK can be
    // pressed again.
    this.labelName = text.trim();

    this.comment = commentText.getText().trim();

    /** Note: the length is counted by bytes. */
    if ( labelText.getText().trim().getBytes().length > 31) {
      // getBytes() uses the platform charset. Under UTF-8, eleven three-byte characters give 33
      // bytes and are refused though the label is only 11 characters long.
      MessageDialog.openInformation(this.getShell(), "Example Source Control", "The length of label name cannot be larger than 31.");
      return;
    } //end of if

    /** Note: the length is counted by bytes. */
    if ( this.comment.getBytes().length > 4096) {
      MessageDialog.openInformation(SAWPlugin.getSharedInstance().getActiveShell2(), "Example Source Control", "The length of comment cannot be larger than 4096.");
      return;
    } //end of if

    super.okPressed();
  } //end of okPressed

  /**
   * A label of only spaces counts as empty and keeps OK disabled.
   */
  public void modifyText(ModifyEvent e) {
    String label = labelText.getText().trim();
    if (label.length() == 0) {
      okButton.setEnabled(false);
    } else {
      okButton.setEnabled(true);
    } //end of else
  } //end of modifyText

}
