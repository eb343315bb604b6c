package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for file task, supporting the progress dialog.
 */

class CreateProjectThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for file helper invocation. */
	
	String label;
	String path;
	String name;
	TransferSettings sourceInfo;

	/**
	 * Fetches the remote file in the background, reports the result, then closes the progress
	 * dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Waits in 100 ms steps until the controller has created its dialog.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }
        
        result = service.getRemoteFile(label, path, name, sourceInfo);
		
		// Only a zero return code counts as success.
		threadResult = (result == 0);
		// The controller gets a settings object holding false together with sourceInfo.
		TransferSettings boolSettings = new TransferSettings();
		boolSettings.setBoolValue(false);
		callback.setResultCallbacks(threadResult, boolSettings, sourceInfo);

    	// Closing runs on the UI thread, and this thread waits for it to finish.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// Skips closing if the shell is already disposed.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the file thread object. */
	
	public CreateProjectThread(SAWPluginController callback,
			String label, String path, String name, TransferSettings sourceInfo) {

		this.service = callback;
		this.callback = callback;
		this.label = label;
		this.path = path;
		this.name = name;
		this.sourceInfo = sourceInfo;
	}
}
