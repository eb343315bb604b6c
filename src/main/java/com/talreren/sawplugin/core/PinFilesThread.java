package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs pinFile in the background once the progress dialog exists, reports the result, then closes
 * the dialog.
 */
class PinFilesThread extends Thread {
	SAWIDELevel ide;
	SAWPluginController controller;
	String path;
	int version;
	TransferSettings message;

	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (controller.progressDialog != null) {

					int status = ide.pinFile(path, version, message);
					boolean succeeded = status == 0;
					// setResultCallbacks takes two holders, so a new holder set to false is passed
					// as the first one.
					TransferSettings notCancelled = new TransferSettings();
					notCancelled.setBoolValue(false);
					controller.setResultCallbacks(succeeded, notCancelled, message);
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

	public PinFilesThread(SAWPluginController controller, String path, int version,
			TransferSettings message) {
		this.ide = controller;
		this.controller = controller;
		this.path = path;
		this.version = version;
		this.message = message;
	}

}
