package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs level.login in the background once the progress dialog exists. Only resultC and resultD are
 * reported to the controller.
 */
class LoginThread extends Thread {
	SAWIDELevel level;
	SAWPluginController state;
	String localPath;
	String remotePath;
	String comment;
	byte[] content;
	TransferSettings resultA;
	TransferSettings resultB;
	TransferSettings resultC;
	TransferSettings resultD;
	TransferSettings progressHandle;

	public LoginThread(SAWPluginController state, String localPath,
			String remotePath, String comment, byte[] content,
			TransferSettings resultA, TransferSettings resultB,
			TransferSettings resultC, TransferSettings resultD,
			TransferSettings progressHandle) {
		this.level = state;
		this.state = state;
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.comment = comment;
		this.content = content;
		this.resultA = resultA;
		this.resultB = resultB;
		this.resultC = resultC;
		this.resultD = resultD;
		this.progressHandle = progressHandle;
	}

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (state.progressDialog != null) {

					int status = level.login(localPath, remotePath, comment,
							content, resultA, resultB, resultC, resultD

					);
					boolean result = status == 0;
					// Status 16000 is still reported as failure, and it also sets progressHandle's
					// flag. progressHandle must be non-null for this case.
					if (status == 16000) {
						this.progressHandle.setBoolValue(true);
					}
					state.setResultCallbacks(result, resultC, resultD);
					break;
				} else
					Thread.sleep(100);
			} catch (InterruptedException e) {

				// Interruption is only printed, and the wait loop continues.
				e.printStackTrace();
			}
		}

		// The dialog is closed on the UI thread, and this thread blocks until that is done. It is
		// skipped if the dialog is missing or its shell is disposed.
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
