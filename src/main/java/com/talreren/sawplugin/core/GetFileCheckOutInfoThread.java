/*
 * Runs getCheckOutInfo for a path list off the UI thread. It polls every 100 ms until the
 * controller has a progress dialog, then makes the call once. It reports status 0 as success with
 * the cancelled and message holders, then closes the dialog on the UI thread and ends.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.PathStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

class GetFileCheckOutInfoThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController controller;
  PathStatusList items;
  TransferSettings cancelled;
  TransferSettings message;

  public void run()
  {
    while (true)
    {
      // Wait until the progress dialog is available
      if (controller.progressDialog == null) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        continue;
      }
      int status = ide.getCheckOutInfo(items, cancelled, message);
      controller.setResultCallbacks(status == 0, cancelled, message);

      // syncExec blocks this thread until the close has run, so the thread ends only after the UI
      // is updated.
      Display.getDefault().syncExec(new Runnable()
      {
        public void run() {
	        if ((controller.progressDialog == null) || (controller.progressDialog.getDialogShell().isDisposed()))
	          return;
	        controller.progressDialog.closeShell();
        }
      });
      return;
    }
  }

  public GetFileCheckOutInfoThread(SAWPluginController controller, PathStatusList items, TransferSettings cancelled, TransferSettings message)
  {
    ide = controller;
    this.controller = controller;
    this.items = items;
    this.cancelled = cancelled;
    this.message = message;
  }
}
