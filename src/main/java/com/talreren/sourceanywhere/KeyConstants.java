package com.talreren.sourceanywhere;

class KeyConstants
{
	// The 16-byte Blowfish key used before login.
	public static final byte[] KEY_BYTES = "KEY_PLACEHOLDER_".getBytes();
}
