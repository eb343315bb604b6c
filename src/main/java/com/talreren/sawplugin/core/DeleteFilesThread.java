package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for delete files task, supporting the progress dialog.
 */

class DeleteFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for delete files task invocation. */
	
	StringList remotePaths;
	boolean destroy;
	TransferSettings cancelled, message;
	JobStatusList records;

	/**
	 * Runs the delete call off the UI thread, reports the outcome to the controller, then closes
	 * the progress dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Polls every 100 ms so the delete starts only once the progress dialog is set.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }
		
        result = service.deleteItems(remotePaths, destroy, cancelled, message, records);
		
		// A return code of zero means success, and anything else means failure.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, cancelled, message, records);

    	// The dialog must be closed on the UI thread. syncExec blocks here until that has
    	// happened.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// A disposed shell is left as it is.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the delete files thread object. */
	
	public DeleteFilesThread(SAWPluginController callback,
			StringList remotePaths, boolean destroy, 
			TransferSettings cancelled, TransferSettings message,
			JobStatusList records) {

		// The controller is used as both service and callback.
		this.service = callback;
		this.callback = callback;
		this.remotePaths = remotePaths;
		this.destroy = destroy;
		this.cancelled = cancelled;
		this.message = message;
		this.records = records;
	}
}
