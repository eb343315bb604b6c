/*
 * Integer codes for the network link type, from local area network through narrow band.
 */
package com.talreren.sourceanywhere;

public class ConnectionType {

    public final static int LocalConnection = 0 ; // Local Area Network
    public final static int BroadBandConnection = 1 ;
    public final static int NarrowBandConnection = 2 ;

    private ConnectionType () {} ;
}
