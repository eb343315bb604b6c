package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.EntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.SelectionIndexList;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for separate session task, supporting the progress dialog.
 */

class AddFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for session task invocation. */
	
	StringList request = new StringList();
	StringList response;
	SelectionIndexList options;
	boolean verbose, quiet;
	int retryCount, timeoutMs;
	String label;
	TransferSettings sourceInfo, targetInfo;
	EntryList settings;

	/**
	 * Runs the add-files call off the UI thread, reports the outcome to the controller, then
	 * closes the progress dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Polls every 100 ms, so the call below starts only after the controller has set its
        	// progress dialog.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }

        result = service.addFiles(request, response, options, verbose, quiet,
        		retryCount, timeoutMs, label, sourceInfo, targetInfo, settings);
		
		// A return code of zero counts as success. Any other value is reported as failure.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, sourceInfo, targetInfo, settings);

    	// Closing happens on the SWT UI thread, and this thread blocks until that runnable
    	// finishes.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// The shell may already be disposed, for example by the user, and closing is then
	    		// skipped.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the session thread object. */
	
	public AddFilesThread(SAWPluginController callback,
			StringList request, StringList response, SelectionIndexList options,
			boolean verbose, boolean quiet, int retryCount, int timeoutMs, String label,
			TransferSettings sourceInfo, TransferSettings targetInfo,
			EntryList settings) {

		// The controller is used both as the service and as the callback target.
		this.service = callback;
		this.callback = callback;
		this.request = request;
		this.response = response;
		this.options = options;
		this.verbose = verbose;
		this.quiet = quiet;
		this.retryCount = retryCount;
		this.timeoutMs = timeoutMs;
		this.label = label;
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		this.settings = settings;
	}
}
