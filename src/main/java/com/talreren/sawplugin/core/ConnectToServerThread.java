/*
 * Opens a server connection on a background thread while the controller's progress dialog is
 * shown. run polls every 100 ms until the controller has a progress dialog, then calls
 * connectToServer with the captured settings. It reports a success flag with primaryInfo and
 * secondaryInfo to the controller, then closes the dialog on the SWT UI thread. The controller
 * serves as both service and callback, so its dialog must be assigned before this thread makes
 * progress.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.CertEntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/*
 * Thread object class for connect task, supporting the progress dialog.
 */

class ConnectToServerThread extends Thread {
	
	/* The current service interface. */
	
	SAWIDELevel service;
	
	/* The current callback interface. */
	
	SAWPluginController callback;
	
	/* The arguments for connect task invocation. */
	
	String label;
	int count;
	CertEntryList itemInfo;
	TransferSettings sourceInfo, targetInfo, backupInfo, extraInfo;
	int mode;
	String pattern;
	int depth;
	boolean overwrite;
	String user, host;
	/**
	 * These two objects go to connectToServer and then, as the same references, to
	 * setResultCallbacks, so the controller sees whatever the call leaves in them.
	 */
	TransferSettings primaryInfo, secondaryInfo;

	public void run() {
		int result;
		boolean threadResult;
		
		/* Make sure the dialog is activated before doing the work. */
		
        while (callback.progressDialog == null) {
        	try {
        		Thread.sleep(100);
        		
	        } catch (InterruptedException e) {
	        	// The interrupt is logged and ignored, so the wait goes on until the dialog
	        	// exists.
	        	e.printStackTrace();
	        }
        }
        		
        result = service.connectToServer(label, count, sourceInfo,
        		targetInfo, backupInfo, extraInfo, mode, pattern, depth, overwrite, user, host,
        		primaryInfo, secondaryInfo);
		
		// A result of 0 means the connection succeeded; any other value, such as 1 or -1, gives
		// false.
		threadResult = (result == 0);
		TransferSettings boolSettings = new TransferSettings();
		boolSettings.setBoolValue(false);
		// Unlike the file tasks, the result goes through setResultCallbacks with the two
		// connection settings instead of a cancelled, message and records set.
		callback.setResultCallbacks(threadResult, primaryInfo,
				secondaryInfo);

    	// syncExec makes this thread wait until the UI thread has handled the dialog, because SWT
    	// widgets may only be used there.
    	Display.getDefault().syncExec(new Runnable() {
			public void run() {
				if (callback.progressDialog == null)
					return;
				
	    		// A disposed shell means the dialog is already gone, so the close is skipped.
	    		if (callback.progressDialog.getDialogShell().isDisposed())
	    			return;
	    			
        		callback.progressDialog.closeShell();
			}
    	});
    }

	/* Constructor for the connect thread object. */
	
	public ConnectToServerThread(SAWPluginController callback, String label, int count,
			CertEntryList itemInfo, TransferSettings sourceInfo, TransferSettings targetInfo,
			TransferSettings backupInfo, TransferSettings extraInfo,
			int mode, String pattern, int depth, boolean overwrite,
			String user, String host,
			TransferSettings primaryInfo, TransferSettings secondaryInfo) {

		// Both fields hold the same controller, which must therefore also be a SAWIDELevel.
		this.service = callback;
		this.callback = callback;
		this.label = label;
		this.count = count;
		this.itemInfo = itemInfo;
		this.sourceInfo = sourceInfo;
		this.targetInfo = targetInfo;
		this.backupInfo = backupInfo;
		this.extraInfo = extraInfo;
		this.mode = mode;
		this.pattern = pattern;
		this.depth = depth;
		this.overwrite = overwrite;
		this.user = user;
		this.host = host;
		this.primaryInfo = primaryInfo;
		this.secondaryInfo = secondaryInfo;
	}
}
