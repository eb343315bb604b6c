/*
 * Returns the 16-byte MD5 of data, or null when the runtime has no MD5.
 */
package com.talreren.sourceanywhere;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5
{
	public static byte[] digest(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}
}
