package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for unpin, supporting the progress dialog.
 */

class UnpinFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for unpin invocation. */
	
	String path;
	TransferSettings message;

	/**
	 * Runs the unpin call in the background and closes the progress dialog when it ends.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Polls every 100 ms until the progress dialog exists.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }
		
        result = service.unpinItem(path, message);
		
		// Zero from the service means success.
		threadResult = (result == 0);
		// The controller receives a settings object holding false alongside message.
		TransferSettings notCancelled = new TransferSettings();
		notCancelled.setBoolValue(false);
		callback.setResultCallbacks(threadResult, notCancelled, message);

    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// Leaves the dialog alone if its shell is already disposed.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the unpin thread object. */
	
	public UnpinFilesThread(SAWPluginController callback,
			String path, TransferSettings message) {

		this.service = callback;
		this.callback = callback;
		this.path = path;
		this.message = message;
	}
}
