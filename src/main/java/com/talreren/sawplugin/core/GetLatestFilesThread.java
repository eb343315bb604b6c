package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.EntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs transferDirectory off the UI thread once the controller's progress dialog exists. It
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
                if(operation.progressDialog == null)
                {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                int i = ide.transferDirectory(sourceFiles, targetFiles, recursive, level, depth, limit, firstBlob, secondBlob, checkOptions);
                // checkOptions is handed to the session callback after the call, so any change the
                // call makes to it is visible there.
                operation.setResultCallbacksWithSession(i == 0, firstBlob, secondBlob, checkOptions);
                // syncExec blocks until the close runs. It does nothing if the dialog is null or
                // disposed.
                Display.getDefault().syncExec(new Runnable() {

                	public void run()
                    {
	                    if(operation.progressDialog == null)
	                        return;
	                    if(operation.progressDialog.getDialogShell().isDisposed())
	                        return;
	                    else
	                    {
	                        operation.progressDialog.closeShell();
	                    }
                    }
                	
                });
                return;
            }
        }

        SAWIDELevel ide;
        SAWPluginController operation;
        StringList sourceFiles;
        StringList targetFiles;
        boolean recursive;
        int level;
        int depth;
        int limit;
        TransferSettings firstBlob;
        TransferSettings secondBlob;
        EntryList checkOptions;


        /**
         * i, j and k are stored in order as level, depth and limit. Keep that order in step with
         * the transferDirectory call.
         */
        public GetLatestFilesThread(SAWPluginController stateholder, StringList stringlist, StringList stringlist1, boolean flag, int i, int j, int k, TransferSettings transferslot, TransferSettings transferslot1, 
                EntryList entrylist)
        {
            ide = stateholder;
            operation = stateholder;
            sourceFiles = stringlist;
            targetFiles = stringlist1;
            recursive = flag;
            level = i;
            depth = j;
            limit = k;
            firstBlob = transferslot;
            secondBlob = transferslot1;
            checkOptions = entrylist;
        }
    }
