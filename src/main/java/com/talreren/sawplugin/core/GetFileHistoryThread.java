package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.ValueEntryList;

import java.util.Calendar;

import org.eclipse.swt.widgets.Display;

/**
 * Runs getFileHistory2 off the UI thread once a progress dialog exists. It reports the result to
 * the controller, then closes the dialog on the UI thread.
 */
class GetFileHistoryThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController operation;
  String name;
  TransferSettings firstBlob;
  ValueEntryList settings;
  String mode;
  Calendar fromDate;
  Calendar toDate;
  TransferSettings firstOutBlob;
  TransferSettings secondOutBlob;

  public void run()
  {
      // Polls every 100 ms with no time limit. An interrupt does not end the wait.
      while(true)
      {
          // Wait until the progress dialog is available
          if(operation.progressDialog == null)
          {
              try {
                  Thread.sleep(100L);
              } catch (InterruptedException e) {
                  e.printStackTrace();
              }
              continue;
          }
          int result = ide.getFileHistory2(name, firstBlob, settings, mode, fromDate, toDate, firstOutBlob, secondOutBlob);
          // A fresh holder set to false stands in for firstOutBlob in the callback. So the
          // controller always receives false there, and firstOutBlob is only filled by the call
          // itself.
          TransferSettings nonFinalBlob = new TransferSettings();
          nonFinalBlob.setBoolValue(false);
          operation.setResultCallbacks(result == 0, nonFinalBlob, secondOutBlob);
          // syncExec blocks until the close runs. It does nothing if the dialog is null or
          // disposed.
          Display.getDefault().syncExec(new Runnable(){
        	  
        	  public void run()
              {
        		if(operation.progressDialog == null)
      	          return;
                if(operation.progressDialog.getDialogShell().isDisposed())
                {
                    return;
                } else
                {
                    operation.progressDialog.closeShell();
                }
              }
          	
          });
          return;
      }
  }

  public GetFileHistoryThread(SAWPluginController stateholder, String sawpluginoperation, TransferSettings transferslot, ValueEntryList valueentrylist, String s, Calendar calendar, Calendar calendar1, TransferSettings transferslot1, TransferSettings transferslot2)
  {
    ide = stateholder;
    operation = stateholder;
    name = sawpluginoperation;
    firstBlob = transferslot;
    settings = valueentrylist;
    mode = s;
    fromDate = calendar;
    toDate = calendar1;
    firstOutBlob = transferslot1;
    secondOutBlob = transferslot2;
  }
}
