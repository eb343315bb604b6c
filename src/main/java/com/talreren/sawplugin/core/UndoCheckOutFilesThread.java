package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for undo check out task, supporting the progress dialog.
 */

class UndoCheckOutFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for undo check out task invocation. */
	
	StringList remotePaths, localPaths;
	int eol, fileTime, mode, changedFiles;
	boolean readOnly;
	TransferSettings cancelled, message;
	JobStatusList records;

	/**
	 * Runs the undo check out call off the UI thread, reports the outcome to the controller, then closes
	 * the progress dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Waits in 100 ms steps until the controller has created the dialog this task reports
        	// to.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }
        		
        result = service.undoCheckOutFileSet(remotePaths, localPaths, eol, fileTime, mode,
        		changedFiles, readOnly, cancelled, message, records);
		
		// Only a zero return code is treated as success.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, cancelled, message, records);

    	// Closing the dialog has to run on the UI thread. syncExec holds this thread until it has
    	// run.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// Skip closing when the dialog shell has already been disposed.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the undo check out thread object. */
	
	public UndoCheckOutFilesThread(SAWPluginController callback,
			StringList remotePaths, StringList localPaths,
			int eol, int fileTime, int mode, int changedFiles, boolean readOnly,
			TransferSettings cancelled, TransferSettings message,
			JobStatusList records) {

		// The same controller acts as the service and as the result callback.
		this.service = callback;
		this.callback = callback;
		this.remotePaths = remotePaths;
		this.localPaths = localPaths;
		this.eol = eol;
		this.fileTime = fileTime;
		this.mode = mode;
		this.changedFiles = changedFiles;
		this.readOnly = readOnly;
		this.cancelled = cancelled;
		this.message = message;
		this.records = records;
	}
}
