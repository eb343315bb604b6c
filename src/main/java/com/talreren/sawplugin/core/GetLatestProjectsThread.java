package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.EntryList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

/**
 * Runs transferWithFlags off the UI thread once the controller's progress dialog exists. It
 * reports the result with the entry list, then closes the dialog on the UI thread.
 */
final class GetLatestProjectsThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController operation;
  StringList sourceFiles;
  StringList targetFiles;
  boolean firstFlag;
  boolean secondFlag;
  int level;
  int depth;
  int unusedOption;
  int mode;
  TransferSettings firstBlob;
  TransferSettings secondBlob;
  EntryList checkOptions;

  public void run()
  {
    // Polls every 100 ms with no time limit. An interrupt does not end the wait.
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
      // A status of 0 is the only success value.
      int status = ide.transferWithFlags(sourceFiles, targetFiles, firstFlag, secondFlag, level, depth, mode, firstBlob, secondBlob, checkOptions);
    
      operation.setResultCallbacksWithSession(status == 0, firstBlob, secondBlob, checkOptions);
    
      // syncExec blocks until the close runs. It does nothing if the dialog is null or disposed.
      Display.getDefault().syncExec(new Runnable() {
    	  public void run()
          {
  		      if (operation.progressDialog == null)
  		        return;
  		      if (operation.progressDialog.getDialogShell().isDisposed())
  		        return;
  		      else
  		      {
  		        operation.progressDialog.closeShell();
  		      }
          }
      });
      return;
    }
  }

  /**
   * i and j become level and depth. k is stored as mode, which is what the call receives after
   * depth.
   */
  public GetLatestProjectsThread(SAWPluginController stateholder, StringList stringlist, StringList stringlist1, boolean flag, boolean flag1, int i, int j, int k, TransferSettings transferslot, TransferSettings transferslot1, EntryList entrylist)
  {
    ide = stateholder;
    operation = stateholder;
    sourceFiles = stringlist;
    targetFiles = stringlist1;
    firstFlag = flag;
    secondFlag = flag1;
    level = i;
    depth = j;
    mode = k;
    firstBlob = transferslot;
    secondBlob = transferslot1;
    checkOptions = entrylist;
  }
}
