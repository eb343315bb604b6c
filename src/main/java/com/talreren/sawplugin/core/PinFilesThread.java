package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs addFile in the background once the progress dialog exists, reports the result, then closes
 * the dialog.
 */
class PinFilesThread extends Thread {
	SAWIDELevel level;
	SAWPluginController state;
	String localPath;
	int revision;
	TransferSettings result;

	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (state.progressDialog != null) {

					int status = level.addFile(localPath, revision, result);
					boolean resultValue = status == 0;
					// setResultCallbacks takes two holders, so a new holder set to false is passed
					// as the first one.
					TransferSettings temp = new TransferSettings();
					temp.setBoolValue(false);
					state.setResultCallbacks(resultValue, temp, result);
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

	public PinFilesThread(SAWPluginController state, String localPath, int revision,
			TransferSettings result) {
		this.level = state;
		this.state = state;
		this.localPath = localPath;
		this.revision = revision;
		this.result = result;
	}

}
