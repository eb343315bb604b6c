/*
 * Integer codes for the transport encryption choice: none, encrypted, or TLS.
 */
package com.talreren.sourceanywhere;

public class EncryptionType {
    public final static int Unencrypted = 0 ;
    public final static int Encrypted = 1 ;
    public final static int Tls = 2 ;

    private EncryptionType () {} ;
}
