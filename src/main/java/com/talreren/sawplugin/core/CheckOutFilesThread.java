package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for check out task, supporting the progress dialog.
 */

class CheckOutFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for check out task invocation. */
	
	StringList remotePaths, localPaths;
	String comment;
	int replaceWritable, eol, fileTime;
	TransferSettings cancelled, message;
	JobStatusList records;

	/**
	 * Runs the check out in the background, reports the result to the controller, then closes
	 * the progress dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Polls every 100 ms until the controller has set its progress dialog.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }

        result = service.checkOutFileSet(remotePaths, localPaths, comment,
        		replaceWritable, eol, fileTime, cancelled, message, records);
		
		// Success is a return code of zero. Every other value is failure.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, cancelled, message, records);

    	// Runs on the UI thread, and this thread waits for it to finish.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// A shell that is already disposed is not closed again.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the check out thread object. */
	
	public CheckOutFilesThread(SAWPluginController callback,
			StringList remotePaths, StringList localPaths, String comment, int replaceWritable,
			int eol, int fileTime, 
			TransferSettings cancelled, TransferSettings message,
			JobStatusList records) {

		// The controller is both the service called and the callback notified.
		this.service = callback;
		this.callback = callback;
		this.remotePaths = remotePaths;
		this.localPaths = localPaths;
		this.comment = comment;
		this.replaceWritable = replaceWritable;
		this.eol = eol;
		this.fileTime = fileTime;
		this.cancelled = cancelled;
		this.message = message;
		this.records = records;
	}
}
