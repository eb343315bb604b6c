package com.talreren.sourceanywhere;

/**
 * Holds the outcome of a socket read or write as one mutable state code. The state starts as OK
 * and moves through reset, setError and setCanceled, and callers test it with the is-methods.
 * RETRY can be tested but has no setter here.
 */
public class ResponseStatus
{
	private int currentState;
	
	private static final int CODE_BASE = 11000;
	
	/**
	 * OK is 0 rather than an offset from the base, so a fresh or reset status reads as success.
	 */
	public static final int OK  = 0;
	public static final int RETRY    = CODE_BASE + 1;
	public static final int ERROR    = CODE_BASE + 2;
	public static final int CANCELED = CODE_BASE + 3;
	
	public boolean isCanceled()
	{
		return currentState == CANCELED;
	}
	
	public boolean isRetry()
	{
		return currentState == RETRY;
	}
	
	public boolean isOk()
	{
		return currentState == OK;
	}
	
	public ResponseStatus()
	{
		currentState = ResponseStatus.OK;
	}
	
	public void reset()
	{
		currentState = ResponseStatus.OK;
	}
	
	public void setCanceled()
	{
		currentState = ResponseStatus.CANCELED;
	}
	
	public void setError()
	{
		currentState = ResponseStatus.ERROR;
	}
	
	public int getState()
	{
		return currentState;
	}
}
