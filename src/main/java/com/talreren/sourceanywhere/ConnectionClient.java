package com.talreren.sourceanywhere;

import java.net.Socket;

/**
 * A SocketConnection whose connect, reads and writes run as ConnectTask, ReadTask and WriteTask on
 * their own thread, so that a stop request from another thread ends a blocked call: the socket is
 * closed and the call reports CANCELED.
 */
public class ConnectionClient extends SocketConnection
{
	// A true value asks the running and all later calls to stop.
	private TransferSettings stopRequested = new TransferSettings();

	public ConnectionClient()
	{
	}

	// Asks the connection to stop; SAWLowLevelInner.cancel calls it.
	public void requestStop()
	{
		stopRequested.setBoolValue(true);
	}

	// Clears a stop request; SAWLowLevelInner.disconnect calls it.
	public void clearStopRequest()
	{
		stopRequested.setBoolValue(false);
	}

	public boolean isStopRequested()
	{
		return stopRequested.getBoolValue();
	}

	void onConnectFailed()
	{
		close();
	}

	public ResponseStatus connect(String host, int port)
	{
		close();
		socket = new Socket();

		ConnectTask task = new ConnectTask(this, socket, stopRequested);
		task.setAddress(host, port);
		runTask(task);
		TransferSettings done = new TransferSettings();
		done.setBoolValue(isConnected());
		return getStatus(done);
	}

	public ResponseStatus write(byte[] bytes, int length)
	{
		TransferSettings done = new TransferSettings();
		WriteTask task = new WriteTask(this, stopRequested, done);
		task.setBuffer(bytes, length);
		runTask(task);
		return getStatus(done);
	}

	public ResponseStatus readFully(byte[] buf, int length)
	{
		TransferSettings done = new TransferSettings();
		ReadTask task = new ReadTask(this, stopRequested, done);
		task.setBuffer(buf, length);
		runTask(task);
		return getStatus(done);
	}

	// Waits for the task, closing the socket when a stop is requested meanwhile.
	private void runTask(Runnable task)
	{
		Thread thread = new Thread(task);
		thread.start();
		try
		{
			while (thread.isAlive())
			{
				if (isStopRequested())
				{
					close();
				}
				thread.join(100);
			}
		}
		catch (InterruptedException e)
		{
			close();
		}
	}

	private ResponseStatus getStatus(TransferSettings done)
	{
		ResponseStatus status = new ResponseStatus();
		if (isStopRequested())
		{
			close();
			status.setCanceled();
		}
		else if (!done.getBoolValue())
		{
			status.setError();
		}
		return status;
	}
}
