/*
 * Encrypts the bytes written into the inherited buffer with a 16-byte key and sends them as one
 * length-prefixed block; setKey must run before exchange for that key to be used.
 */
package com.talreren.sourceanywhere;

public class SocketSendEncryptedBuffer extends PacketWriter {
    private byte[] key = null ;
    private static int keyLength = 16 ;

    public SocketSendEncryptedBuffer () {
        key = new byte[keyLength] ;
    };

    public void setKey (byte[] key) {
        // Exactly 16 bytes are copied, so a shorter array fails with an index error once
        // assertions are off.
        assert key.length == keyLength ;

        for ( int i = 0 ; i < keyLength ; i++ ) {
            this.key[i] = key[i] ;
        }
    }

    public ResponseStatus exchange(SocketConnection socket) {
        assert socket != null ;

        BlowFish fish = new BlowFish() ;
        fish.setKey(key, keyLength) ;
        // With the limit at capacity this equals the bytes written, e.g. capacity 64, remaining 40
        // gives 24.
        int length = buffer.capacity() - buffer.remaining() ;
        byte encrypted[] = new byte[length + 8];
        int size = fish.encrypt(buffer.array(), encrypted, length) ;

        // The size goes first so the receiver knows how many encrypted bytes follow; on failure no
        // payload is sent.
        ResponseStatus status = socket.writeInt(size) ;

        if ( !status.isOk() ) {
            return status ;
        }

        return socket.write(encrypted, size) ;
    }
}
