package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.FileHistoryList;

import java.util.Calendar;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getHistory off the UI thread once a progress dialog exists. It reports the result to
 * the controller, then closes the dialog on the UI thread.
 */
class GetFileHistoryThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController controller;
  String path;
  TransferSettings isBinary;
  FileHistoryList history;
  String user;
  Calendar fromDate;
  Calendar toDate;
  TransferSettings cancelled;
  TransferSettings message;

  public void run()
  {
      // Polls every 100 ms with no time limit. An interrupt does not end the wait.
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
          int result = ide.getHistory(path, isBinary, history, user, fromDate, toDate, cancelled, message);
          // A fresh holder set to false stands in for cancelled in the callback. So the
          // controller always receives false there, and cancelled is only filled by the call
          // itself.
          TransferSettings notCancelled = new TransferSettings();
          notCancelled.setBoolValue(false);
          controller.setResultCallbacks(result == 0, notCancelled, message);
          // syncExec blocks until the close runs. It does nothing if the dialog is null or
          // disposed.
          Display.getDefault().syncExec(new Runnable(){
        	  
        	  public void run()
              {
        		if(controller.progressDialog == null)
      	          return;
                if(controller.progressDialog.getDialogShell().isDisposed())
                {
                    return;
                } else
                {
                    controller.progressDialog.closeShell();
                }
              }
          	
          });
          return;
      }
  }

  public GetFileHistoryThread(SAWPluginController controller, String path, TransferSettings isBinary, FileHistoryList history, String user, Calendar fromDate, Calendar toDate, TransferSettings cancelled, TransferSettings message)
  {
    ide = controller;
    this.controller = controller;
    this.path = path;
    this.isBinary = isBinary;
    this.history = history;
    this.user = user;
    this.fromDate = fromDate;
    this.toDate = toDate;
    this.cancelled = cancelled;
    this.message = message;
  }
}
