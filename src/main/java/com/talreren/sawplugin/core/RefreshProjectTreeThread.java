package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs startFetch in the background once the progress dialog exists, reports the result, then
 * closes the dialog.
 */
class RefreshProjectTreeThread extends Thread {
	SAWIDELevel level;
	SAWPluginController state;
	String localPath;
	TransferSettings inputA;
	TransferSettings result;

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (state.progressDialog != null) {

					int status = level.startFetch(localPath, inputA, result);
					boolean resultBol = status == 0;
					// A new holder set to false fills the first holder slot of setResultCallbacks.
					TransferSettings temp=new TransferSettings();
					temp.setBoolValue(false);
					state.setResultCallbacks(resultBol, temp, result);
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

	public RefreshProjectTreeThread(SAWPluginController state, String localPath,
			TransferSettings inputA,
			TransferSettings result) {
		this.level = state;
		this.state = state;
		this.localPath = localPath;
		this.inputA = inputA;
		this.result = result;

	}
}
