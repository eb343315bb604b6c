package com.talreren.sourceanywhere;

/**
 * Moves file contents for SAWLowLevelInner over up to five transfer connections, one
 * MultiThreadFileTransferThreadClient thread on each, and waits until they are done. The
 * connections stay open for the next request.
 */
class FileTransferManager
{
	private static final int MAX_WORKERS = 5;

	private ConnectionClient[] connections = new ConnectionClient[MAX_WORKERS];
	private PacketReader[] readers = new PacketReader[MAX_WORKERS];
	private PacketWriter[] writers = new PacketWriter[MAX_WORKERS];

	private FileItemList[] workerFiles = new FileItemList[0];
	private RequestInfoList requests = null;
	private int[] transferred = null;
	private long totalBytes = 0;
	private float zoneOffset = 0;
	private SAWLowLevelInner owner = null;

	public FileTransferManager()
	{
	}

	public void setZoneOffset(float offset)
	{
		zoneOffset = offset;
	}

	public void startUpload(RequestInfoList list, boolean compressed, boolean debugLog, int sessionId,
			int connectionType, String tempDir, TransferSession session, SAWLowLevelInner owner)
	{
		transfer(true, list, compressed, debugLog, sessionId, connectionType, tempDir, session, owner);
	}

	public void startDownload(RequestInfoList list, boolean compressed, boolean debugLog, int sessionId,
			int connectionType, String tempDir, TransferSession session, SAWLowLevelInner owner)
	{
		transfer(false, list, compressed, debugLog, sessionId, connectionType, tempDir, session, owner);
	}

	/**
	 * Deals the files out to the workers in turn, so request i is item i / workers of worker
	 * i % workers. The worker number is the session id of the worker; the login session id goes
	 * to the server as the request id.
	 */
	private void transfer(boolean upload, RequestInfoList list, boolean compressed, boolean debugLog,
			int sessionId, int connectionType, String tempDir, TransferSession session, SAWLowLevelInner owner)
	{
		this.owner = owner;
		requests = list;
		transferred = new int[MAX_WORKERS];
		totalBytes = 0;
		int workers = Math.min(MAX_WORKERS, list.size());
		FileItemList[] files = new FileItemList[workers];
		for (int w = 0; w < workers; w++)
		{
			files[w] = new FileItemList();
		}
		for (int i = 0; i < list.size(); i++)
		{
			RequestInfo request = (RequestInfo) list.get(i);
			FileItem item = new FileItem();
			item.fileId = request.index;
			item.length = request.fileSize;
			item.localPath = request.localPath;
			item.remoteRef = request.serverFile;
			item.displayName = request.description;
			files[i % workers].add(item);
			totalBytes += request.fileSize;
		}
		workerFiles = files;

		// The block sizes of the connection types: narrow band sends smaller batches.
		int batchSize = (connectionType == ConnectionType.NarrowBandConnection) ? 262144 : 1048576;

		Thread[] threads = new Thread[workers];
		for (int w = 0; w < workers; w++)
		{
			if (connections[w] == null)
			{
				connections[w] = new ConnectionClient();
			}
			MultiThreadFileTransferThreadClient client = new MultiThreadFileTransferThreadClient();
			client.configure(upload, connections[w], readers[w], writers[w], session, files[w],
					tempDir, compressed, debugLog, batchSize, files[w].size(), sessionId, w,
					zoneOffset, this);
			threads[w] = new Thread(client);
			threads[w].start();
		}
		for (int w = 0; w < workers; w++)
		{
			try
			{
				threads[w].join();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public synchronized void onFileLengthTransfered(int length, int worker)
	{
		transferred[worker] = length;
		long sum = 0;
		for (int w = 0; w < MAX_WORKERS; w++)
		{
			sum += transferred[w];
		}
		if (totalBytes > 0)
		{
			owner.setProgressPercent((int) (sum * 100 / totalBytes));
		}
	}

	// Copies the results of a worker's files back into their requests.
	public synchronized void onTransferFinished(FileItemList files)
	{
		for (int w = 0; w < workerFiles.length; w++)
		{
			if (workerFiles[w] != files)
			{
				continue;
			}
			for (int k = 0; k < files.size(); k++)
			{
				RequestInfo request = (RequestInfo) requests.get(w + k * workerFiles.length);
				request.succeeded = files.get(k).succeeded;
				request.resultMessage = files.get(k).message;
			}
		}
	}

	public void onOperateResultSend(OperationResultList records)
	{
		owner.onOperateResultSend(records);
	}

	// Keeps the packet buffers of a newly negotiated connection for its next use.
	public void addSession(PacketReader reader, PacketWriter writer, int worker)
	{
		readers[worker] = reader;
		writers[worker] = writer;
	}

	// Asks every transfer connection to stop; blocked reads and writes end as canceled.
	public void cancelTransfers()
	{
		for (int w = 0; w < MAX_WORKERS; w++)
		{
			if (connections[w] != null)
			{
				connections[w].requestStop();
			}
		}
	}

	public void resumeTransfers()
	{
		for (int w = 0; w < MAX_WORKERS; w++)
		{
			if (connections[w] != null)
			{
				connections[w].clearStopRequest();
			}
		}
	}

	// Closes the transfer connections; the next transfer connects anew.
	public void stopActiveWorkers()
	{
		for (int w = 0; w < MAX_WORKERS; w++)
		{
			if (connections[w] != null)
			{
				connections[w].close();
			}
		}
	}
}
