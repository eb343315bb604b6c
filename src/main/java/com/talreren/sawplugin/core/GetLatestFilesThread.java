package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getLatestVersions off the UI thread once the controller's progress dialog exists. It
 * reports the result together with the entry list, then closes the dialog on the UI thread.
 */
class GetLatestFilesThread extends Thread
  {

        public void run()
        {
            // Polls every 100 ms with no time limit. An interrupt only prints a trace, and the
            // wait continues.
            while(true)
            {
                // Wait until the progress dialog is available
                if(controller.progressDialog == null)
                {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                int status = ide.getLatestVersions(remotePaths, localPaths, writable, replaceWritable, eol, fileTime, cancelled, message, records);
                // records is handed to the session callback after the call, so any change the
                // call makes to it is visible there.
                controller.setResultCallbacksWithSession(status == 0, cancelled, message, records);
                // syncExec blocks until the close runs. It does nothing if the dialog is null or
                // disposed.
                Display.getDefault().syncExec(new Runnable() {

                	public void run()
                    {
	                    if(controller.progressDialog == null)
	                        return;
	                    if(controller.progressDialog.getDialogShell().isDisposed())
	                        return;
	                    else
	                    {
	                        controller.progressDialog.closeShell();
	                    }
                    }
                	
                });
                return;
            }
        }

        SAWIDELevel ide;
        SAWPluginController controller;
        StringList remotePaths;
        StringList localPaths;
        boolean writable;
        int replaceWritable;
        int eol;
        int fileTime;
        TransferSettings cancelled;
        TransferSettings message;
        JobStatusList records;


        /**
         * replaceWritable, eol and fileTime are stored in that order. Keep that order in step with
         * the getLatestVersions call.
         */
        public GetLatestFilesThread(SAWPluginController controller, StringList remotePaths, StringList localPaths, boolean writable, int replaceWritable, int eol, int fileTime, TransferSettings cancelled, TransferSettings message, 
                JobStatusList records)
        {
            ide = controller;
            this.controller = controller;
            this.remotePaths = remotePaths;
            this.localPaths = localPaths;
            this.writable = writable;
            this.replaceWritable = replaceWritable;
            this.eol = eol;
            this.fileTime = fileTime;
            this.cancelled = cancelled;
            this.message = message;
            this.records = records;
        }
    }
