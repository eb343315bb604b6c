package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sourceanywhere.OperationResultList;
import com.talreren.sourceanywhere.OperationResult;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog is used to show progress of a long-term operation.
 */
public class ProgressDialog extends Dialog implements SelectionListener {

	private Label messageLabel;
	private Button cancelButton;
	private ProgressBar progressBar;
	private Shell shell;
	private String message;
	private SAWPluginController controller;

	/** Show message items */
	public void showItems(OperationResultList messages) throws Exception {
		// Each record overwrites the label, so only the last record's message stays visible.
		for (int i = 0; i < messages.size(); i++) {
			OperationResult result = (OperationResult) messages.get(i);
			messageLabel.setText(result.message);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e) {
		Object fSource = e.getSource();

		// Cancel is only forwarded to the controller. The dialog itself is not closed here.
		if (fSource == cancelButton) {
			if (controller != null) {
				controller.cancel();
			}
		}

	}

	/**
	 * This method is used to close the shell of the dialog if it isn't null.
	 */
	public void closeShell() {
		// The shell is captured in createDialogArea, so calling this before the dialog area exists
		// does nothing.
		if (shell == null) {
			return;
		} else {
			shell.dispose();
		}
	}

	/**
	 * Sets the current value of the progress indicator as a percentage of the
	 * total and progress value.
	 * 
	 * @param value
	 *            An integer value between 0 and 100
	 */
	public void setProgress(int value) throws Exception {
		// Calls made before the bar is created are ignored. The bar's maximum is 100, so the value
		// is read as a percentage.
		if (progressBar == null) {
			return;
		}
		progressBar.setSelection(value);
	}

	/**
	 * Constructor.
	 */
	public ProgressDialog(SAWPluginController controller, Shell shell,
			String message) {
		super(shell);
		this.message = message;
		this.controller = controller;
	}

	/**
	 * This method is used to configure the shell of the dialog. In this
	 * situation, we customize the shell of the dialog.
	 * 
	 * @param shell
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Cancel");
		shell.setSize(325, 134);
	}

	/**
	 * Replaces the default JFace sizing so the fixed size from configureShell is kept, and only
	 * lays out the children.
	 */
	protected void initializeBounds() {
		getShell().layout(true);
	}

	public Shell getDialogShell() {
		return shell;
	}

	/**
	 * This method is used to create the dialog area above the standard dialog
	 * buttons. In this situation, we add some UI components for this dialog.
	 * 
	 * @param parent
	 * @return Control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite progressComposite = (Composite) super
				.createDialogArea(parent);
		// Kept for closeShell and getDialogShell.
		shell = progressComposite.getShell();

		SAWPluginCommonFunction.centerShell(shell);

		GridLayout gridLayout = new GridLayout();

		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		progressComposite.setLayout(gridLayout);

		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.widthHint = 300;
		gd.heightHint = 50;

		messageLabel = new Label(progressComposite, SWT.WRAP);
		messageLabel.setText(this.message);
		messageLabel.setLayoutData(gd);

		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.widthHint = 200;
		gd.heightHint = 10;

		progressBar = new ProgressBar(progressComposite, SWT.NONE);
		progressBar.setLayoutData(gd);
		progressBar.setMaximum(100);

		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.widthHint = 60;

		cancelButton = new Button(progressComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutData(gd);
		cancelButton.addSelectionListener(this);

		return progressComposite;
	}

	/**
	 * Returning null leaves out the standard OK/Cancel bar. The only button is the custom Cancel
	 * below.
	 */
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	/**
	 * Reports success without closing anything, so the shell is disposed only through closeShell.
	 */
	public boolean close() {
		return true;
	}

}
