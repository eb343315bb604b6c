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

	public void setIv(byte[] iv)
	{
		System.arraycopy(iv, 0, key, 0, key.length);
	}

	public ResponseStatus exchange(SocketConnection co)
	{
		ByteBuffer previous = buffer;
		ResponseStatus status = super.exchange(co);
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
