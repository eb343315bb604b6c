/*
 * Counts down a retry budget: backOff sleeps delayMillis and then spends one retry, and
 * isExhausted reports true once none remain.
 */
package com.talreren.sourceanywhere;

public class RetryPolicy
{
	int retriesLeft;
	int delayMillis;
	
	public boolean isExhausted()
	{
		return (retriesLeft <= 0);
	}
	
	public void backOff()
	{
		try
		{
			Thread.sleep(delayMillis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		retriesLeft--;
	}
	
	public RetryPolicy(int retries, int delay)
	{
		retriesLeft = retries;
		delayMillis = delay;
	}
};
