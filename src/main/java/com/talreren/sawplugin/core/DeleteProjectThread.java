package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatus;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs one performCheckOut call off the UI thread. It waits until the controller has a progress
 * dialog, reports the result to the controller, then closes the dialog on the UI thread.
 */
class DeleteProjectThread extends Thread
{
	SAWIDELevel ide;
    SAWPluginController operation;
    String path;
    boolean flag;
    TransferSettings firstBlob;
    TransferSettings secondBlob;
    JobStatus config;

    public void run()
    {
        // Polls every 100 ms with no time limit. An interrupt only prints a trace, and the wait
        // goes on.
        while (true)
        {
            // Wait until the progress dialog is available
            if (operation.progressDialog == null)
            {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // A status of 0 is the only value treated as success.
            int status = ide.performCheckOut(path, flag, firstBlob, secondBlob, config);
            operation.setResultCallbacksWithHolder(status == 0, firstBlob, secondBlob, config);
            // syncExec blocks this thread until the dialog is closed. The dialog may have been
            // cleared or disposed while the call ran.
            Display.getDefault().syncExec(new Runnable()
            {

                public void run()
                {
                    if (operation.progressDialog == null || operation.progressDialog.getDialogShell().isDisposed())
                    {
                        return;
                    }
                    operation.progressDialog.closeShell();
                }
            });
            return;
        }
    }

    public DeleteProjectThread(SAWPluginController state, String s, boolean flag1, TransferSettings transferslot, TransferSettings transferslot1, JobStatus jobconfig)
    {
        // Both fields hold the same controller, typed two ways.
        ide = state;
        operation = state;
        path = s;
        flag = flag1;
        firstBlob = transferslot;
        secondBlob = transferslot1;
        config = jobconfig;
    }
}
