package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.EntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for batch compare task, supporting the progress dialog.
 */

class UndoCheckOutFilesThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for batch compare task invocation. */
	
	StringList request, response;
	int rangeStart, rangeEnd, pageSize, maxItems;
	boolean recursive;
	TransferSettings sourceInfo, targetInfo;
	EntryList settings;

	/**
	 * Runs the compare call off the UI thread, reports the outcome to the controller, then closes
	 * the progress dialog.
	 */
	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	// Waits in 100 ms steps until the controller has created the dialog this task reports
        	// to.
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
        }
        		
        result = service.compareItems(request, response, rangeStart, rangeEnd, pageSize,
        		maxItems, recursive, sourceInfo, targetInfo, settings);
		
		// Only a zero return code is treated as success.
		threadResult = (result == 0);
		callback.setResultCallbacksWithSession(threadResult, sourceInfo, targetInfo, settings);

    	// Closing the dialog has to run on the UI thread. syncExec holds this thread until it has
    	// run.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// Skip closing when the dialog shell has already been disposed.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the batch compare thread object. */
	
	public UndoCheckOutFilesThread(SAWPluginController callback,
			StringList request, StringList response,
			int rangeStart, int rangeEnd, int pageSize, int maxItems, boolean recursive,
			TransferSettings sourceInfo, TransferSettings targetInfo,
			EntryList settings) {

		// The same controller acts as the service and as the result callback.
		this.service = callback;
		this.callback = callback;
		this.request = request;
		this.response = response;
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		this.pageSize = pageSize;
		this.maxItems = maxItems;
		this.recursive = recursive;
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		this.settings = settings;
	}
}
