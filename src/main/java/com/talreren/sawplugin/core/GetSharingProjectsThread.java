package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getFileLinks off the UI thread once the controller's progress dialog exists. It reports the
 * result, then closes the dialog on the UI thread.
 */
class GetSharingProjectsThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController operation;
  String name;
  StringList fileList;
  TransferSettings firstBlob;
  TransferSettings secondBlob;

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

      int i = ide.getFileLinks(name, fileList, firstBlob, secondBlob);
      // Zero is the only success value. Both blobs are passed to the callbacks.
      operation.setResultCallbacks(i == 0, firstBlob, secondBlob);

      // The dialog may have been cleared or disposed while the call ran.
      Display.getDefault().syncExec(new Runnable() {
    	  
    	  public void run()
          {
    	      if((operation.progressDialog == null) || (operation.progressDialog.getDialogShell().isDisposed()))
    	        return;
    	      operation.progressDialog.closeShell();
          }
      });
      return;
    }
  }

  public GetSharingProjectsThread(SAWPluginController stateholder, String sawpluginoperation, StringList stringlist, TransferSettings transferslot, TransferSettings transferslot1)
  {
    ide = stateholder;
    operation = stateholder;
    name = sawpluginoperation;
    fileList = stringlist;
    firstBlob = transferslot;
    secondBlob = transferslot1;
  }
}
