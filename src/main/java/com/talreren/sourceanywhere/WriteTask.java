package com.talreren.sourceanywhere;

import java.io.IOException;

/**
 * The WriteTask is to asynchronously write a buffer to the connection.
 */
class WriteTask implements Runnable {
    public WriteTask(ConnectionClient connection, TransferSettings stopRequested,
            TransferSettings done) {
        this.connection = connection; // the connection, a wrapper of the socket.
        this.stopRequested = stopRequested;
        this.done = done; // to record the result on the completion of the asynchronous write.
    }
    
    /**
     * Set the buffer to send and the number of bytes to write.
     * 
     * @param buffer  
     *              the data to send.
     * @param length  
     *              the number of bytes to write.
     */
    public void setBuffer(byte []buffer, int length) {
        this.buffer = buffer;
        // length must not exceed buffer.length; bytes are sent from offset 0.
        this.length = length;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Not connected, or no output stream, reports failure without writing.
        if(!this.connection.isConnected() || this.connection.output == null) {
            this.done.setBoolValue(false);
            return;
        }
        
        // Cancellation is checked only before writing starts.
        if (stopRequested.getBoolValue()) { // cancelled.
            this.done.setBoolValue(false);
            return;
        }
        
        if(length == 0) {  // if nothing to transfer.
            this.done.setBoolValue(true);
            return;
        }
        
        try {
            // Success is reported only after both write and flush return; if either throws, false
            // is reported and part of the data may already be sent.
            this.connection.output.write(this.buffer, 0, this.length);
            this.connection.output.flush();
            this.done.setBoolValue(true);
        } catch (IOException e) {
            this.done.setBoolValue(false);
        }
    }

    private TransferSettings stopRequested;
    private TransferSettings done;  

    // the connection, a wrapper of socket and related data transfer functions.
    private ConnectionClient connection;
    
    private int length = 0;
    
    private byte []buffer = null;
}
