package com.talreren.sourceanywhere;

public class SocketSendEncryptedBuffer extends PacketWriter {
    private byte[] buffer3 = null ;
    private static int blockSize = 16 ;

    public SocketSendEncryptedBuffer () {
        buffer3 = new byte[blockSize] ;
    };

    public void setBuffer (byte[] buffer) {
        assert buffer.length == blockSize ;

        for ( int i = 0 ; i < blockSize ; i++ ) {
            buffer3[i] = buffer[i] ;
        }
    }

    public ResponseStatus exchange(SocketConnection socket) {
        assert socket != null ;

        BlowFish blow = new BlowFish() ;
        blow.setKey(buffer3, blockSize) ;
        int iSize = buffer.capacity() - buffer.remaining() ;
        byte buffer_c[] = new byte[iSize + 8];
        int size = blow.encrypt(buffer.array(), buffer_c, iSize) ;

        ResponseStatus status = new ResponseStatus() ;
        status = socket.writeInt(size) ;

        if ( !status.isOk() ) {
            return status ;
        }

        return socket.write(buffer_c, size) ;
    }
}
