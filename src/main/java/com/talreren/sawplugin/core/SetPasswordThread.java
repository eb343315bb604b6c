package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs level.changePassword in the background once the progress dialog exists, reports the result,
 * then closes the dialog.
 */
class SetPasswordThread extends Thread {
	SAWIDELevel level;
	SAWPluginController state;
	String localPath;
	TransferSettings input;
	TransferSettings result;

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (state.progressDialog != null) {

					int status = level.changePassword(localPath, input,
							result

					);
					boolean resultB = status == 0;
					// The input holder is passed back as the first result holder.
					state.setResultCallbacks(resultB, input, result);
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

	public SetPasswordThread(SAWPluginController state, String localPath,
			TransferSettings input,
			TransferSettings result) {
		this.level = state;
		this.state = state;
		this.localPath = localPath;
		this.input = input;
		this.result = result;
	}
}
