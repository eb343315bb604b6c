/*
 * Lists the projects linked to one path off the UI thread, through getFileLinks with projects as
 * the list it hands over. It waits in 100 ms steps for the controller's progress dialog, then
 * makes the call once. It reports status 0 as success, then closes the dialog on the UI thread.
 */
package com.talreren.sawplugin.core;

import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.TransferSettings;

import org.eclipse.swt.widgets.Display;

class GetSharingProjectsThread extends Thread {
	SAWIDELevel ide;
  SAWPluginController controller;
  String path;
  StringList projects;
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
          e.printStackTrace();
        }
        continue;
      }

      int status = ide.getFileLinks(path, projects, cancelled, message);
      // Success means the call returned exactly 0, and any other value is reported as failure
      // along with the holders.
      controller.setResultCallbacks(status == 0, cancelled, message);

      Display.getDefault().syncExec(new Runnable() {
    	  
    	  public void run()
          {
    	      if((controller.progressDialog == null) || (controller.progressDialog.getDialogShell().isDisposed()))
    	        return;
    	      controller.progressDialog.closeShell();
          }
      });
      return;
    }
  }

  public GetSharingProjectsThread(SAWPluginController controller, String path, StringList projects, TransferSettings cancelled, TransferSettings message)
  {
    ide = controller;
    this.controller = controller;
    this.path = path;
    this.projects = projects;
    this.cancelled = cancelled;
    this.message = message;
  }
}
