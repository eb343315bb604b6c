package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.DescriptorList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getCheckOutInfo off the UI thread once a progress dialog exists. It then reports the result
 * and closes the dialog.
 */
class GetFileCheckOutInfoThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController operation;
  DescriptorList node;
  TransferSettings firstBlob;
  TransferSettings secondBlob;

  public void run()
  {
    // Polls every 100 ms with no time limit. An interrupt does not end the wait.
    while (true)
    {
      // Wait until the progress dialog is available
      if (operation.progressDialog == null) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        continue;
      }
      int i = ide.getCheckOutInfo(node, firstBlob, secondBlob);
      // A result of zero is the only success value.
      operation.setResultCallbacks(i == 0, firstBlob, secondBlob);

      // The dialog may have been cleared or disposed while the call ran.
      Display.getDefault().syncExec(new Runnable()
      {
        public void run() {
	        if ((operation.progressDialog == null) || (operation.progressDialog.getDialogShell().isDisposed()))
	          return;
	        operation.progressDialog.closeShell();
        }
      });
      return;
    }
  }

  public GetFileCheckOutInfoThread(SAWPluginController stateholder, DescriptorList descriptorlist, TransferSettings transferslot, TransferSettings transferslot1)
  {
    ide = stateholder;
    operation = stateholder;
    node = descriptorlist;
    firstBlob = transferslot;
    secondBlob = transferslot1;
  }
}
