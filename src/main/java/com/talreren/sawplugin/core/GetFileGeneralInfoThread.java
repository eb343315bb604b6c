/*
 * Fetches general file information for one path off the UI thread. It waits in 100 ms steps until
 * the controller's progress dialog exists, then calls getFileInfo once. It passes status 0 as
 * success to the controller's callbacks, then closes the dialog on the UI thread and returns.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.Calendar;

import org.eclipse.swt.widgets.Display;

class GetFileGeneralInfoThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController controller;
  String path;
  TransferSettings fileType;
  TransferSettings version;
  Calendar modified;
  TransferSettings size;
  TransferSettings comment;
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
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          // An interrupt is only printed, and the loop keeps waiting for the dialog.
          e.printStackTrace();
        }
        continue;
      }
      int status = ide.getFileInfo(path, fileType, version, modified, size, comment, cancelled, message);
      // Only cancelled and message reach the callbacks. The other holders and the date are only
      // passed to getFileInfo.
      controller.setResultCallbacks(status == 0, cancelled, message);

      Display.getDefault().syncExec(new Runnable() {
    	  
    	  public void run()
          {
  	        // The dialog may be gone or disposed by the time the UI thread runs this, and the
  	        // close is skipped in either case.
  	        if (controller.progressDialog == null)
  	          return;
            if (controller.progressDialog.getDialogShell().isDisposed())
                return;
            else
                controller.progressDialog.closeShell();
          }
      });
      return;
    }
  }

  public GetFileGeneralInfoThread(SAWPluginController controller, String path, TransferSettings fileType, TransferSettings version, Calendar modified, TransferSettings size, TransferSettings comment, TransferSettings cancelled, TransferSettings message)
  {
    // The controller is also the SAWIDELevel the call is made on, so both fields hold one object.
    ide = controller;
    this.controller = controller;
    this.path = path;
    this.fileType = fileType;
    this.version = version;
    this.modified = modified;
    this.size = size;
    this.comment = comment;
    this.cancelled = cancelled;
    this.message = message;
  }
}
