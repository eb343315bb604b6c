package com.talreren.sourceanywhere;

class aword {
    private byte[] bytes = new byte[4] ;

    public void setBytes (byte[] buffer) {
        assert buffer != null && buffer.length==4 ;

        for ( int i = 0 ; i < bytes.length ; i++ ) {
            bytes[i] = buffer[i] ;
        }
    }

    public void setByte (int index, byte data) {
        assert index >= 0 && index <= 3 ;

        bytes[index] = data;
    }

    public byte[] getBytes () {
        byte buffer[] = new byte[4] ;
        for ( int i = 0 ; i < buffer.length ; i++ ) {
            buffer[i] = bytes[i];
        }
        return buffer ;
    }

    public void setInt (int a) {
        bytes[3] = (byte) (a & 0xFF) ;
        bytes[2] = (byte) ((a & 0xFF00) >>> 8) ;
        bytes[1] = (byte) ((a & 0xFF0000) >>> 16) ;
        bytes[0] = (byte) ((a & 0xFF000000) >>> 24)  ;
    }

    public int getInt () {
        int a = 0 ;
        a = (a | (bytes[0]&0xFF)) << 8 | (bytes[1]&0xFF) ;
        a = ( a << 8 ) | (bytes[2]&0xFF) ;
        a = ( a << 8 ) | (bytes[3]&0xFF) ;
        return a ;
    }

    public byte getByte (int index) {
        return bytes[index] ;
    }

}
