/*
 * Runs one upload or download of a list of files against a remote server on its own thread, with
 * the direction taken from the flag set by configure. When no connection is open, each run first
 * connects, checks the server's signature and version, and sets up plain, key-encrypted or TLS
 * packet buffers. It then groups the files into size-limited batches. For each upload batch it
 * packs the files into one temporary file and sends it after a PUSH command; for each download
 * batch it sends a PULL command and splits the received temporary file back into the local files.
 * The counters totalBytes, transferredBytes and batchBytes feed reportProgress, and per-file
 * outcomes go to the listener as result lists. configure must be called before run, and each
 * normal return ends with onTransferFinished and a notify on the listener's monitor.
 */
package com.talreren.sourceanywhere;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

class MultiThreadFileTransferThreadClient implements Runnable {

	/**
	 * Stores the transfer parameters; must run before run(), since the constructor leaves
	 * listener, connection and fileList null. The reader and writer given here are used as-is only
	 * when the connection is already open; otherwise connect replaces them with buffers that match
	 * the server's encryption.
	 */
	public void configure(
		boolean toUpload,
		ConnectionClient connection,
		PacketReader reader,
		PacketWriter writer,
		TransferSession session,
		FileItemList files,
		String tempDir,
		boolean compressed,
		boolean debugLog,
		int maxBatchSize,
		int maxFilesPerBatch,
		int requestId,
		int sessionId,
		float timeZone,
		FileTransferManager listener) {
		
		this.isSending = toUpload;
		this.connection = connection;
		this.recvBuffer = reader;
		this.sendBuffer = writer;
		this.fileList = files;
		this.tempDir = tempDir;
		this.useCompression = compressed;
		this.maxBatchSize = maxBatchSize;
		this.maxFilesPerBatch = maxFilesPerBatch;
		this.requestId = requestId;
		this.sessionId = sessionId;
		this.timeZoneOffset = timeZone;
		this.session = session;
		this.listener = listener;
	}
	
	/**
	 * Convert a local time to the server's time representation
	 * @param calendar
	 */
	private void toServerTime(Calendar calendar){
		// Shifts the epoch-based millisecond value by a fixed offset, then adds this machine's
		// current zone and DST offsets, read from a fresh Calendar at call time rather than at the
		// calendar's own date. The calendar passed in is changed in place.
		long servTime = calendar.getTimeInMillis() + 2209161599594L + Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
		// Subtracts the configured server time zone given in hours, so 2.5 removes 2.5*60*60*1000
		// = 9,000,000 ms; the float product is truncated to long.
		servTime = servTime - (long)(timeZoneOffset*60*60*1000);
		calendar.setTimeInMillis(servTime);
	}
	
	/**
	 * Convert a server time to local time
	 * @param calendar
	 */
	private void fromServerTime(Calendar calendar){
		// Exact inverse of toServerTime, provided the local zone and DST offsets read now are the
		// same as when the value was produced.
		long servTime = calendar.getTimeInMillis() - 2209161599594L - Calendar.getInstance().get(Calendar.ZONE_OFFSET) - Calendar.getInstance().get(Calendar.DST_OFFSET);
		servTime = servTime + (long)(timeZoneOffset*60*60*1000);
		calendar.setTimeInMillis(servTime);
	}
	
	/**
	 * Create a temporary file in the given directory and return its path
	 * @param tempDir
	 * @param prefix
	 * @param sessionID
	 * @param reqID
	 */
	private String createTempPath(String tempDir, String prefix, int sessionID, int reqID)
	{
		Calendar now = Calendar.getInstance();	
		String tempPath = "";
		// Parts are joined with no separators, so reqID 7, prefix "SendBig", session 3 and 5th
		// day, 9:04:30 give "~_~_~_7SendBig3sawclient59430"; Calendar.HOUR is the 12-hour clock
		// value.
		String tempFileName = "~_~_~_" + reqID + prefix + sessionID + "sawclient" + now.get(Calendar.DAY_OF_MONTH) + now.get(Calendar.HOUR) + now.get(Calendar.MINUTE) +now.get(Calendar.SECOND); 
		try
		{
			// createTempFile makes an empty file with a unique name, formed by adding characters
			// between the prefix and ".tmp", inside tempDir; the prefix here always exceeds its
			// three-character minimum.
			File f = File.createTempFile(tempFileName, ".tmp", new File(tempDir));
			tempPath = f.getAbsolutePath();
		}
		catch(IOException e)
		{
			// On failure the name is returned as a bare relative path that has not been created,
			// so it resolves against the working directory.
			tempPath = tempFileName + ".tmp";
		}
		
		return tempPath;	
	}
	
	/**
	 * Report the progress of the current batch to the listener
	 * @param progress
	 */
	public void reportProgress(int progress)
	{
		// Reports the finished part of the current batch added to the bytes of earlier batches;
		// with batchBytes 1000 and progress 50 it sends transferredBytes + 50*(1000/100) =
		// transferredBytes + 500, and with batchBytes 50 it sends transferredBytes + 50*50/100 =
		// transferredBytes + 25.
		int batchProgress = 0;
		
		// Divide first for large batches
		if(batchBytes > 100)
			batchProgress = progress * (batchBytes / 100);
		else
			batchProgress = progress * batchBytes / 100;
		
		// Callers report 100 before adding batchBytes to transferredBytes; in the other order the
		// finished batch would be counted twice.
		listener.onFileLengthTransfered(batchProgress + transferredBytes, sessionId);
	}
	
	/**
	 * Upload files
	 */
	public boolean upload()
	{
		TransferSettings message = new TransferSettings();		
		totalBytes = 0;
		batchBytes = 0;
		transferredBytes = 0;

		// totalBytes is the sum of the lengths recorded in the list before any file is opened, and
		// the error paths use it as the full-progress value.
		for(int i=0;i< fileList.size();i++)
		{
			totalBytes += fileList.get(i).length;
		}

		// An already open connection is reused with the buffers given to configure, skipping the
		// handshake and the listener's addSession.
		if(connection.isConnected() == false)
		{
			if(negotiateEncryption(message) == false)
			{
				for(int i=0;i<fileList.size();i++)
				{
					fileList.get(i).succeeded = false;
					fileList.get(i).message = message.getStringValue();
				}
				// Setting transferredBytes to 0 and batchBytes to totalBytes makes
				// reportProgress(100) report the whole transfer as done, so the progress display
				// ends even on failure.
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				// Failed
				OperationResultList recordList = new OperationResultList();
				for(int i=0;i<fileList.size();i++)
				{
					OperationResult record = new OperationResult();
					record.success = false;
					record.message = fileList.get(i).displayName + " : " + message.getStringValue();
					recordList.add(record);
				}
				onOperateResultSend(recordList);
				listener.onTransferFinished(fileList);
				// notify may only be called while holding the listener's monitor, otherwise it
				// throws IllegalMonitorStateException; it wakes one thread waiting on the listener
				// for this transfer to end.
				synchronized(listener)
				{
					listener.notify();
				}
				return false;
			}
		}
		SelectionIndexList batches = new SelectionIndexList();

		// Upload
		groupFilesBySize(fileList, batches, maxBatchSize, false, maxFilesPerBatch);
		return sendBatches(fileList, batches);
	}

	/**
	 * Download files
	 */
	public boolean download()
	{
		TransferSettings message = new TransferSettings();		
		totalBytes = 0;
		batchBytes = 0;
		transferredBytes = 0;

		for(int i=0;i< fileList.size();i++)
		{
			totalBytes += fileList.get(i).length;
		}

		// Same connection step as upload(); on failure the items' succeeded and message fields are
		// left as they are, and only result records report the error.
		if(connection.isConnected() == false)
		{
			if(negotiateEncryption(message) == false)
			{
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				// Failed
				OperationResultList recordList = new OperationResultList();
				for(int i=0;i<fileList.size();i++)
				{
					OperationResult record = new OperationResult();
					record.success = false;
					record.message = fileList.get(i).displayName + " : " + message.getStringValue();
					recordList.add(record);
				}
				onOperateResultSend(recordList);
				listener.onTransferFinished(fileList);
				synchronized(listener)
				{
					listener.notify();
				}
				return false;
			}
		}
		
		// Download
		SelectionIndexList batches = new SelectionIndexList();
		groupFilesBySize(fileList, batches, maxBatchSize, false, maxFilesPerBatch);

		return receiveBatches(fileList, batches);
	}

	/**
	 * Check a response status and store its message
	 * @param status
	 * @param message
	 */
    private boolean checkResponse(ResponseStatus status, TransferSettings message){
	    	
	    	// Maps a failed status to a text in message. States 11001, 11002 and 11003 have their
	    	// own texts; any other state falls through the empty default to "General Error".
	    	if(status.isOk()){
	    		message.setStringValue("Completed");	    		
	    		return true;
	    	}
	    	else{
	    		switch(status.getState()){
	    		case 11001:
	    			message.setStringValue("Socket is closed by server");
	    			return false;    		
	    		case 11002:
	    			message.setStringValue("Socket error occurs");
	    			return false;
	    		case 11003:
	    			message.setStringValue("Canceled");
	    			return false;
	    		default:	    					    			
	    		}

	    		message.setStringValue("General Error");
	    		return false;
	    	}
	}

	/**
	 * Group files into batches by size; -1 separates the batches
	 * @param fileInfos
	 * @param batches
	 * @param maxBatchSize
	 * @param onlyChecked
	 * @param maxFile
	 */
	private void groupFilesBySize(FileItemList fileInfos, SelectionIndexList batches, int maxBatchSize, boolean onlyChecked, int maxFile)
	{
		// Builds one flat list of file indices in list order, with -1 between batches and no -1 at
		// the end. With maxBatchSize 100 and lengths 40, 50, 30, 200, 10 it yields 0, 1, -1, 2,
		// -1, 3, -1, 4; lengths 200, 10 yield 0, -1, 1.
		long currentBytes = 0;
		for(int i=0;i< fileInfos.size();i++)
		{
			int fileBytes = fileInfos.get(i).length;
			// currentBytes counts only the open batch. A file that overflows it starts a new
			// batch, even when that file alone exceeds the limit.
			if(currentBytes + fileBytes <= maxBatchSize)
			{
				batches.add(new Integer(i));
				currentBytes += fileBytes;
			}
			else
			{
				// An oversized file met while the batch is empty is closed off at once, and
				// currentBytes stays 0 so the next file opens a fresh batch.
				if(currentBytes == 0)
				{
					// Always send files alone if too big
					batches.add(new Integer(i));
					batches.add(new Integer(-1));
				}
				else
				{
					// The separator goes before the index here, so two -1 entries never follow
					// each other and no batch in the list is empty.
					batches.add(new Integer(-1));
					batches.add(new Integer(i));
					currentBytes = fileBytes;
				}
			}
		}
	}

	/**
	 * Pack the files of a batch into one temporary file
	 * @param tempFile
	 * @param fileInfos
	 * @param batch
	 * @param recordList
	 */
	private boolean packFiles(String tempFile, FileItemList fileInfos, SelectionIndexList batch, CalendarList timeList, OperationResultList recordList)
	{
		// Positions inside batch, not list indices, of files that could not be opened; used after
		// the copy loop to report and drop them.
		SelectionIndexList removedItems = new SelectionIndexList();

		// Create temporary file
		File f = new File(tempFile);
		// The path may already exist because createTempPath creates it, so it is deleted and
		// recreated empty before the batch is appended.
		if(f.exists())
		{
			if(f.delete() == false)
			{
				return false;
			}
		}

		try {
			if(f.createNewFile() == false)
			{
				return false;
			}
		} catch (IOException e) {
			return false;
		}

		// Append the local files
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(f));
		} catch (FileNotFoundException e) {
			return false;
		}
		for(int i=0;i<batch.size();i++)
		{
			// Files are written back to back in batch order with nothing between them; the
			// receiver relies on the lengths sent in the PUSH command to split them.
			String localPath = fileInfos.get( ((Integer) batch.get(i)).intValue()).localPath;			

			int index = ((Integer) batch.get(i)).intValue();										
			File file = new File(localPath);
			if (!file.exists() || (file.canRead() == false))
			{
				fileInfos.get(index).succeeded = false;
				fileInfos.get(index).message = "Error opening local file";
				removedItems.add(new Integer(i));
				continue;
			}
			else
			{
				long length = file.length(); 
				// The recorded length is refreshed from disk and narrowed to int, so the PUSH
				// command and the progress counters use the size actually copied.
				fileInfos.get(index).length = (int)length;
				// Copy local file 
				if(copyFileContent(file, out, length) == false)
				{
					try {
						out.close();
					} catch (IOException e) {}
					return false;
				}
				
				// Get the last modified time
				try{
					long lastModified = file.lastModified();
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(lastModified);
					// A time is added only for files that were copied, so after the unreadable
					// ones are dropped, timeList position j matches batch position j.
					timeList.add(calendar);
				}
				catch(Exception e)
				{					
					try {
						out.close();
					} catch (IOException e1) {}
					return false;
				}
			}								
		}
		try {
			out.close();
		} catch (IOException e) {}

		// Set errors
		for(int i=0;i<removedItems.size();i++)
		{
			// Turns each recorded position back into a list index to build a failure record, for
			// example position 1 of batch [4, 7, 9] reports item 7.
			int index = ((Integer) batch.get(((Integer) removedItems.get(i)).intValue())).intValue();
			OperationResult result = new OperationResult(); 
			result.success = false;
			result.message = fileInfos.get(index).displayName + " : " + fileInfos.get(index).message;
			recordList.add(result);
		}
		
		// Remove errors
		for(int i=removedItems.size()-1;i>=0;i--)
		{
			// Removing from the last recorded position back to the first keeps the earlier
			// positions valid; in the example the batch becomes [4, 9].
			batch.remove(((Integer) removedItems.get(i)).intValue());
		}

		return true;
	}

	/**
	 * Copy the content of a local file to the stream
	 * @param file
	 * @param dest
	 * @param fileSize
	 */
	private boolean copyFileContent(File file, BufferedOutputStream dest, long fileSize)
	{
		// An empty file needs no stream; it adds zero bytes to the packed file.
		if(fileSize == 0)
			return true;

		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return false;
		}
		
		byte[] buf = new byte[bufferSize];
		long sumRead = 0;
		int bytesRead;
		try {
			while((bytesRead = in.read(buf)) != -1){
				// Writes at most fileSize bytes in total, so if the file has grown since its
				// length was read, the extra bytes are left out and the next file's offset is
				// still correct.
				int toWrite = Math.min(bytesRead, (int)(fileSize - sumRead));
				dest.write(buf, 0, toWrite);				
				dest.flush();
				sumRead += toWrite;
				if(sumRead == fileSize){
					break;
				}
			}
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {}
			return false;
		}
		finally{
			try {
				in.close();
			} catch (IOException e) {}
		}
		
		// True only when exactly fileSize bytes were copied; a file that shrank during the copy
		// reaches end of stream early and fails.
		return (sumRead == fileSize);
	}

	/**
	 * Send the batches of files to the server
	 * @param fileInfos
	 * @param localBatches
	 */
	private boolean sendBatches(FileItemList fileInfos, SelectionIndexList localBatches)
	{
		// Walks the flat list from groupFilesBySize: the inner loop collects indices up to the
		// next -1 or the end, and the following i++ steps over the separator.
		for(int i=0;i<localBatches.size();)
		{
			// Calc batch size
			SelectionIndexList batch = new SelectionIndexList();
			batchBytes = 0;
			while(i < localBatches.size() && (((Integer) localBatches.get(i)).intValue() != -1))
			{			
				batch.add(localBatches.get(i));
				batchBytes += fileInfos.get((Integer) localBatches.get(i)).length;
				i++;
			}
			i++;

			// Create a temporary file
			String localTemp = createTempPath(tempDir, "SendBig", sessionId, requestId);						
			// Pack
			OperationResultList recList = new OperationResultList();
			CalendarList timeList = new CalendarList();
			// A packing failure costs only this batch: its progress is counted as done, its items
			// are reported with their current message, and the loop moves on to the next batch.
			if(packFiles(localTemp, fileInfos, batch, timeList, recList) == false)
			{
				// Error
				reportProgress(100);
				// Must follow reportProgress(100), as on the success path, so the batch is not
				// counted twice.
				transferredBytes += batchBytes;
				for(int k=0;k<batch.size();k++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(k)).intValue()).displayName + " : " + fileInfos.get(((Integer) batch.get(k)).intValue()).message;
					recList.add(result);
				}
				onOperateResultSend(recList);
				new File(localTemp).delete();
				continue;
			}
			onOperateResultSend(recList);

			// Nothing left to send
			if(batch.size() == 0)
			{
				// All files of the batch were unreadable and already reported, so no command is
				// sent for it.
				reportProgress(100);
				transferredBytes = transferredBytes + batchBytes;
				new File(localTemp).delete();
				continue;
			}

			// Send PUSH
			sendBuffer.reset();
			// PUSH layout: command byte, compression flag, a false flag, request id, file count,
			// then for each file its id, length and modified time converted to server time.
			sendBuffer.writeByte(CommandCode.PUSH_FILES);
			sendBuffer.writeBoolean(useCompression);
			sendBuffer.writeBoolean(false);
			sendBuffer.writeInt(requestId);
			sendBuffer.writeInt(batch.size());
			for(int j=0;j<batch.size();j++)
			{
				sendBuffer.writeInt(fileInfos.get(((Integer) batch.get(j)).intValue()).fileId);
				sendBuffer.writeInt(fileInfos.get(((Integer) batch.get(j)).intValue()).length);
				Calendar calendar = (Calendar) timeList.get(j);
				// toServerTime changes the Calendar held in timeList in place; the list is built
				// again for each batch.
				toServerTime(calendar);
				sendBuffer.writeCalendar(calendar);
			}
			// exchange sends the packet and returns the server's status. Any failure from here on
			// closes the connection, ends the whole transfer with full progress reported, and
			// skips the remaining batches.
			ResponseStatus status = sendBuffer.exchange(connection);
			TransferSettings message = new TransferSettings();
			if(!checkResponse(status, message))
			{
				// Error
				connection.close();
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				OperationResultList recordList = new OperationResultList();
				for(int j=0;j< batch.size();j++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(j)).intValue()).displayName + " : " + message.getStringValue();
					recordList.add(result);
				}
				onOperateResultSend(recordList);
				new File(localTemp).delete();															
				
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}
				
				return false;						
			}
								
			// Send BINARY
			ClientProgressReporter reporter = new ClientProgressReporter();						
			reporter.setClient(this);
			// The packed temporary file is sent as the binary body; setClient hands this instance
			// to the reporter, and message receives the reporter's error text.
			if(reporter.sendFile(localTemp, 
									sessionId, 
									requestId, 
									connection, 
									recvBuffer, 
									sendBuffer, 
									tempDir, 
									message, 
									useCompression) == false)				
			{
				connection.close();
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
			
				OperationResultList recordList = new OperationResultList();
				for(int j=0;j<batch.size();j++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(j)).intValue()).displayName + " : " + message.getStringValue();
					recordList.add(result);
				}
				onOperateResultSend(recordList);	
				new File(localTemp).delete();
				
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}
				return false;
			}
			
			// After the body, a final packet carries the server's verdict. Its payload is then
			// read as one boolean and one string per file in batch order.
			if(checkResponse(recvBuffer.exchange(connection), message) == false)
			{
				// Error
				connection.close();
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				OperationResultList recordList = new OperationResultList();
				for(int j=0;j< batch.size();j++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(j)).intValue()).displayName + " : " + message.getStringValue();
					recordList.add(result);
				}
				onOperateResultSend(recordList);

				new File(localTemp).delete();
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}
				
				return false;						
			}			
			
			for(int k=0;k< batch.size();k++)
			{
				// These reads must follow the same order and count as the batch sent in the PUSH
				// command, or later fields would be read from the wrong bytes.
				fileInfos.get((Integer) batch.get(k)).succeeded = recvBuffer.readBoolean();
				fileInfos.get((Integer) batch.get(k)).message = recvBuffer.readString();
			}

			// Send finished
			new File(localTemp).delete();
			// Success path for one batch: the temporary file is removed, progress reaches the end
			// of the batch, and the server's per-file results are forwarded.
			reportProgress(100);
			transferredBytes += batchBytes;
			OperationResultList recordList = new OperationResultList();
			for(int k=0;k<batch.size();k++)
			{
				OperationResult result = new OperationResult(); 
				result.success = fileInfos.get((Integer) batch.get(k)).succeeded;
				result.message = fileInfos.get((Integer) batch.get(k)).displayName + " : " + fileInfos.get((Integer) batch.get(k)).message;
				recordList.add(result);				
			}
			onOperateResultSend(recordList);
		}
		// Reached after every batch, including those skipped for packing errors; only the fatal
		// paths above return earlier.
		listener.onTransferFinished(fileInfos);
		synchronized(listener)
		{
			listener.notify();
		}
		
		return true;
	}
	
	/**
	 * Receive files from server
	 * @param fileInfos
	 * @param localBatches
	 */
	private boolean receiveBatches(FileItemList fileInfos, SelectionIndexList localBatches)
	{
		// One message holder is shared by all batches; each status check overwrites its text.
		TransferSettings message = new TransferSettings();

		for(int i=0;i<localBatches.size();)
		{
			// Calc batch size
			SelectionIndexList batch = new SelectionIndexList();
			batchBytes = 0;
			while(i < localBatches.size() && (((Integer) localBatches.get(i)).intValue() != -1))
			{			
				batch.add(localBatches.get(i));
				batchBytes += fileInfos.get((Integer) localBatches.get(i)).length;
				i++;
			}
			i++;

			// Send a PULL
			sendBuffer.reset();
			// PULL layout: command byte, compression flag, a false flag, request id, file count,
			// then each file's id and remote reference string.
			sendBuffer.writeByte(CommandCode.PULL_FILES);
			sendBuffer.writeBoolean(useCompression);
			sendBuffer.writeBoolean(false);
			sendBuffer.writeInt(requestId);
			sendBuffer.writeInt(batch.size());
			for(int j=0;j<batch.size();j++)
			{
				sendBuffer.writeInt(fileInfos.get(((Integer) batch.get(j)).intValue()).fileId);
				sendBuffer.writeString(fileInfos.get(((Integer) batch.get(j)).intValue()).remoteRef);
			}
								
			ResponseStatus status = sendBuffer.exchange(connection);
			if(!checkResponse(status, message))
			{
				// Error
				connection.close();
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				OperationResultList recordList = new OperationResultList();
				for(int j=0;j< batch.size();j++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(j)).intValue()).displayName + " : " + message.getStringValue();
					recordList.add(result);
				}
				onOperateResultSend(recordList);						
				
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}					
				return false;						
			}

			/////////////////////////////////////////
			// Receive file - BINARY
			ClientProgressReporter reporter = new ClientProgressReporter();						
			reporter.setClient(this);
			// The temporary file name is made before the body arrives; receiveFile writes the
			// packed content of the whole batch into it.
			String localTemp = createTempPath(tempDir, "GetFile", sessionId, requestId);
			if(reporter.receiveFile(localTemp, sessionId, requestId, connection, 
					recvBuffer, sendBuffer, tempDir, message, useCompression) == false)
			{
				connection.close();
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				OperationResultList recordList = new OperationResultList();
				for(int j=0;j<batch.size();j++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(j)).intValue()).displayName + " : " + message.getStringValue();
					recordList.add(result);
				}
				new File(localTemp).delete();
				onOperateResultSend(recordList);
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}					
				return false;
			}

			// The final status packet also carries one modified time per file, read next in batch
			// order.
			if(checkResponse(recvBuffer.exchange(connection), message) == false)
			{
				// Error							
				connection.close();															
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				OperationResultList recordList = new OperationResultList();
				for(int j=0;j<batch.size();j++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(j)).intValue()).displayName + " : " + message.getStringValue();
					recordList.add(result);
				}
				new File(localTemp).delete();
				onOperateResultSend(recordList);
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}					
				return false;						
			}
			
			/////////////////////////////////////////
			// Get file time
			CalendarList timeList = new CalendarList();
			for(int j=0;j<batch.size();j++)
			{
				// Times arrive in server form and are turned into local time before extractFiles
				// applies them to the written files.
				Calendar calendar = recvBuffer.readCalendar();
				fromServerTime(calendar);
				timeList.add(calendar);
			}			

			/////////////////////////////////////////
			// Extract files
			if(extractFiles(fileInfos, localTemp, batch, timeList) == false)
			{
				// Error
				connection.close();
				// An extraction failure is treated like a connection failure: the connection is
				// closed and the remaining batches are dropped.
				transferredBytes = 0;
				batchBytes = totalBytes;
				reportProgress(100);
				OperationResultList recordList = new OperationResultList();
				for(int k=0;k<batch.size();k++)
				{
					OperationResult result = new OperationResult(); 
					result.success = false;
					result.message = fileInfos.get(((Integer) batch.get(k)).intValue()).displayName + " : " + "Error receiving file.";
					recordList.add(result);
				}
				new File(localTemp).delete();
				onOperateResultSend(recordList);																						
				
				listener.onTransferFinished(fileInfos);
				synchronized(listener)
				{
					listener.notify();
				}		 			
				return false;
			}		
			
			// Update states
			new File(localTemp).delete();
			// The per-file succeeded and message fields set by extractFiles are what this batch's
			// result records report.
			reportProgress(100);
			transferredBytes += batchBytes;
			OperationResultList recordList = new OperationResultList();
			for(int k=0;k<batch.size();k++)
			{
				OperationResult result = new OperationResult(); 
				result.success = fileInfos.get((Integer) batch.get(k)).succeeded;
				result.message = fileInfos.get((Integer) batch.get(k)).displayName + " : " + fileInfos.get((Integer) batch.get(k)).message;
				recordList.add(result);
			}
			onOperateResultSend(recordList);
		}

		// Passes the configured fileList, which is the same list download() handed in as
		// fileInfos.
		listener.onTransferFinished(this.fileList);
		synchronized(listener)
		{
			listener.notify();
		}		
		return true;
	}
	
	/**
	 * Extract the files of a batch from the received temporary file
	 * @param fileInfos
	 * @param tempPath
	 * @param batch
	 * @param timeList
	 */
	private boolean extractFiles(FileItemList fileInfos, String tempPath, SelectionIndexList batch, CalendarList timeList)
	{
		// Splits the packed temporary file into the batch's files using their recorded lengths, in
		// batch order, through one input stream shared across all of them.
		byte buf[] = new byte[bufferSize];
		File tempFile = new File(tempPath);

		if(!tempFile.exists())
			return false;

		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(tempFile);
		} catch (FileNotFoundException e1) {
			return false;
		}
		BufferedInputStream in = new BufferedInputStream(fileIn);		
		
		// Check file length
		int sumFileLen = 0;
		// The summed lengths must equal the temporary file's size exactly; lengths 10 and 20 pass
		// with a 30-byte file and fail with 29 or 31.
		for(int i=0;i<batch.size();i++)
		{
			sumFileLen += fileInfos.get(((Integer) batch.get(i)).intValue()).length;
		}
		if(sumFileLen < tempFile.length() || sumFileLen > tempFile.length())
		{
			try {
				in.close();
			} catch (IOException e) {}
			
			return false;
		}
		
		for(int i=0;i<batch.size();i++)
		{
			long remaining = fileInfos.get(((Integer) batch.get(i)).intValue()).length;

			String localPath = fileInfos.get((Integer) batch.get(i)).localPath;
			long fileLen = fileInfos.get((Integer) batch.get(i)).length;
			int index = ((Integer) batch.get(i)).intValue();
			// Each file starts as failed; only a complete write below marks it succeeded.
			fileInfos.get(index).succeeded = false;
			fileInfos.get(index).message = "Error opening local file";

			File file = new File(localPath);				
			// New files and files that were not writable end up read-only
			boolean isReadOnly = (!file.exists() || (file.canWrite() == false));				
			// When an old file cannot be replaced, that file's bytes are skipped so the stream
			// stays at the start of the next file in the batch.
			if(file.exists())
			{
				if(file.delete() == false)
				{
					// Failed
					try {
						// skipNBytes throws if fewer bytes remain, and that aborts extraction of
						// the rest of the batch.
						in.skipNBytes(fileLen);
					} catch (IOException e) {
						return false;
					}
					continue;
				}
			}

			// Create local file
			try {
				if(file.createNewFile() == false)
				{
					// Failed
					try {
						in.skipNBytes(fileLen);
					} catch (IOException e) {
						return false;
					}
					continue;
				}
			} catch (IOException e) {
				// Failed
				try {
					in.skipNBytes(fileLen);
				} catch (IOException e1) {
					return false;
				}
				continue;					
			}

			FileOutputStream fileOut;
			try {
				fileOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				// Failed
				try {
					in.skipNBytes(fileLen);
				} catch (IOException e1) {
					return false;
				}
				continue;
			}
			BufferedOutputStream out = new BufferedOutputStream(fileOut);

			// Extract to local drive
			int bytesRead = 0;
			// Reads in chunks of at most bufferSize, so a 150 KiB file takes 64, 64 and 22 KiB
			// reads from the shared stream.
			remaining = fileLen;

			while(remaining > 0)
			{
				// Read from the temporary file
				try {
					bytesRead = in.read(buf, 0, (int) Math.min(bufferSize, remaining));
				} catch (IOException e) {
					return false;
				}
				// Running out of data before the recorded length means the packed file does not
				// match the lengths, and the whole batch fails.
				if(bytesRead == -1)
				{
					try {
						in.close();
					} catch (IOException e) {}
					try {
						out.close();
					} catch (IOException e) {}
					return false;
				}

				// Write to local drive
				try {
					out.write(buf, 0, bytesRead);
				} catch (IOException e) {
					return false;
				}
				remaining -= bytesRead;
			}

			// Close file
			try {
				out.close();
			} catch (IOException e) {
				return false;
			}

			// Set last modified time
			try
			{
				// The returned flag is not checked, and any exception is caught, so a file whose
				// time cannot be set still counts as succeeded.
				long totalMilliseconds = ((Calendar) timeList.get(i)).getTimeInMillis();
				file.setLastModified(totalMilliseconds);
			}
			catch(Exception e)
			{					
				
			}

			// Set readonly
			if(isReadOnly)
			{
				// Applied after the content and time are written, because a read-only file could
				// no longer be opened for writing.
				file.setReadOnly();
			}

			// Update state
			fileInfos.get((Integer) batch.get(i)).succeeded = true;
			fileInfos.get((Integer) batch.get(i)).message = "Completed";
		}

		try {
			in.close();
		} catch (IOException e1) {}

		return true;
	}

	/**
	 * Connect to the server, check it and set up the packet buffers
	 * @param encryption receives the encryption type of the server
	 * @param message receives the status message
	 */
	private boolean connect(TransferSettings encryption, TransferSettings message)
	{
		// Any open connection is dropped first so the handshake always starts on a fresh socket.
		if(connection.isConnected())
		{
			connection.close();
		}
		
		// Connect to proxy
		if(session.getProxyType() != 0)
		{
		    
			// The proxy type is mapped to a name used only in the connection error text; types 1,
			// 2 and 3 are named.
			String proxyName = new String();
			switch (session.getProxyType())
			{
				case 1:
					proxyName = "SOCKS4";
					break;
				case 2:
					proxyName = "SOCKS5";
					break;
				case 3:
					proxyName = "HTTP";
					break;
				default:  
					assert(false);
			}
				
			
			ProxyClient proxy = new ProxyClient();						
			// The proxy client connects through the proxy to the server host and port; 0 means
			// success and every other code sets a message and closes the connection.
			int resp = proxy.connect(
					connection, 
					session.getProxyHost(), 
					session.getProxyPort(), 
					session.getServerHost(), 
					session.getServerPort(), 
					session.getProxyType(), 
					session.isProxyAuthEnabled(), 
					session.getProxyUser(), 
					session.getProxyPassword());
			switch(resp)
			{
			case ProtocolCodes.CANCELED:
				message.setStringValue("Canceled");
				break;
			case ProtocolCodes.PROXY_CONNECT_FAILED:
				message.setStringValue("Error connecting to " + proxyName + " proxy server " + session.getProxyHost() + ":" + session.getProxyPort());
				break;
			case ProtocolCodes.PROXY_AUTH_FAILED:
				message.setStringValue("Proxy server authentication failed");
				break;
			case ProtocolCodes.REMOTE_CONNECT_FAILED:
				message.setStringValue("Connected to proxy server successfully. But failed to connect to remote server " + session.getServerHost() + ":" + session.getServerPort());
				break;
			case ProtocolCodes.PROXY_ERROR_RESPONSE:
				message.setStringValue("Error response from proxy server");
				break;
			case ProtocolCodes.OUT_OF_MEMORY:
				message.setStringValue("Out of memory");
				break;
			case ProtocolCodes.SOCKET_ERROR:
				message.setStringValue("Socket error occured");
				break;
			case 0:
				break;
			default:
				assert(false);
				message.setStringValue("Error connecting to proxy server");
			}

			if(resp != 0)
			{
				connection.close();
				return false;
			}
		}		
		else
		{
			ResponseStatus resp;
			// Without a proxy the connection goes straight to the server; a cancel gets its own
			// message, distinct from a connection error.
			if((resp = connection.connect(session.getServerHost(), session.getServerPort())).isOk() == false)
			{
				if(resp.isCanceled()) // User canceled
				{
					message.setStringValue("Canceled");
				}
				else
				{
					message.setStringValue("Error connecting to: " + session.getServerHost() + ":" + session.getServerPort());
				}
				connection.close();
				return false;
			}			
		}
			
		//////////////////////////////////////////////////////////////////////
		// Check version
		TransferSettings signature = new TransferSettings();
		TransferSettings serverVersionList = new TransferSettings();
		TransferSettings settings2 = new TransferSettings();
		TransferSettings serverEncType = new TransferSettings();
		TransferSettings reserved = new TransferSettings();
		TransferSettings settings5 = new TransferSettings();
		TransferSettings settings6 = new TransferSettings();

		// -1544166084 is the packet signature of the server
		ResponseStatus res;
		// Each read runs only if the one before it succeeded, so res ends as either the first
		// failing status or the status of the last read. The fifth value goes to the caller's
		// encryption holder.
		if ((res = connection.writeInt(-1544166084)).isOk())
			if ((res = connection.readInt(signature)).isOk())
				if ((res = connection.readString(serverVersionList)).isOk())
					if ((res = connection.readBoolean(settings2)).isOk())
						if ((res = connection.readInt(encryption)).isOk())
							if ((res = connection.readString(reserved)).isOk())
								if ((res = connection.readBoolean(settings5)).isOk())
									 res = connection.readInt(settings6);


		if (!res.isOk())
		{
			connection.close();
			switch (res.getState())
			{
				case 11001:
					message.setStringValue("Peer closed down the SOCKET connection");
					break;
				case 11003:
					message.setStringValue("Canceled");
					break;
				case 11002:
					message.setStringValue("Socket error occurs");
					break;
				default:
					message.setStringValue("Error connecting to server");
					break;
			}
			return false;
		}
		
		// Check the server product
		if(signature.getIntValue() != -1544166084)
		{
			// Not SourceAnywhere for VSS
			connection.close();
			message.setStringValue("Connected to a not Talreren SourceAnywhere for VSS server");
			return false;
		}

		// Compatible only if "5.2" appears as one exact entry of the server's comma-separated
		// version list.
		String serverVersions = serverVersionList.getStringValue();
		if(isVersionCompatible("5.2", serverVersions) == false)
		{
			// Similar but not compatible
			connection.close();
			message.setStringValue("This client is not compatible with the server. Please contact your system administrator.");
			return false;
		}

		//////////////////////////////////////////////////////////////////////
		// Read further server values
		TransferSettings encUserPassword = new TransferSettings();
		TransferSettings encWholeSession = new TransferSettings(); 
		// Three more booleans follow the version check; like the ones above, they must be read to
		// keep the stream aligned, even though their values are not used afterwards.
		if ((res = connection.readBoolean(encUserPassword)).isOk())
			if ((res = connection.readBoolean(encWholeSession)).isOk())
					res = connection.readBoolean(serverEncType);

		// Error
		if (!res.isOk())
		{
			connection.close();
			switch (res.getState())
			{
				case 11001:
					message.setStringValue("Peer closed down the SOCKET connection");
					break;
				case 11003:
					message.setStringValue("Canceled");
					break;
				case 11002:
					message.setStringValue("Socket error occurs");
					break;
				default:
					message.setStringValue("Error connecting to server");
					break;
			}
			return false;
		}

		// Secure channel handshake
		if(encryption.getIntValue() == EncryptionType.Tls)
		{
			// Only the TLS case writes here; in the other cases res still holds the last read's
			// successful status, so the next check passes.
			res = connection.writeBoolean(false);
		}

		// Error
		if (!res.isOk())
		{
			connection.close();
			switch (res.getState())
			{
				case 11001:
					message.setStringValue("Peer closed down the SOCKET connection");
					break;
				case 11003:
					message.setStringValue("Canceled");
					break;
				case 11002:
					message.setStringValue("Socket error occurs");
					break;
				default:
					message.setStringValue("Error connecting to server");
					break;
			}
			return false;
		}

		// Replaces the reader and writer given to configure with buffers for the encryption the
		// server announced.
		switch(encryption.getIntValue())
		{
		case EncryptionType.Unencrypted:
			// No encryption
			recvBuffer = new PacketReader();
			sendBuffer = new PacketWriter();

			break;
		case EncryptionType.Encrypted:
			// Socket encryption
			recvBuffer = new SocketRecvEncryptedBuffer();
			// These start with the key from KeyConstants; negotiateEncryption switches them to the
			// session key after the key exchange succeeds.
			sendBuffer = new SocketSendEncryptedBuffer();
			((SocketRecvEncryptedBuffer)recvBuffer).setKey(KeyConstants.KEY_BYTES);
			((SocketSendEncryptedBuffer)sendBuffer).setKey(KeyConstants.KEY_BYTES);
			break;

		case EncryptionType.Tls:
			recvBuffer = new PacketReader();
			sendBuffer = new PacketWriter();

			// The TLS handshake runs over the open connection after the plain handshake, using the
			// session's secure key info.
			if(!connection.startTls(session.getSecureKeyInfo(), message)) 
			{
				connection.close();
				return false;
			}
			break;
		default:
			assert(false);
		}
		
		// message is overwritten here, so after a successful connect the caller sees this text
		// rather than any earlier one.
		message.setStringValue("Connected to server successfully");
		return true;
	}

	/**
	 * Connect to the server and negotiate the encryption
	 * @param message receives the status message
	 */
	private boolean negotiateEncryption(TransferSettings message)
	{
		///////////////////////////////////////////////////////////////
		// Connect to the server
		TransferSettings encryption = new TransferSettings();
		// connect fills encryption with the server's type, which decides whether a session key
		// exchange is needed.
		if(connect(encryption, message) == false)
		{
			return false;
		}

		// Negotiate encryption
		switch(encryption.getIntValue())
		{
		// TLS and unencrypted sessions need no key exchange and go straight to registration with
		// the listener.
		case EncryptionType.Tls:
			break;
		case EncryptionType.Encrypted:
			sendBuffer.reset();
			sendBuffer.writeByte(CommandCode.SESSION_KEY);
			// (int)(Math.random() * 2147483647) gives a value from 0 to 2147483646; one such value
			// is written before the key halves and one after them.
			sendBuffer.writeInt((int)(Math.random() * 2147483647));
			sendBuffer.writeInt(requestId);
			byte recvKey[] = new byte[8];
			byte sendKey[] = new byte[8];
			// Bytes 0-7 of the session key go to recvKey and bytes 8-15 to sendKey, so
			// getEncryptionKey must supply at least 16 bytes or an ArrayIndexOutOfBoundsException
			// is thrown.
			for(int i=0;i<8;i++)
			{
				recvKey[i] = session.getEncryptionKey()[i];
				sendKey[i] = session.getEncryptionKey()[i+8];
			}
			// The send half is written before the receive half.
			sendBuffer.writeBytes(sendKey, 8);
			sendBuffer.writeBytes(recvKey, 8);
			sendBuffer.writeInt((int)(Math.random() * 2147483647));

			// This request still goes out under the key set in connect. Only after the server
			// accepts it are both buffers rekeyed, and the casts depend on connect having
			// installed the encrypted buffer types for this case.
			if(checkResponse(sendBuffer.exchange(connection), message) == false)
			{
				// Error
				return false;
			}

			((SocketRecvEncryptedBuffer)recvBuffer).setKey(session.getEncryptionKey());
			((SocketSendEncryptedBuffer)sendBuffer).setKey(session.getEncryptionKey());					
			break;		
		}

		// Add to session
		listener.addSession(recvBuffer, sendBuffer, sessionId);

		return true;
	}
	
	/**
	 * Exact string match against each entry with no trimming, so "5.1,5.2" matches "5.2" but "5.1,
	 * 5.2" does not, because its entry is " 5.2".
	 */
	boolean isVersionCompatible(String localVersion, String serverVersion)
	{
		String[] versions = serverVersion.split(",");			
		for(int i=0;i<versions.length;i++)
		{
			if(localVersion.compareTo(versions[i]) == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Entry point for the worker thread; the boolean results of upload and download are dropped,
	 * and the outcome reaches the caller only through the listener.
	 */
	public void run() {

		if(isSending)
		{
			upload();			
		}
		else
		{
			download();
		}				
	}	
	
	/**
	 * Defaults only; listener stays null, so calling run without configure fails at the first
	 * listener call.
	 */
	public MultiThreadFileTransferThreadClient() {
		isSending = false;
		connection = null;
		recvBuffer = null;
		sendBuffer = null;
		tempDir = "";
		useCompression = false;
		requestId = -1;
		batchBytes = 0;
		transferredBytes = 0;
		totalBytes = 0;
		sessionId = 0;
		maxBatchSize = 0;
		maxFilesPerBatch = 0;
		lastMessage = "";
		errorCode = 0;
		fileList = null;
		timeZoneOffset = 0;		
		session = new TransferSession();
	}
	
	/**
	 * Every per-file result record of this class is routed to the listener through this method.
	 */
	private void onOperateResultSend(OperationResultList recordList)
	{		
		listener.onOperateResultSend(recordList);
	}
	
	// Parameters
	private boolean isSending;
	private ConnectionClient connection;
	private PacketReader recvBuffer;
	private PacketWriter sendBuffer;
	private String tempDir;
	private boolean useCompression;
	private int requestId;
	/**
	 * Chunk size for copying file content both into the packed file and out of it.
	 */
	private final int bufferSize = 64 * 1024;
	/**
	 * Bytes in the batch in progress; the failure paths set it to totalBytes so
	 * reportProgress(100) reports the whole transfer.
	 */
	private int batchBytes;
	/**
	 * Bytes of batches already finished or given up; reportProgress adds the current batch's share
	 * to it.
	 */
	private int transferredBytes;
	private int totalBytes;
	private int sessionId;
	private int maxBatchSize;
	private int maxFilesPerBatch;
	private FileItemList fileList;
	private String lastMessage;
	private int errorCode;
	/**
	 * Server time zone in hours, possibly fractional, applied when converting file times in both
	 * directions.
	 */
	private float timeZoneOffset;
	/**
	 * Receives progress, results, finish and session events, and its monitor is notified when a
	 * transfer ends.
	 */
	private FileTransferManager listener;
	/**
	 * Supplies the proxy, server address, encryption key and TLS settings used by connect and
	 * negotiateEncryption.
	 */
	private TransferSession session;
	private final boolean enableLogging = false;
}
