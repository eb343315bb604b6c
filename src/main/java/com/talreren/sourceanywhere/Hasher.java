package com.talreren.sourceanywhere;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a local file's contents, to compare with the checksum the server sends.
 */
class Hasher
{
	// Gives 16 zero bytes when the file cannot be read.
	public byte[] hash(String path)
	{
		try (InputStream input = new DigestInputStream(new FileInputStream(path), MessageDigest.getInstance("MD5")))
		{
			byte[] buf = new byte[65536];
			while (input.read(buf) != -1)
			{
			}
			return ((DigestInputStream) input).getMessageDigest().digest();
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			return new byte[16];
		}
	}
}
