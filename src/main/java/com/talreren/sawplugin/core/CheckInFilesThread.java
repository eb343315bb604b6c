package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.EntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for boolean task, supporting the progress dialog.
 */

class CheckInFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for boolean task invocation. */
	
	StringList request, response;
	boolean flagOne;
	String label;
	int countOne, countTwo, countThree;
	boolean verbose, quiet;
	TransferSettings sourceInfo, targetInfo;
	EntryList settings;

	/**
	 * Runs the block transfer off the UI thread, reports success or failure, then closes the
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

        result = service.transferBlocks(request, response, flagOne, label,
        		countOne, countTwo, countThree, verbose, quiet, sourceInfo, targetInfo, settings);
		
		// A zero return code means success, and anything else means failure.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, sourceInfo, targetInfo, settings);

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

	/* Constructor for the boolean thread object. */
	
	public CheckInFilesThread(SAWPluginController callback,
			StringList request, StringList response, boolean flagOne, String label, int countOne,
			int countTwo, int countThree, boolean verbose, boolean quiet,
			TransferSettings sourceInfo, TransferSettings targetInfo,
			EntryList settings) {

		// The controller plays both roles: service and callback.
		this.service = callback;
		this.callback = callback;
		this.request = request;
		this.response = response;
		this.flagOne = flagOne;
		this.label = label;
		this.countOne = countOne;
		this.countThree = countThree;
		this.countTwo = countTwo;
		this.verbose = verbose;
		this.quiet = quiet;
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		this.settings = settings;
	}
}
