package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getLatestOfProjects off the UI thread once the controller's progress dialog exists. It
 * reports the result with the entry list, then closes the dialog on the UI thread.
 */
final class GetLatestProjectsThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController controller;
  StringList remotePaths;
  StringList localPaths;
  boolean recursive;
  boolean writable;
  int replaceWritable;
  int eol;
  int fileTime;
  TransferSettings cancelled;
  TransferSettings message;
  JobStatusList records;

  public void run()
  {
    // Polls every 100 ms with no time limit. An interrupt does not end the wait.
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
      // A status of 0 is the only success value.
      int status = ide.getLatestOfProjects(remotePaths, localPaths, recursive, writable, replaceWritable, eol, fileTime, cancelled, message, records);
    
      controller.setResultCallbacksWithSession(status == 0, cancelled, message, records);
    
      // syncExec blocks until the close runs. It does nothing if the dialog is null or disposed.
      Display.getDefault().syncExec(new Runnable() {
    	  public void run()
          {
  		      if (controller.progressDialog == null)
  		        return;
  		      if (controller.progressDialog.getDialogShell().isDisposed())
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

  /**
   * replaceWritable, eol and fileTime are stored in the order the call takes them.
   */
  public GetLatestProjectsThread(SAWPluginController controller, StringList remotePaths, StringList localPaths, boolean recursive, boolean writable, int replaceWritable, int eol, int fileTime, TransferSettings cancelled, TransferSettings message, JobStatusList records)
  {
    ide = controller;
    this.controller = controller;
    this.remotePaths = remotePaths;
    this.localPaths = localPaths;
    this.recursive = recursive;
    this.writable = writable;
    this.replaceWritable = replaceWritable;
    this.eol = eol;
    this.fileTime = fileTime;
    this.cancelled = cancelled;
    this.message = message;
    this.records = records;
  }
}
