package com.talreren.sourceanywhere;

public class ProtocolCodes
{
	private static final int BASE_CODE = 11300;
	
	public static final int CODE_NONE  = 0;
	public static final int CODE_11301 = BASE_CODE + 1;
	public static final int CODE_11302 = BASE_CODE + 2;
	public static final int CODE_11303 = BASE_CODE + 3;
	public static final int CODE_11304 = BASE_CODE + 4;
	public static final int CODE_11305 = BASE_CODE + 5;
	public static final int CODE_11306 = BASE_CODE + 6;
	public static final int CODE_11307 = BASE_CODE + 7;
	
	private ProtocolCodes()
	{
		
	}
}
