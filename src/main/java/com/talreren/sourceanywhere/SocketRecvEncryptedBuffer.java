package com.talreren.sourceanywhere;

import java.nio.ByteBuffer;

/**
 * Receives a packet sent by SocketSendEncryptedBuffer: the length prefix counts the encrypted
 * bytes, which are decrypted with the 16-byte key before they are read.
 */
public class SocketRecvEncryptedBuffer extends PacketReader
{
	private byte[] key = new byte[16];

	public SocketRecvEncryptedBuffer()
	{
	}

	public void setKey(byte[] key)
	{
		System.arraycopy(key, 0, this.key, 0, this.key.length);
	}

	public ResponseStatus exchange(SocketConnection connection)
	{
		ByteBuffer previous = buffer;
		ResponseStatus status = super.exchange(connection);
		// A zero-length packet keeps the previous, already decrypted buffer.
		if (!status.isOk() || buffer == previous)
		{
			return status;
		}

		BlowFish fish = new BlowFish();
		fish.setKey(key, key.length);
		byte[] plain = new byte[fish.getEncodedLength(buffer.capacity())];
		fish.decrypt(buffer.array(), plain, buffer.capacity());
		buffer = ByteBuffer.wrap(plain);

		return status;
	}
}
