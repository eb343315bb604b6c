package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import java.util.Calendar;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getFileInfo off the UI thread once the controller's progress dialog exists. It reports the
 * result to the controller, then closes the dialog on the UI thread.
 */
class GetFileGeneralInfoThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController operation;
  String name;
  TransferSettings startBlob;
  TransferSettings endBlob;
  Calendar startDate;
  TransferSettings thirdBlob;
  TransferSettings fourthBlob;
  TransferSettings fifthBlob;
  TransferSettings sixthBlob;

  public void run()
  {
    // Polls every 100 ms with no time limit. An interrupt only prints a trace.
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
      int status = ide.getFileInfo(name, startBlob, endBlob, startDate, thirdBlob, fourthBlob, fifthBlob, sixthBlob);
      // Only fifthBlob and sixthBlob reach the callbacks. The other blobs and the date are only
      // passed to getFileInfo.
      operation.setResultCallbacks(status == 0, fifthBlob, sixthBlob);

      // syncExec blocks until the close runs. It does nothing if the dialog is null or disposed.
      Display.getDefault().syncExec(new Runnable() {
    	  
    	  public void run()
          {
  	        if (operation.progressDialog == null)
  	          return;
            if (operation.progressDialog.getDialogShell().isDisposed())
                return;
            else
                operation.progressDialog.closeShell();
          }
      });
      return;
    }
  }

  public GetFileGeneralInfoThread(SAWPluginController stateholder, String sawpluginoperation, TransferSettings transferslot, TransferSettings transferslot1, Calendar calendar, TransferSettings transferslot2, TransferSettings transferslot3, TransferSettings transferslot4, TransferSettings transferslot5)
  {
    ide = stateholder;
    operation = stateholder;
    name = sawpluginoperation;
    startBlob = transferslot;
    endBlob = transferslot1;
    startDate = calendar;
    thirdBlob = transferslot2;
    fourthBlob = transferslot3;
    fifthBlob = transferslot4;
    sixthBlob = transferslot5;
  }
}
