/*
 * Carries the arguments of one getFileVersion request onto a worker thread. run polls every 100 ms
 * until the controller's progressDialog field is set, then makes the call through the controller
 * in its SAWIDELevel role. It turns a zero status into success and passes that, with the
 * cancelled, message and jobStatus holders, to setResultCallbacksWithHolder. It then switches to
 * the SWT display thread to close the dialog, so the dialog must be set for the wait to end, and
 * it is shut whatever the outcome.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatus;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getFileVersion off the UI thread once the controller's progress dialog exists, reports the
 * outcome to the controller, then closes that dialog.
 */
class GetOldVersionFileThread extends Thread {
	SAWIDELevel ide;
	SAWPluginController controller;
	String folder;
	String name;
	int version;
	String localPath;
	boolean writable;
	int replaceWritable;
	int eol;
	int fileTime;

	/**
	 * Holders the call fills in; the same objects are handed on to the controller, so the caller
	 * can read cancellation and message text once the thread is done.
	 */
	TransferSettings cancelled;
	TransferSettings message;

	JobStatus jobStatus;

	public GetOldVersionFileThread(SAWPluginController controller, String folder,
			String name, int version, String localPath,
			boolean writable, int replaceWritable, int eol,
			int fileTime, TransferSettings cancelled,
			TransferSettings message, JobStatus jobStatus) {
		// The controller itself is the SAWIDELevel that performs the request, so ide and
		// controller name one object.
		this.ide = controller;
		this.controller = controller;
		this.folder = folder;
		this.name = name;
		this.version = version;
		this.localPath = localPath;
		this.writable = writable;
		this.replaceWritable = replaceWritable;
		this.eol = eol;
		this.fileTime = fileTime;
		this.cancelled = cancelled;
		this.message = message;
		this.jobStatus = jobStatus;

	}

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (controller.progressDialog != null) {
					int status = ide.getFileVersion(folder, name,
							version, localPath, writable, replaceWritable,
							eol, fileTime, cancelled, message,
							jobStatus);
					// Only status 0 counts as success; any other value, for example 5, gives
					// false.
					boolean result = status == 0;
					controller.setResultCallbacksWithHolder(result, cancelled,
							message, jobStatus);
					break;
				} else
					Thread.sleep(100);
			} catch (InterruptedException e) {

				// An interrupt during the sleep is printed and the loop keeps waiting, so
				// interrupting this thread does not end it before the dialog appears.
				e.printStackTrace();
			}
		}

		// syncExec runs the close on the display thread and blocks this worker until it has run;
		// the nested checks skip the close when the dialog was never set or its shell is already
		// disposed.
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
