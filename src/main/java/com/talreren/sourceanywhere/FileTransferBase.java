/*
 * Streams a file between local disk and a connection in chunks, with one packet exchange per
 * chunk. receiveFile reads a length-prefixed stream from the server into a file, and sendFile
 * writes a local file out the same way. The first packet carries the 4-byte total length followed
 * by data, and each later packet carries raw data only. After each chunk reportProgress receives
 * the integer percentage done; here it does nothing, so subclasses override it. A failure returns
 * false and puts a text into message.
 */
package com.talreren.sourceanywhere;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTransferBase
{
	/**
	 * Largest data chunk per packet. The first chunk is 4 bytes smaller (65532) to leave room for
	 * the length header.
	 */
	private final int bufferSize = 65536;

	public boolean receiveFile(String targetFile, ConnectionClient connection, PacketReader packet, TransferSettings message)
	{
		FileInputStream fileInputStream  = null;
		BufferedOutputStream outputStream = null;
		File transferFile = null;

		// True when the file is new or was read-only before, so it ends read-only. An existing
		// writable file keeps its writable state.
		boolean bNeedMakeReadOnly = true;

		try
		{
			transferFile = new File(targetFile);

			if (!transferFile.exists())
			{
				transferFile.createNewFile();
				bNeedMakeReadOnly = true;
			}
			else if (transferFile.canWrite())
			{
				bNeedMakeReadOnly = false;
				if (fileInputStream != null)
					if (fileInputStream.getChannel() != null)
						return false;
			}
			else
			{
				bNeedMakeReadOnly = true;

				// An existing read-only file is deleted and recreated, because FileOutputStream
				// cannot open a read-only file for writing.
				transferFile.delete();
				transferFile.createNewFile();
			}

			// Opening the stream truncates any earlier contents, so a failed transfer leaves only
			// the bytes written so far.
			outputStream = new BufferedOutputStream(new FileOutputStream(transferFile));

			// The first exchange fetches the packet that starts with the total length.
			ResponseStatus responseStatus = packet.exchange(connection);
			if (!responseStatus.isOk())
			{
				if (responseStatus.isCanceled())
					message.setStringValue("Canceled");
				else
					message.setStringValue("Socket error while receiving file");

				outputStream.close();
				outputStream = null;

				// The read-only state is restored even on failure, and the partial file stays on
				// disk.
				if (bNeedMakeReadOnly)
					makeReadOnly(transferFile);

				return false;
			}

			int nTotalTransfered  = 0;
			int nCurrentlyReaded  = 0;
			int nTotalReadLen     = 0;
			int nCurrentlyWritten = 0;

			int nTotalLen = packet.readInt();
			// A length of 0 ends with an empty file and success, with no progress reported.
			if (nTotalLen == 0)
			{
				outputStream.close();
				outputStream = null;

				if (bNeedMakeReadOnly)
					makeReadOnly(transferFile);

				return true;
			}

			// The first packet also carries the 4-byte length header.
			nTotalReadLen = Math.min(bufferSize - 4, nTotalLen);
			// The buffer holds a full 65536 bytes because later packets carry up to that much.
			byte[] buf = new byte[bufferSize];

			packet.readBytes(buf, nTotalReadLen);

			nCurrentlyWritten = nTotalReadLen;
			outputStream.write(buf, 0, nTotalReadLen);
			outputStream.flush();

			nCurrentlyReaded = nCurrentlyWritten;
			nTotalTransfered += nCurrentlyWritten;

			// Example: for a total of 100000 bytes, the first chunk of 65532 gives 65.532, so 65
			// is reported. The second chunk takes min(65536, 34468) = 34468 bytes and gives 100.
			double dProgressPercentage = ((double)nTotalTransfered / nTotalLen) * 100.0;
			int nProgressPercentage = (int)dProgressPercentage;

			reportProgress(nProgressPercentage);

			// Each pass fetches one more packet. nCurrentlyReaded and nTotalTransfered advance
			// together, so the size left is nTotalLen minus either one.
			while (nTotalTransfered < nTotalLen)
			{
				responseStatus = packet.exchange(connection);
				if (!responseStatus.isOk())
				{
					if (responseStatus.isCanceled())
						message.setStringValue("Canceled");
					else
						message.setStringValue("Socket error while receiving file");

					outputStream.close();
					outputStream = null;

					if (bNeedMakeReadOnly)
						makeReadOnly(transferFile);

					return false;
				}

				nTotalReadLen = Math.min(bufferSize, nTotalLen - nCurrentlyReaded);

				packet.readBytes(buf, nTotalReadLen);

				nCurrentlyWritten = nTotalReadLen;
				outputStream.write(buf, 0, nTotalReadLen);
				outputStream.flush();

				nCurrentlyReaded += nCurrentlyWritten;

				nTotalTransfered += nCurrentlyWritten;

				dProgressPercentage = ((double)nTotalTransfered / nTotalLen) * 100.0;
				nProgressPercentage = (int)dProgressPercentage;

				reportProgress(nProgressPercentage);
			}

			// On success a failing close is ignored and true is still returned.
			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
			}
			finally
			{
				outputStream = null;
			}

			if (bNeedMakeReadOnly)
				makeReadOnly(transferFile);

			return true;
		}
		catch (IOException e)
		{
			// Any I/O failure during open, read or write ends up here. The stream is closed and
			// the read-only state is restored before returning false.
			message.setStringValue(e.getMessage());

			if (outputStream != null)
				try
				{
					outputStream.close();
					outputStream = null;
				}
				catch (IOException ex)
				{

				}

			if (bNeedMakeReadOnly)
				makeReadOnly(transferFile);

			return false;
		}
	}

	public boolean sendFile(String targetFile, ConnectionClient connection, PacketWriter packet, TransferSettings message)
	{
		int nTotalTransfered = 0;
		byte[] buf           = null;

		BufferedInputStream inputStream = null;

		// Starting from an empty buffer makes the length header the first 4 bytes of the first
		// packet.
		packet.reset();

		try
		{
			File file = new File(targetFile);
			if (!file.exists())
			{
				message.setStringValue("Error reading file while sending file");
				return false;
			}

			int nTotalLen = (int)file.length();

			// The total length goes first so the receiver knows how many bytes follow across all
			// packets.
			packet.writeInt(nTotalLen);

			buf = new byte[bufferSize];
			inputStream = new BufferedInputStream(new FileInputStream(file));

			// The first packet also carries the 4-byte length header.
			int nTotalReadLen = Math.min(bufferSize - 4, nTotalLen - nTotalTransfered);
			// The first chunk is at most 65532 bytes, so header and data together stay within
			// 65536.
			inputStream.read(buf, 0, nTotalReadLen);
			packet.writeBytes(buf, nTotalReadLen);

			nTotalTransfered += nTotalReadLen;

			// Even an empty file sends one packet that holds only the 4-byte length 0.
			ResponseStatus responseStatus = packet.exchange(connection);
			if (!responseStatus.isOk())
			{
				if (responseStatus.isCanceled())
					message.setStringValue("Canceled");
				else
					message.setStringValue("Socket Error while sending file");

				inputStream.close();
				return false;
			}

			// With a zero length the double division would give NaN, and casting NaN to int gives
			// 0. So 100 is reported directly.
			if (nTotalLen == 0)
				reportProgress(100);
			else
			{
				double dProgressPercentage = ((double)nTotalTransfered / nTotalLen) * 100.0;
				int nProgressPercentage = (int)dProgressPercentage;
				reportProgress(nProgressPercentage);
			}

			while (nTotalTransfered < nTotalLen)
			{
				// Each later packet starts empty and carries only file bytes, with no header.
				packet.reset();

				nTotalReadLen = Math.min(bufferSize, nTotalLen - nTotalTransfered);

				// read may return fewer bytes than asked, so the actual count is what gets sent
				// and counted.
				int nCurrentlyReaded = inputStream.read(buf, 0, nTotalReadLen);

				packet.writeBytes(buf, nCurrentlyReaded);

				responseStatus = packet.exchange(connection);
				if (!responseStatus.isOk())
				{
					if (responseStatus.isCanceled())
						message.setStringValue("Canceled");
					else
						message.setStringValue("Socket Error while sending file");

					inputStream.close();

					return false;
				}

				// The counter advances only after the exchange succeeds, so the loop's progress
				// reflects bytes actually sent.
				nTotalTransfered += nCurrentlyReaded;

				double dProgressPercentage = ((double)nTotalTransfered / nTotalLen) * 100.0;
				int nProgressPercentage = (int)dProgressPercentage;
				reportProgress(nProgressPercentage);
			}

			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{

			}
			finally
			{
				inputStream = null;
			}

			return true;
		}
		catch (IOException e)
		{
			message.setStringValue(e.getMessage());

			if (inputStream != null)
				try
				{
					inputStream.close();
					inputStream = null;
				}
				catch (IOException ex)
				{

				}

			return false;
		}
	}

	/**
	 * The boolean result of setReadOnly is ignored. false is returned only when a
	 * SecurityException is thrown, and the callers here do not check the result.
	 */
	private boolean makeReadOnly(File file)
	{
		try
		{
			file.setReadOnly();
			return true;
		}
		catch (SecurityException ex)
		{
			return false;
		}
	}

	/**
	 * Hook called after each chunk with a value from 0 to 100; this base version does nothing.
	 */
	public void reportProgress(int percentage)
	{

	}
}
