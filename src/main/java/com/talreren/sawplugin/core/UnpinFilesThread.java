package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for label, supporting the progress dialog.
 */

class UnpinFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for label helper invocation. */
	
	String label;
	TransferSettings sourceInfo;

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
		
        result = service.unpinItem(label, sourceInfo);
		
		// Zero from the service means success.
		threadResult = (result == 0);
		// The controller receives a settings object holding false alongside sourceInfo.
		TransferSettings boolSettings = new TransferSettings();
		boolSettings.setBoolValue(false);
		callback.setResultCallbacks(threadResult, boolSettings, sourceInfo);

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

	/* Constructor for the label thread object. */
	
	public UnpinFilesThread(SAWPluginController callback,
			String label, TransferSettings sourceInfo) {

		this.service = callback;
		this.callback = callback;
		this.label = label;
		this.sourceInfo = sourceInfo;
	}
}
