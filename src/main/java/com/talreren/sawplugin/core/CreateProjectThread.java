package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for create project task, supporting the progress dialog.
 */

class CreateProjectThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for create project invocation. */
	
	String parent;
	String name;
	String comment;
	TransferSettings message;

	/**
	 * Creates the project in the background, reports the result, then closes the progress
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
        
        result = service.createSubProject(parent, name, comment, message);
		
		// Only a zero return code counts as success.
		threadResult = (result == 0);
		// The controller gets a settings object holding false together with message.
		TransferSettings notCancelled = new TransferSettings();
		notCancelled.setBoolValue(false);
		callback.setResultCallbacks(threadResult, notCancelled, message);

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

	/* Constructor for the create project thread object. */
	
	public CreateProjectThread(SAWPluginController callback,
			String parent, String name, String comment, TransferSettings message) {

		this.service = callback;
		this.callback = callback;
		this.parent = parent;
		this.name = name;
		this.comment = comment;
		this.message = message;
	}
}
