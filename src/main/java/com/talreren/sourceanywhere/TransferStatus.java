package com.talreren.sourceanywhere;

/**
 * One file of a check-out state query (command 68): message is the server path. The reply fills
 * hasError (the file exists), isComplete (checked out by this user), retryCount (the latest
 * version) and errorCode (the version checked out).
 */
class TransferStatus
{
	String message = "";

	boolean hasError;
	boolean isComplete;
	int retryCount;
	int errorCode;
}
