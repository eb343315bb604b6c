/*
 * Carries one fetchProjectTree request for path onto a worker thread. run waits in 100 ms steps
 * for the controller's progressDialog, runs the fetch, reports status 0 as success and then closes
 * the dialog on the display thread. The constructor only stores its arguments and makes the
 * controller double as the SAWIDELevel.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs fetchProjectTree in the background once the progress dialog exists, reports the result, then
 * closes the dialog.
 */
class RefreshProjectTreeThread extends Thread {
	SAWIDELevel ide;
	SAWPluginController controller;
	String path;
	TransferSettings cancelled;
	TransferSettings message;

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (controller.progressDialog != null) {

					int status = ide.fetchProjectTree(path, cancelled, message);
					boolean succeeded = status == 0;
					// Although cancelled is passed to fetchProjectTree, the controller receives a
					// fresh holder set to false as its cancelled value, so this result never
					// reports a cancellation.
					TransferSettings notCancelled=new TransferSettings();
					notCancelled.setBoolValue(false);
					controller.setResultCallbacks(succeeded, notCancelled, message);
					break;
				} else
					Thread.sleep(100);
			} catch (InterruptedException e) {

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

	public RefreshProjectTreeThread(SAWPluginController controller, String path,
			TransferSettings cancelled,
			TransferSettings message) {
		this.ide = controller;
		this.controller = controller;
		this.path = path;
		this.cancelled = cancelled;
		this.message = message;

	}
}
