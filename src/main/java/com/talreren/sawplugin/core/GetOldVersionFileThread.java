package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatus;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs fetchFile off the UI thread once the controller's progress dialog exists, reports the
 * outcome to the controller, then closes that dialog.
 */
class GetOldVersionFileThread extends Thread {
	SAWIDELevel level;
	SAWPluginController state;
	String localPath;
	String remotePath;
	int revision;
	String comment;
	boolean recursive;
	int firstOption;
	int secondOption;
	int thirdOption;

	TransferSettings resultA;
	TransferSettings resultB;

	JobStatus options;

	public GetOldVersionFileThread(SAWPluginController state, String localPath,
			String remotePath, int revision, String comment,
			boolean recursive, int firstOption, int secondOption,
			int thirdOption, TransferSettings resultA,
			TransferSettings resultB, JobStatus options) {
		// The controller is also the SAWIDELevel that performs the operation.
		this.level = state;
		this.state = state;
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.revision = revision;
		this.comment = comment;
		this.recursive = recursive;
		this.firstOption = firstOption;
		this.secondOption = secondOption;
		this.thirdOption = thirdOption;
		this.resultA = resultA;
		this.resultB = resultB;
		this.options = options;

	}

	@Override
	public void run() {

		// Wait until the progress dialog is shown before running the operation
		while (true) {
			try {
				if (state.progressDialog != null) {
					int status = level.fetchFile(localPath, remotePath,
							revision, comment, recursive, firstOption,
							secondOption, thirdOption, resultA, resultB,
							options);
					// Only status 0 counts as success; any other value is reported as failure.
					boolean result = status == 0;
					state.setResultCallbacksWithHolder(result, resultA,
							resultB, options);
					break;
				} else
					Thread.sleep(100);
			} catch (InterruptedException e) {

				// Interruption is only printed and polling resumes, so the thread keeps running
				// until the dialog appears.
				e.printStackTrace();
			}
		}

		// The shell must be touched on the UI thread, and syncExec blocks here until the close is
		// done. Nothing happens if the dialog is gone or its shell is already disposed.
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
