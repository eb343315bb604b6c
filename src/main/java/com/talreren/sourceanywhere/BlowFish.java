package com.talreren.sourceanywhere;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode on the JDK's cipher. Data whose length is not a multiple of the 8-byte
 * block is padded with zeros, so the output can be up to 7 bytes longer than the input.
 */
public class BlowFish
{
	private static final int BLOCK_SIZE = 8;

	private SecretKeySpec key = null;

	public void setKey(byte[] key, int length)
	{
		this.key = new SecretKeySpec(key, 0, length, "Blowfish");
	}

	public int getEncodedLength(int length)
	{
		return (length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
	}

	// Returns the number of bytes written to output.
	public int encrypt(byte[] input, byte[] output, int length)
	{
		return run(Cipher.ENCRYPT_MODE, input, output, length);
	}

	public int decrypt(byte[] input, byte[] output, int length)
	{
		return run(Cipher.DECRYPT_MODE, input, output, length);
	}

	public void encode(byte[] input, byte[] output, int length)
	{
		encrypt(input, output, length);
	}

	private int run(int mode, byte[] input, byte[] output, int length)
	{
		byte[] padded = new byte[getEncodedLength(length)];
		System.arraycopy(input, 0, padded, 0, length);
		try
		{
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher.init(mode, key);
			return cipher.doFinal(padded, 0, padded.length, output, 0);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
