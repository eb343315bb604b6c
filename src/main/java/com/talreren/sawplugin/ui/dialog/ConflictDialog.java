/*
 * Shows one of five kinds of file conflict, selected by the integer type given to the constructor,
 * and records the user's answer. createDialogArea labels the same two radio buttons and the "apply
 * to all" checkbox for that type. okPressed or cancelPressed turns the selection into the one
 * result field that belongs to that type. The caller opens the dialog and then reads the getter
 * that matches the type it passed.
 */
package com.talreren.sawplugin.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConflictDialog extends Dialog {
	private Text messageText;

	private String message;

	/**
	 * Selects both the button texts and the result field; the shown branches handle 0 to 4.
	 */
	private int conflictType;

	private Button firstButton;

	private Button secondButton;

	private Button applyToAllButton;

	/**
	 * The int result fields stay 0 until a button sets them, so 0 also means "cancelled or never
	 * answered".
	 */
	private int deletedCopyChoice;

	private int unchangedFileChoice;

	private int writableFileChoice;

	private boolean destroyPermanently;

	private boolean applyToAll;

	private int undoCheckOutChoice;

	/**
	 * The first radio button is selected when the dialog is built, so one of the two branches
	 * normally matches. If neither does, the result field keeps its earlier value.
	 */
	protected void okPressed() {
		if (conflictType == 0) {
			if (firstButton.getSelection()) {
				deletedCopyChoice = 2;
			} else if (secondButton.getSelection()) {
				deletedCopyChoice = 3;
			}
		} else if (conflictType == 1) {
			if (firstButton.getSelection()) {
				unchangedFileChoice = 2;
			} else if (secondButton.getSelection()) {
				unchangedFileChoice = 3;
			}
		} else if (conflictType == 2) {
			// For type 2 the codes are reversed: the first button ("leave") stores 3 and the
			// second ("replace") stores 2, unlike types 0, 1 and 4.
			if (firstButton.getSelection()) {
				writableFileChoice = 3;
			} else if (secondButton.getSelection()) {
				writableFileChoice = 2;
			}
		} else if (conflictType == 3) {
			if (firstButton.getSelection()) {
				destroyPermanently = false;
			} else if (secondButton.getSelection()) {
				destroyPermanently = true;
			}
		} else if (conflictType == 4) {
			if (firstButton.getSelection()) {
				undoCheckOutChoice = 2;
			} else if (secondButton.getSelection()) {
				undoCheckOutChoice = 3;
			}
		}
		// Read for every type, including type 3, where the checkbox is hidden and so stays
		// unchecked, giving false.
		applyToAll = applyToAllButton.getSelection();

		super.okPressed();
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;

		composite.setLayout(layout);

		messageText = new Text(composite, SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		messageText.setText(message);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		data.heightHint = 50;
		data.widthHint = 400;
		messageText.setLayoutData(data);

		Group group = new Group(composite, SWT.NONE);
		group.setText("Do you want to...");
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		firstButton = new Button(group, SWT.RADIO);
		secondButton = new Button(group, SWT.RADIO);
		firstButton.setSelection(true);

		applyToAllButton = new Button(composite, SWT.CHECK);
		applyToAllButton.setText("&Apply to all items");

		// The button texts are set after the buttons are created, so the type only changes the
		// wording and the checkbox visibility, not the layout.
		if (conflictType == 0) {
			firstButton.setText("&Recover this file?");
			secondButton.setText("&Purge this file and add a new file?");
		} else if (conflictType == 1) {
			firstButton.setText("&Create a new version of the file on server?");
			secondButton
					.setText("Do &not create a new version of the file on server?");
		} else if (conflictType == 2) {
			firstButton.setText("&Leave this file?");
			secondButton
					.setText("&Replace your local file with this version from SourceSafe?");
		} else if (conflictType == 3) {
			firstButton.setText("Do &not delete them permanently");
			secondButton.setText("&Destroy them permanently");
			applyToAllButton.setVisible(false);
		} else if (conflictType == 4) {
			firstButton.setText("&Undo check out");
			secondButton.setText("Do &not undo check out");
		} else {
			// Eclipse's Assert.isTrue throws AssertionFailedException on false, so an unknown type
			// ends dialog creation with that exception.
			Assert.isTrue(false, "118:41");
			return null;
		}

		return composite;
	}

	/**
	 * Resets only the field for the current type to its "no choice" value, and always clears
	 * applyToAll, so a cancelled dialog never applies to later items.
	 */
	protected void cancelPressed() {
		if (conflictType == 0) {
			deletedCopyChoice = 0;
		} else if (conflictType == 1) {
			unchangedFileChoice = 0;
		} else if (conflictType == 2) {
			writableFileChoice = 0;
		} else if (conflictType == 3) {
			destroyPermanently = false;
		} else if (conflictType == 4) {
			undoCheckOutChoice = 0;
		}
		applyToAll = false;
		super.cancelPressed();
	}

	/**
	 * The message is used as the text of a read-only wrapping field, and the type must be set here
	 * because createDialogArea reads it.
	 */
	public ConflictDialog(Shell shell, String msg, int type) {
		super(shell);

		message = msg;
		conflictType = type;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Example Versioning Client");
	}

	public int getUndoCheckOutChoice() {
		return undoCheckOutChoice;
	}

	public int getDeletedCopyChoice() {
		return deletedCopyChoice;
	}

	public int getUnchangedFileChoice() {
		return unchangedFileChoice;
	}

	public int getWritableFileChoice() {
		return writableFileChoice;
	}

	public boolean isDestroyPermanently() {
		return destroyPermanently;
	}

	public boolean isApplyToAll() {
		return applyToAll;
	}
}
