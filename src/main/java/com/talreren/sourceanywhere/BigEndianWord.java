/*
 * Holds a 32-bit integer as four bytes in big-endian order, byte 0 being the most significant;
 * setBytes and getBytes copy element by element, so no array is shared with the caller.
 */
package com.talreren.sourceanywhere;

class BigEndianWord {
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

    /**
     * For example 0x12345678 gives the bytes 0x12, 0x34, 0x56, 0x78.
     */
    public void setInt (int value) {
        bytes[3] = (byte) (value & 0xFF) ;
        bytes[2] = (byte) ((value & 0xFF00) >>> 8) ;
        bytes[1] = (byte) ((value & 0xFF0000) >>> 16) ;
        bytes[0] = (byte) ((value & 0xFF000000) >>> 24)  ;
    }

    public int getInt () {
        int value = 0 ;
        // Masking with 0xFF keeps a negative byte from sign-extending into the higher bits.
        value = (value | (bytes[0]&0xFF)) << 8 | (bytes[1]&0xFF) ;
        value = ( value << 8 ) | (bytes[2]&0xFF) ;
        value = ( value << 8 ) | (bytes[3]&0xFF) ;
        return value ;
    }

    public byte getByte (int index) {
        return bytes[index] ;
    }

}
