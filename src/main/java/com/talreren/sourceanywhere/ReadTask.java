package com.talreren.sourceanywhere;

import java.io.IOException;

/**
 * The ReadTask is to asynchronously read a given number of bytes from the connection.
 */
class ReadTask implements Runnable {
    public ReadTask(ConnectionClient connection, TransferSettings stopRequested, TransferSettings done) {
        this.connection = connection;
        this.stopRequested = stopRequested;
        this.done = done;
    }

    /**
     * Set the buffer to fill and the number of bytes to read.
     * 
     * @param buffer  
     *              the buffer receiving the data.
     * @param length  
     *              the number of bytes to read.
     */
    public void setBuffer(byte[] buffer, int length) {
        this.buffer = buffer;
        // length must not exceed buffer.length; the read fills buffer from offset 0.
        this.length = length;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        if (!this.connection.isConnected() || this.connection.input == null) {
            this.done.setBoolValue(false);
            return;
        }

        // Cancellation is checked only before reading starts.
        if (stopRequested.getBoolValue()) { // cancelled.
            this.done.setBoolValue(false);
            return;
        }

        if (length == 0) {  // if nothing to transfer.
            done.setBoolValue(true);
            return;
        }
        
        try {
            int nread = 0;
            int total = this.length;

            do {
                if (total <= 0) {
                    done.setBoolValue(true);
                    break;
                }
                // Reads accumulate: with length 10 and a first read of 4, the next read starts at
                // offset 4 and asks for 6 bytes.
                nread = this.connection.input.read(buffer, length - total,  total);
                // End of stream before length bytes reports false; bytes already read stay in
                // buffer.
                if (nread == - 1) {
                    this.done.setBoolValue(false);
                    break;
                }
                total -= nread;
            } while (true);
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
