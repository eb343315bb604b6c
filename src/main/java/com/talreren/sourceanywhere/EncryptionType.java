package com.talreren.sourceanywhere;

public class EncryptionType {
    public final static int Unencrypted = 0 ;
    public final static int Encrypted = 1 ;
    public final static int EncryptedAlt = 2 ;

    private EncryptionType () {} ;
}
