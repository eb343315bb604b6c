package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for check in task, supporting the progress dialog.
 */

class CheckInFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for check in task invocation. */
	
	StringList remotePaths, localPaths;
	boolean keepCheckedOut;
	String comment;
	int eol, fileTime, unchangedFiles;
	boolean readOnly, removeLocal;
	TransferSettings cancelled, message;
	JobStatusList records;

	/**
	 * Runs the check in off the UI thread, reports success or failure, then closes the
	 * progress dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Waits in 100 ms steps, so the transfer starts only once the controller's dialog is
        	// set.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }

        result = service.checkInFileSet(remotePaths, localPaths, keepCheckedOut, comment,
        		eol, fileTime, unchangedFiles, readOnly, removeLocal, cancelled, message, records);
		
		// A zero return code means success, and anything else means failure.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, cancelled, message, records);

    	// The dialog is closed on the UI thread, which blocks this thread until done.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// If the dialog shell was already disposed, nothing is closed.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the check in thread object. */
	
	public CheckInFilesThread(SAWPluginController callback,
			StringList remotePaths, StringList localPaths, boolean keepCheckedOut, String comment, int eol,
			int fileTime, int unchangedFiles, boolean readOnly, boolean removeLocal,
			TransferSettings cancelled, TransferSettings message,
			JobStatusList records) {

		// The controller plays both roles: service and callback.
		this.service = callback;
		this.callback = callback;
		this.remotePaths = remotePaths;
		this.localPaths = localPaths;
		this.keepCheckedOut = keepCheckedOut;
		this.comment = comment;
		this.eol = eol;
		this.unchangedFiles = unchangedFiles;
		this.fileTime = fileTime;
		this.readOnly = readOnly;
		this.removeLocal = removeLocal;
		this.cancelled = cancelled;
		this.message = message;
		this.records = records;
	}
}
