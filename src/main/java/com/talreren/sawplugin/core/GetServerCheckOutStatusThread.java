/*
 * Queries server check-out records for one path off the UI thread. It polls every 100 ms for the
 * controller's progress dialog, then calls getCheckOutStatus once with the record list and
 * holders. It reports status 0 as success, then closes the dialog through a blocking syncExec and
 * ends.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.CheckOutRecordList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

class GetServerCheckOutStatusThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController controller;
  String path;
  CheckOutRecordList checkOuts;
  TransferSettings count;
  TransferSettings withLabels;
  TransferSettings cancelled;
  TransferSettings message;

  public void run()
  {
    while (true)
    {
      // Wait until the progress dialog is available
      if (controller.progressDialog == null)
      {
        try {
          // Sleeping between checks keeps the wait from spinning. An interrupt is printed and the
          // wait goes on.
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        continue;
      }
      int status = ide.getCheckOutStatus(path, checkOuts, count, withLabels, cancelled, message);
      // Only cancelled and message go to the callbacks. count and withLabels are only passed to
      // the call.
      controller.setResultCallbacks(status == 0, cancelled, message);

      Display.getDefault().syncExec(new Runnable() {
    	  
    	  public void run()
          {
            // Both a missing dialog and an already disposed one skip the close.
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

  public GetServerCheckOutStatusThread(SAWPluginController controller, String path, CheckOutRecordList checkOuts, TransferSettings count, TransferSettings withLabels, TransferSettings cancelled, TransferSettings message)
  {
    // The controller serves as both the call target and the callback receiver.
    ide = controller;
    this.controller = controller;
    this.path = path;
    this.checkOuts = checkOuts;
    this.count = count;
    this.withLabels = withLabels;
    this.cancelled = cancelled;
    this.message = message;
  }
}
