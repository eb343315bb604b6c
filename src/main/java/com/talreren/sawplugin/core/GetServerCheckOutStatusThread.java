package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.TaskEntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getCheckOutStatus off the UI thread once the controller's progress dialog exists. It
 * reports the result to the controller, then closes the dialog on the UI thread.
 */
class GetServerCheckOutStatusThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController operation;
  String name;
  TaskEntryList request;
  TransferSettings firstBlob;
  TransferSettings secondBlob;
  TransferSettings thirdBlob;
  TransferSettings fourthBlob;

  public void run()
  {
    // Polls every 100 ms with no time limit. An interrupt does not stop the wait.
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
      int status = ide.getCheckOutStatus(name, request, firstBlob, secondBlob, thirdBlob, fourthBlob);
      // Only thirdBlob and fourthBlob go to the callbacks. The first two blobs are only passed to
      // the call.
      operation.setResultCallbacks(status == 0, thirdBlob, fourthBlob);

      // syncExec blocks until the dialog is closed. Closing is skipped if the dialog is gone or
      // disposed.
      Display.getDefault().syncExec(new Runnable() {
    	  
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

  public GetServerCheckOutStatusThread(SAWPluginController stateholder, String sawpluginoperation, TaskEntryList taskentrylist, TransferSettings transferslot, TransferSettings transferslot1, TransferSettings transferslot2, TransferSettings transferslot3)
  {
    ide = stateholder;
    operation = stateholder;
    name = sawpluginoperation;
    request = taskentrylist;
    firstBlob = transferslot;
    secondBlob = transferslot1;
    thirdBlob = transferslot2;
    fourthBlob = transferslot3;
  }
}
