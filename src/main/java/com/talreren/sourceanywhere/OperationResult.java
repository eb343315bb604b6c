/*
 * Holds a success flag and a message, starting as false and empty until a caller sets them.
 */
package com.talreren.sourceanywhere;

public class OperationResult
{
	public boolean success;
	public String message;

	public OperationResult()
	{
		success = false;
		message = "";
	}
}
