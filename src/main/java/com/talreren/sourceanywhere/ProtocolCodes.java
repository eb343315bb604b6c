/*
 * Connection-level failure codes numbered up from 11300, which keeps them apart from the 11000
 * values of ResponseStatus and the 30000 values of ErrorCodes. CODE_NONE is 0, and the private
 * constructor prevents instances.
 */
package com.talreren.sourceanywhere;

public class ProtocolCodes
{
	private static final int BASE_CODE = 11300;
	
	public static final int CODE_NONE             = 0;
	public static final int SOCKET_ERROR          = BASE_CODE + 1;
	public static final int CANCELED              = BASE_CODE + 2;
	public static final int PROXY_CONNECT_FAILED  = BASE_CODE + 3;
	public static final int PROXY_AUTH_FAILED     = BASE_CODE + 4;
	public static final int REMOTE_CONNECT_FAILED = BASE_CODE + 5;
	public static final int PROXY_ERROR_RESPONSE  = BASE_CODE + 6;
	public static final int OUT_OF_MEMORY         = BASE_CODE + 7;
	
	private ProtocolCodes()
	{
		
	}
}
