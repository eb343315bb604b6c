/*
 * Passes each overall percentage that the inherited transfer code hands to onProgress on to the
 * client's reportProgress; setClient must be called first, because onProgress dereferences client.
 */
package com.talreren.sourceanywhere;

class ClientProgressReporter extends FileTransferZipper {
    private MultiThreadFileTransferThreadClient client = null;
    public ClientProgressReporter()
    {
    }
    public void setClient(MultiThreadFileTransferThreadClient client)
    {
    	this.client = client;
    }
    public MultiThreadFileTransferThreadClient getClient(MultiThreadFileTransferThreadClient transferClient)
    {
    	return client;
    }
    @Override
    public void onProgress(int percentage) {
    	client.reportProgress(percentage);
    }
 
}
