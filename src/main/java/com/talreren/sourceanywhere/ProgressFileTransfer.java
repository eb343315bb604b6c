/*
 * Forwards each progress percentage from the inherited transfer loops to progressListener. That
 * field starts null, so it must be set before a transfer runs.
 */
package com.talreren.sourceanywhere;

class ProgressFileTransfer extends FileTransferBase
{
	FileTransferZipper progressListener = null;

	public ProgressFileTransfer()
	{

	}

	public void reportProgress(int percentage)
	{
		progressListener.reportProgress(percentage);
	}
}
