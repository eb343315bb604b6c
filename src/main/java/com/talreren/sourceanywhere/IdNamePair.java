package com.talreren.sourceanywhere;

/**
 * The result code (0 for success) and message at the start of a server reply, or of a local
 * failure reported the same way.
 */
class IdNamePair
{
	int resultCode;
	String resultMessage;

	public IdNamePair()
	{
		
	}
}
