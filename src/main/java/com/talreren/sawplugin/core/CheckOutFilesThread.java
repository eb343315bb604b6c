package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.EntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for named task, supporting the progress dialog.
 */

class CheckOutFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for named task invocation. */
	
	StringList request, response;
	String label;
	int countOne, countTwo, countThree;
	TransferSettings sourceInfo, targetInfo;
	EntryList settings;

	/**
	 * Runs the file transfer in the background, reports the result to the controller, then closes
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

        result = service.transferFile(request, response, label,
        		countOne, countTwo, countThree, sourceInfo, targetInfo, settings);
		
		// Success is a return code of zero. Every other value is failure.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, sourceInfo, targetInfo, settings);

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

	/* Constructor for the named thread object. */
	
	public CheckOutFilesThread(SAWPluginController callback,
			StringList request, StringList response, String label, int countOne,
			int countTwo, int countThree, 
			TransferSettings sourceInfo, TransferSettings targetInfo,
			EntryList settings) {

		// The controller is both the service called and the callback notified.
		this.service = callback;
		this.callback = callback;
		this.request = request;
		this.response = response;
		this.label = label;
		this.countOne = countOne;
		this.countTwo = countTwo;
		this.countThree = countThree;
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		this.settings = settings;
	}
}
