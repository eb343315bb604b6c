package com.talreren.sourceanywhere;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The ConnectTask is to asynchronously complete the connection.
 */
class ConnectTask implements Runnable {
    public ConnectTask(ConnectionClient connection, Socket socket, TransferSettings stopRequested) {
        this.socket = socket;  // the underlying socket connecting with server.
        this.connection = connection;  // the connection, a wrapper of the socket.
        this.stopRequested = stopRequested; // a true value cancels the connection.
    }
    
    /**
     * Set the target server's host and port.
     * 
     * @param host  
     *              the host address, an ip or a hostname.
     * @param port  
     *              the port number.
     */
    public void setAddress(String host, int port) {
        // Must be called before run, or the target stays "" with port 0.
        this.host = host;
        this.port = port;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Cancellation is checked only once, before connecting; setting it later does not stop a
        // connect in progress.
        if(stopRequested.getBoolValue()) return;  // cancelled.
        try {
            // No timeout is given, so this blocks until the connection succeeds or the system
            // reports failure. An unresolvable host also ends in onConnectFailed.
            this.socket.connect(new InetSocketAddress(this.host, this.port));
            
            // initialize the stream for data transfer persistently on the open of socket.
            connection.initStreams();
        } catch (IOException e) {
            connection.onConnectFailed();
        }
    }

    private TransferSettings stopRequested;  
    
    // the connection, a wrapper of socket and related data transfer functions.
    private ConnectionClient connection;
    
    // the wrapped socket.
    private Socket socket;
    
    // the target's ip address or hostname.
    private String host = "";
    // the target's port.
    private int port = 0;
}
