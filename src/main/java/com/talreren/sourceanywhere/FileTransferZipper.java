/*
 * Moves one file over a connection, either directly or as a single-entry zip archive held in a
 * temporary file. sendFile and receiveFile reset the progress ranges, then either delegate
 * straight to a ProgressFileTransfer or wrap it: the sender zips into a temp file and sends that,
 * and the receiver receives into a temp file and extracts it. Each phase claims a slice of 0–100
 * through setStepRange, and reportProgress maps a phase percentage into that slice before handing
 * it to the overridable onProgress. Failures in the zip steps store an error text in the
 * TransferSettings and return false.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileTransferZipper
{
	/**
	 * Chunk size for both the zip and the unzip copy loops: 64 KiB per read.
	 */
	private final int BUFFER_SIZE = 65536;
	/**
	 * progressStart/End is the overall span and stepStart/End the current phase's slice of it;
	 * reportProgress scales through both.
	 */
	private int progressStart = 0;
	private int progressEnd = 100;
	private int stepStart = 0;
	private int stepEnd = 100;
	
  public FileTransferZipper()
  {
  }

  public boolean sendFile(String fileName, int sessionId, int requestId, ConnectionClient client,
    PacketReader reader, PacketWriter writer, String tempDir,
                    TransferSettings message, boolean useZip)
  {
		resetRange(0,100);
		if (useZip) {
		  return zipAndSend(fileName, sessionId, requestId,
		                   client, writer, tempDir, message);
		}else{
		  return sendDirect(fileName, client, writer, message);
		}
  }

  public boolean receiveFile(String fileName, int sessionId,
    int requestId, ConnectionClient client, PacketReader reader,
    PacketWriter writer, String tempDir,
                    TransferSettings message, boolean useZip)
  {
		resetRange(0,100);
		if (useZip) {
		  return receiveAndUnzip(fileName, sessionId, requestId,
		                         client, reader, tempDir, message);
		 }else{
		   return receiveDirect(fileName, client, reader, message);
		 }
  }

  private boolean zipAndSend(String fileName, int sessionId, int requestId, ConnectionClient client,
    PacketWriter writer, String tempDir,
                             TransferSettings message)
  {
		ZipOutputStream zipStream = null;
		BufferedOutputStream zipFileOut = null;
		BufferedInputStream fileIn = null;

		// Zipping is given 0–5 of the scale, but nothing in its copy loop reports progress, so the
		// sending phase supplies the updates.
		setStepRange(0,5);
		
		// createTempFile already makes an empty file, which is why each failure path below deletes
		// it.
		String zipFileName = createTempPath(tempDir, "SendZip", sessionId, requestId);
		 try {
			// A missing or unreadable source ends here before any output stream exists, so only
			// the temp file needs removing.
			fileIn = new BufferedInputStream(new FileInputStream(fileName));
		} catch (FileNotFoundException e) {
			message.setStringValue("Error reading file while zipping file");
			// zip error
			File zipFile = new File(zipFileName);
			if (zipFile.exists()) zipFile.delete();
			return false;
		}


		 try {
			zipFileOut = new BufferedOutputStream(new FileOutputStream(zipFileName));
			zipStream = new ZipOutputStream(zipFileOut);
			
		} catch (FileNotFoundException e) {
			// Stores the exception text, then closes whatever was opened and deletes the partial
			// archive; close errors are swallowed so cleanup still reaches the delete.
			message.setStringValue(e.getMessage());
			// zip error
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e1) {
				} finally {
					zipStream = null;
				}
			}
			if (zipFileOut != null) {
				try {
					zipFileOut.close();
				} catch (IOException e1) {
				} finally {
					zipFileOut = null;
				}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e1) {
				} finally {
					fileIn = null;
				}
			}
			File zipFile = new File(zipFileName);
			if (zipFile.exists()) zipFile.delete();
			return false;
		}

		try {

			File fileToZip = new File(fileName);
			// The entry is named by the last path component only, so the sender's directory is not
			// carried in the archive.
			ZipEntry entry = new ZipEntry(fileToZip.getName());
			zipStream.putNextEntry(entry);

			byte[] buf = new byte[BUFFER_SIZE];
			int count;
			while ((count = fileIn.read(buf)) != -1) {
				zipStream.write(buf, 0, count);
			}
			
		} catch (IOException e) {
			message.setStringValue(e.getMessage());
			// zip error
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e1) {
				} finally {
					zipStream = null;
				}
			}
			if (zipFileOut != null) {
				try {
					zipFileOut.close();
				} catch (IOException e1) {
				} finally {
					zipFileOut = null;
				}
			}
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e1) {
				} finally {
					fileIn = null;
				}
			}
			File zipFile = new File(zipFileName);
			if (zipFile.exists()) zipFile.delete();
			return false;
		}

		// zipStream must close before zipFileOut so the archive's closing records are flushed
		// through it.
		if (zipStream != null) {
			try {
				zipStream.close();
			} catch (IOException e) {
			} finally {
				zipStream = null;
			}
		}
		if (zipFileOut != null) {
			try {
				zipFileOut.close();
			} catch (java.io.IOException e) {
			} finally {
				zipFileOut = null;
			}
		}
		if (fileIn != null) {
			try {
				fileIn.close();
			} catch (java.io.IOException e) {
			} finally {
				fileIn = null;
			}
		}
		
		// Sending occupies 6–100, so a transfer at 50% is reported as 0.5 × 94 + 6 = 53 overall.
		setStepRange(6,100);

		boolean result = sendDirect(zipFileName, client, writer, message);

		File zipFile = new File(zipFileName);
		if(zipFile.exists()) {
		  zipFile.delete();
		}

		return result;
  }

  private boolean receiveAndUnzip(String fileName, int sessionId, int requestId, ConnectionClient client,
    PacketReader reader, String tempDir,
                             TransferSettings message)
  {
		BufferedInputStream zipFileIn = null;
		BufferedOutputStream fileOut = null;
		ZipInputStream zipStream = null;

		// Receiving takes 0–95 of the scale and extraction 96–100.
		setStepRange(0,95);
		
		String zipFileName = createTempPath(tempDir, "ziprecv", sessionId, requestId);
		boolean result = receiveDirect(zipFileName, client, reader, message);
		
		// On a failed receive the message is not touched here, and the partial archive is deleted.
		if (!result) {
			File zipFile = new File(zipFileName);
			if(zipFile.exists()) {
			  zipFile.delete();
			}
			return false;
		}
		setStepRange(96,100);
		 try {
			zipFileIn = new BufferedInputStream(new FileInputStream(zipFileName));
			fileOut = new BufferedOutputStream(
					new FileOutputStream(fileName));
			zipStream = new ZipInputStream(zipFileIn);
			// Positions the stream at the first entry only; later entries are never read, and the
			// entry's own name is ignored in favour of fileName.
			zipStream.getNextEntry();

			byte[] buf = new byte[BUFFER_SIZE];
			int count;
			while ((count = zipStream.read(buf, 0,
					BUFFER_SIZE)) != -1) {
				fileOut.write(buf, 0, count);
			}
		} catch (IOException e) {
			// A failure while opening, creating the output or copying leaves whatever was already
			// written to fileName; only the temp archive is deleted.
			message.setStringValue(e.getMessage());
			// zip error
			if (zipStream != null) {
				try {
					zipStream.close();
				} catch (IOException e1) {
				} finally {
					zipStream = null;
				}
			}
			if (zipFileIn != null) {
				try {
					zipFileIn.close();
				} catch (IOException e1) {
				} finally {
					zipFileIn = null;
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e1) {
				} finally {
					fileOut = null;
				}
			}
			File zipFile = new File(zipFileName);
			if(zipFile.exists()) {
			  zipFile.delete();
			}
			
			return false;
		}

		if (zipStream != null) {
			try {
				zipStream.close();
			} catch (IOException e) {
			} finally {
				zipStream = null;
			}
		}
		if (zipFileIn != null) {
			try {
				zipFileIn.close();
			} catch (IOException e) {
			} finally {
				zipFileIn = null;
			}
		}
		if (fileOut != null) {
			try {
				fileOut.close();
			} catch (IOException e) {
			} finally {
				fileOut = null;
			}
		}
		
		File zipFile = new File(zipFileName);
		if(zipFile.exists()) {
		  zipFile.delete();
		}
		// Only this zipped path writes a success text; on the direct paths the message stays as
		// the transfer left it.
		message.setStringValue("File received successfully");
		return true;
	}

  /**
   * Builds the name from request id, action, session id and time, joined with no separators. For
   * example, 3, SendZip, 7 at day 5, 2:09:04 gives ~_~_~_3SendZipsawFT75294. HOUR is on a 12-hour
   * clock. createTempFile adds a unique part and .tmp, so calls in the same second do not collide.
   */
  private String createTempPath(String tempDir, String action, int sessionId, int requestId) {
  java.io.File tempFile;
  java.util.Calendar now = java.util.Calendar.getInstance();
  String filename = "~_~_~_" + requestId + action + "sawFT" + sessionId + now.get(java.util.Calendar.DAY_OF_MONTH)
  	+ now.get(java.util.Calendar.HOUR) + now.get(java.util.Calendar.MINUTE) + now.get(java.util.Calendar.SECOND);
  // return temp file path
  try
  {
    // The calendar-derived name is used as the prefix, which createTempFile requires to be at
    // least three characters; the fixed leading part guarantees that.
    tempFile = File.createTempFile(filename, ".tmp", new File(tempDir));
    return tempFile.getAbsolutePath();
  }
  catch(IOException e)
  {
    // When the temp file cannot be created, for example if tempDir is missing, the bare name is
    // returned: a relative path against the working directory, with no file created.
    return filename;
  }
  
}
/**
 * Each call builds its own ProgressFileTransfer with this object as its progress listener; no
 * transfer object outlives the call.
 */
private boolean sendDirect(String fileName,ConnectionClient client,PacketWriter writer,TransferSettings message) {
    ProgressFileTransfer transfer = new ProgressFileTransfer();
    transfer.progressListener = this;
    return transfer.sendFile(fileName, client, writer, message);
}

private boolean receiveDirect(String fileName,ConnectionClient client,PacketReader reader,TransferSettings message) {
    ProgressFileTransfer transfer = new ProgressFileTransfer();
    transfer.progressListener = this;
    return transfer.receiveFile(fileName, client, reader, message);
}

private void setStepRange(int start,int end) {
	stepStart = start;
	stepEnd = end;
}

/**
 * Hook called with the overall percentage; ClientProgressReporter overrides it to forward updates
 * to its client.
 */
public void onProgress(int percentage){
}

/**
 * Maps a phase percentage into the step range, then into the overall range, truncating to int; for
 * example 40% while receiving (0–95) gives 0.4 × 95 = 38 overall.
 */
void reportProgress(int percentage) {
	float progressPercentage = (percentage / 100.0f) * (stepEnd - stepStart) + stepStart;
	float percentageOfTotal = (progressPercentage / 100.0f) * (progressEnd - progressStart) + progressStart;
	onProgress((int)(percentageOfTotal));
}

/**
 * Restores the overall range and widens the step to 0–100, so the ranges of an earlier zipped
 * transfer do not skew the next one.
 */
private void resetRange(int start,int end) {
	progressStart = start;
	progressEnd = end;
	stepStart = 0;
	stepEnd = 100;
}

}
