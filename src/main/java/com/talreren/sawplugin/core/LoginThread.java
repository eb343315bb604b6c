package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs ide.login in the background once the progress dialog exists. Only cancelled and message are
 * reported to the controller.
 */
class LoginThread extends Thread {
	SAWIDELevel ide;
	SAWPluginController controller;
	String user;
	String password;
	String alias;
	byte[] key;
	TransferSettings keyChanged;
	TransferSettings keyIndex;
	TransferSettings cancelled;
	TransferSettings message;
	TransferSettings databaseOpenFailed;

	public LoginThread(SAWPluginController controller, String user,
			String password, String alias, byte[] key,
			TransferSettings keyChanged, TransferSettings keyIndex,
			TransferSettings cancelled, TransferSettings message,
			TransferSettings databaseOpenFailed) {
		this.ide = controller;
		this.controller = controller;
		this.user = user;
		this.password = password;
		this.alias = alias;
		this.key = key;
		this.keyChanged = keyChanged;
		this.keyIndex = keyIndex;
		this.cancelled = cancelled;
		this.message = message;
		this.databaseOpenFailed = databaseOpenFailed;
	}

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (controller.progressDialog != null) {

					int status = ide.login(user, password, alias,
							key, keyChanged, keyIndex, cancelled, message

					);
					boolean result = status == 0;
					// Status 16000 is still reported as failure, and it also sets databaseOpenFailed's
					// flag. databaseOpenFailed must be non-null for this case.
					if (status == 16000) {
						this.databaseOpenFailed.setBoolValue(true);
					}
					controller.setResultCallbacks(result, cancelled, message);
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
