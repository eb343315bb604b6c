package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs setLabel2 in the background once the progress dialog exists, reports the result, then
 * closes the dialog.
 */
class LabelItemThread extends Thread {
	SAWIDELevel level;
	SAWPluginController state;
	String localPath;
	String remotePath;
	String comment;
	TransferSettings resultA;
	TransferSettings resultB;

	public LabelItemThread(SAWPluginController state, String localPath,
			String remotePath, String comment, TransferSettings resultA,
			TransferSettings resultB) {
		this.level = state;
		this.state = state;
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.comment = comment;
		this.resultA = resultA;
		this.resultB = resultB;
	}

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (state.progressDialog != null) {

					int status = level.setLabel2(localPath, remotePath, comment,
							resultA, resultB);
					// Any nonzero status is reported as failure.
					boolean result = status == 0;
					state.setResultCallbacks(result, resultA, resultB);
					break;
				} else
					Thread.sleep(100);
			} catch (InterruptedException e) {

				// Interruption is only printed, and polling every 100 ms resumes.
				e.printStackTrace();
			}
		}

		// Closes the dialog on the UI thread, unless it is missing or already disposed.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (state.progressDialog != null) {
					if (!state.progressDialog.getDialogShell()
							.isDisposed())
						state.progressDialog.closeShell();
					else
						return;
				} else
					return;
			}
		});
	}
}
