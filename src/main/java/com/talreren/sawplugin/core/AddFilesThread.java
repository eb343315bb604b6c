/*
 * Runs an add-files request on a background thread while a progress dialog is shown. run polls
 * until the controller has a progress dialog, then calls addFiles with the arguments the
 * constructor captured. It passes a success flag and the same cancelled, message and records
 * objects to the controller, then closes the dialog on the SWT UI thread. The controller acts as
 * both service and callback, so its dialog must be set before this thread can get past the wait.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.SelectionIndexList;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for add files task, supporting the progress dialog.
 */

class AddFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for add files task invocation. */
	
	StringList localPaths = new StringList();
	StringList remotePaths;
	SelectionIndexList indexes;
	boolean readOnly, keepCheckedOut;
	int fileType, eol;
	String comment;
	/**
	 * These objects go to addFiles and then, as the same references, to the controller, so
	 * whatever the call leaves in them is what the controller sees.
	 */
	TransferSettings cancelled, message;
	JobStatusList records;

	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	// An interrupt is only printed and the loop keeps polling, so interrupting the
	        	// thread does not end the wait.
	        	e.printStackTrace();
	        }
        }

        result = service.addFiles(localPaths, remotePaths, indexes, readOnly, keepCheckedOut,
        		fileType, eol, comment, cancelled, message, records);
		
		// Only a return code of 0 counts as success; for example, 1 or -1 both give false.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, cancelled, message, records);

    	// syncExec blocks this worker until the UI thread has run the close, since SWT widgets are
    	// touched only from that thread.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// By the time this runs, the dialog may be null or its shell already disposed, and
				// either case skips the close.
				if (callback.progressDialog == null)
					return;
				
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the add files thread object. */
	
	public AddFilesThread(SAWPluginController callback,
			StringList localPaths, StringList remotePaths, SelectionIndexList indexes,
			boolean readOnly, boolean keepCheckedOut, int fileType, int eol, String comment,
			TransferSettings cancelled, TransferSettings message,
			JobStatusList records) {

		// The same controller is stored twice: once as the service to call and once as the
		// callback that owns the dialog and receives the result.
		this.service = callback;
		this.callback = callback;
		this.localPaths = localPaths;
		this.remotePaths = remotePaths;
		this.indexes = indexes;
		this.readOnly = readOnly;
		this.keepCheckedOut = keepCheckedOut;
		this.fileType = fileType;
		this.eol = eol;
		this.comment = comment;
		this.cancelled = cancelled;
		this.message = message;
		this.records = records;
	}
}
