package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatus;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs one removeProject call off the UI thread. It waits until the controller has a progress
 * dialog, reports the result to the controller, then closes the dialog on the UI thread.
 */
class DeleteProjectThread extends Thread
{
	SAWIDELevel ide;
    SAWPluginController controller;
    String project;
    boolean recursive;
    TransferSettings cancelled;
    TransferSettings message;
    JobStatus jobStatus;

    public void run()
    {
        // Polls every 100 ms with no time limit. An interrupt only prints a trace, and the wait
        // goes on.
        while (true)
        {
            // Wait until the progress dialog is available
            if (controller.progressDialog == null)
            {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // A status of 0 is the only value treated as success.
            int status = ide.removeProject(project, recursive, cancelled, message, jobStatus);
            controller.setResultCallbacksWithHolder(status == 0, cancelled, message, jobStatus);
            // syncExec blocks this thread until the dialog is closed. The dialog may have been
            // cleared or disposed while the call ran.
            Display.getDefault().syncExec(new Runnable()
            {

                public void run()
                {
                    if (controller.progressDialog == null || controller.progressDialog.getDialogShell().isDisposed())
                    {
                        return;
                    }
                    controller.progressDialog.closeShell();
                }
            });
            return;
        }
    }

    public DeleteProjectThread(SAWPluginController controller, String project, boolean recursive, TransferSettings cancelled, TransferSettings message, JobStatus jobStatus)
    {
        // Both fields hold the same controller, typed two ways.
        ide = controller;
        this.controller = controller;
        this.project = project;
        this.recursive = recursive;
        this.cancelled = cancelled;
        this.message = message;
        this.jobStatus = jobStatus;
    }
}
