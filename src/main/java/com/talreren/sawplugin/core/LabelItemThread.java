/*
 * Carries one labelFile request (path, label, comment) onto a worker thread. The thread polls
 * every 100 ms until the controller's progressDialog is set and calls labelFile on the controller
 * as SAWIDELevel. It reports status 0 as success through setResultCallbacks, together with the
 * cancelled and message holders, and finally closes the dialog on the display thread.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs labelFile in the background once the progress dialog exists, reports the result, then
 * closes the dialog.
 */
class LabelItemThread extends Thread {
	SAWIDELevel ide;
	SAWPluginController controller;
	String path;
	String label;
	String comment;
	TransferSettings cancelled;
	TransferSettings message;

	public LabelItemThread(SAWPluginController controller, String path,
			String label, String comment, TransferSettings cancelled,
			TransferSettings message) {
		this.ide = controller;
		this.controller = controller;
		this.path = path;
		this.label = label;
		this.comment = comment;
		this.cancelled = cancelled;
		this.message = message;
	}

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (controller.progressDialog != null) {

					int status = ide.labelFile(path, label, comment,
							cancelled, message);
					boolean result = status == 0;
					// The same cancelled and message objects that labelFile filled are passed on,
					// so the controller sees whatever the request wrote into them.
					controller.setResultCallbacks(result, cancelled, message);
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
}
