package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs ide.changePassword in the background once the progress dialog exists, reports the result,
 * then closes the dialog.
 */
class SetPasswordThread extends Thread {
	SAWIDELevel ide;
	SAWPluginController controller;
	String password;
	TransferSettings cancelled;
	TransferSettings message;

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (controller.progressDialog != null) {

					int status = ide.changePassword(password, cancelled,
							message

					);
					boolean succeeded = status == 0;
					// The cancelled holder is passed back as the first result holder.
					controller.setResultCallbacks(succeeded, cancelled, message);
					break;
				} else
					Thread.sleep(100);
			} catch (InterruptedException e) {

				// Interruption is only printed, and polling continues.
				e.printStackTrace();
			}
		}

		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (controller.progressDialog != null) {
					if (!controller.progressDialog.getDialogShell()
							.isDisposed())
						controller.progressDialog.closeShell();
					else
						return;
				} else
					return;
			}
		});
	}

	public SetPasswordThread(SAWPluginController controller, String password,
			TransferSettings cancelled,
			TransferSettings message) {
		this.ide = controller;
		this.controller = controller;
		this.password = password;
		this.cancelled = cancelled;
		this.message = message;
	}
}
