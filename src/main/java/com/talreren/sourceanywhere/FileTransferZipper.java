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

/**
 * Sends or receives one file, optionally through a temp zip archive, and maps each step's progress
 * into one overall percentage.
 */
public class FileTransferZipper
{
	private final int BUFFER_SIZE = 65536;
	private int progressStart = 0;
	private int progressEnd = 100;
	private int stepStart = 0;
	private int stepEnd = 100;
	
  public FileTransferZipper()
  {
  }

  public boolean sendFile(String fileName, int msgtype, int listId, ConnectionClient client,
    PacketReader trans, PacketWriter output, String temppath,
                    TransferSettings settings, boolean UseZip)
  {
	  boolean rtn;
		try
		{
			// Resetting first keeps a step range left over from an earlier transfer from skewing
			// this one.
			resetRange(0,100);
			if (UseZip) {
			  rtn = zipAndSend(fileName, msgtype, listId,
			                   client, output, temppath, settings);
			}else{
			  rtn = sendDirect(fileName, client, output, settings);
			}
		} finally {
		}
		return rtn;
  }

  public boolean receiveFile(String fileName, int msgtype,
    int listId, ConnectionClient client, PacketReader trans,
    PacketWriter output, String temppath,
                    TransferSettings settings, boolean UseZip)
  {
	  boolean rtn;
		try
		{
   
			resetRange(0,100);
			if (UseZip) {
			  rtn =  receiveAndUnzip(fileName, msgtype, listId,
			                         client, trans, temppath, settings);
			 }else{
			   rtn =  receiveDirect(fileName, client, trans, settings);
			 }
		} finally {
		}
		return rtn;
  }

  /**
   * Zipping takes steps 0..5 of progress and the send takes 6..100. The temp archive is deleted on
   * every exit path.
   */
  private boolean zipAndSend(String fileName, int msgtype, int listId, ConnectionClient client,
    PacketWriter output, String temppath,
                             TransferSettings settings)
  {
		try
		{

			String zipFileName = "";
			ZipOutputStream zipstream = null;
			BufferedOutputStream bos = null;
			BufferedInputStream f = null;

			setStepRange(0,5);
			
			zipFileName = createTempPath(temppath, "SendZip", msgtype, listId);
			 try {
				f = new BufferedInputStream(new FileInputStream(fileName));
			} catch (FileNotFoundException e1) {
				settings.setStringValue("Error reading file while zipping file");
				// zip error
				File f1 = new File(zipFileName);
				if (f1.exists()) f1.delete();
				return false;
			}


			 try {
				bos = new BufferedOutputStream(new FileOutputStream(zipFileName));
				zipstream = new ZipOutputStream(bos);
				
			} catch (FileNotFoundException e1) {
				settings.setStringValue(e1.getMessage());
				// zip error
				if (zipstream != null) {
					try {
						zipstream.close();
					} catch (IOException e) {
					} finally {
						zipstream = null;
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					} finally {
						bos = null;
					}
				}
				if (f != null) {
					try {
						f.close();
					} catch (IOException e) {
					} finally {
						f = null;
					}
				}
				File f1 = new File(zipFileName);
				if (f1.exists()) f1.delete();
				return false;
			}

			int offset = 0;
			try {

				File fileToZip = new File(fileName);
				// The entry holds only the base name, so no directory part travels with the file.
				ZipEntry entry = new ZipEntry(fileToZip.getName());
				zipstream.putNextEntry(entry);

				offset = 0;
				byte[] buf = new byte[8192 * 8];
				int i;
				while ((i = f.read(buf)) != -1) {
					zipstream.write(buf, 0, i);
				}
				
			} catch (IOException e) {
				settings.setStringValue(e.getMessage());
				// zip error
				if (zipstream != null) {
					try {
						zipstream.close();
					} catch (IOException e1) {
					} finally {
						zipstream = null;
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e1) {
					} finally {
						bos = null;
					}
				}
				if (f != null) {
					try {
						f.close();
					} catch (IOException e1) {
					} finally {
						f = null;
					}
				}
				File f1 = new File(zipFileName);
				if (f1.exists()) f1.delete();
				return false;
			}

			// zipstream must close before bos so the archive's closing records are flushed through
			// it.
			if (zipstream != null) {
				try {
					zipstream.close();
				} catch (IOException e) {
				} finally {
					zipstream = null;
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (java.io.IOException e) {
				} finally {
					bos = null;
				}
			}
			if (f != null) {
				try {
					f.close();
				} catch (java.io.IOException e) {
				} finally {
					f = null;
				}
			}
			
			setStepRange(6,100);

			boolean result;

			result = sendDirect(zipFileName, client, output, settings);

			// The archive is deleted whether or not the send succeeded.
			File f1 = new File(zipFileName);
			if(f1.exists()) {
			  f1.delete();
			}

			return result;
		} finally {
		}
  }

  /**
   * Receiving fills steps 0..95 and unzipping fills 96..100. Only the first entry of the archive
   * is written to fileName.
   */
  private boolean receiveAndUnzip(String fileName, int msgtype, int listId, ConnectionClient client,
    PacketReader trans, String temppath,
                             TransferSettings settings)
  {
		try
		{
			BufferedInputStream fin = null;
			BufferedOutputStream fout = null;
			ZipInputStream zin = null;
			String file = "";
			int offset = 0;

			setStepRange(0,95);
			
			String zipFileName = "";

			boolean result;

			zipFileName = createTempPath(temppath, "ziprecv", msgtype, listId);
			result = receiveDirect(zipFileName, client, trans, settings);
			
			if (!result) {
				File f1 = new File(zipFileName);
				if(f1.exists()) {
				  f1.delete();
				}
				return false;
			}
			setStepRange(96,100);
			 try {
				fin = new BufferedInputStream(new FileInputStream(zipFileName));
				fout = new BufferedOutputStream(
						new FileOutputStream(fileName));
				zin = new ZipInputStream(fin);
				// If the archive has no entries, the first read returns -1 and fileName is left
				// empty.
				zin.getNextEntry();

				offset = 0;
				byte[] buf = new byte[8192 * 8];
				int i;
				while ((i = zin.read(buf, 0,
						8192 * 8)) != -1) {
					fout.write(buf, 0, i);
				}
			} catch (IOException e) {
				settings.setStringValue(e.getMessage());
				// zip error
				if (zin != null) {
					try {
						zin.close();
					} catch (IOException e1) {
					} finally {
						zin = null;
					}
				}
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e1) {
					} finally {
						fin = null;
					}
				}
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e1) {
					} finally {
						fout = null;
					}
				}
				File f1 = new File(zipFileName);
				if(f1.exists()) {
				  f1.delete();
				}
				
				return false;
			}

			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e1) {
				} finally {
					zin = null;
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e1) {
				} finally {
					fin = null;
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				} finally {
					fout = null;
				}
			}
			
			File temp = new File(zipFileName);
			if(temp.exists()) {
			  temp.delete();
			}
			settings.setStringValue("File received successfully");
			return true;

		} finally {
		}
		
	}

  /**
   * Builds the name from list id, action, message type and time, joined with no separators. For
   * example, 3, SendZip, 7 at day 5, 2:09:04 gives ~_~_~_3SendZipsawFT75294. HOUR is on a 12-hour
   * clock. createTempFile adds a unique part and .tmp, so calls in the same second do not collide.
   */
  private String createTempPath(String temppath, String action, int msgtype, int listId) {
  java.io.File f;
  java.util.Calendar c = java.util.Calendar.getInstance();
  String filename = "~_~_~_" + listId + action + "sawFT" + msgtype + c.get(java.util.Calendar.DAY_OF_MONTH)
  	+ c.get(java.util.Calendar.HOUR) + c.get(java.util.Calendar.MINUTE) + c.get(java.util.Calendar.SECOND);
  // return temp file path
  try
  {
    f = File.createTempFile(filename, ".tmp", new File(temppath));
    return f.getAbsolutePath();
  }
  catch(IOException e)
  {
    // On failure the bare name is returned. It has no .tmp suffix and resolves against the working
    // directory.
    return filename;
  }
  
}
private boolean sendDirect(String fileName,ConnectionClient client,PacketWriter output,TransferSettings settings) {
    ProgressFileTransfer pft = new ProgressFileTransfer();
    pft.progressListener = this;
    return pft.sendFile(fileName, client, output, settings);
}

private boolean receiveDirect(String fileName,ConnectionClient client,PacketReader trans,TransferSettings settings) {
    ProgressFileTransfer pft = new ProgressFileTransfer();
    pft.progressListener = this;
    return pft.receiveFile(fileName, client, trans, settings);
}

private void setStepRange(int start,int end) {
	stepStart = start;
	stepEnd = end;
}

/**
 * Receives the overall percentage. This does nothing here, and subclasses override it.
 */
public void onProgress(int percentage){
}

/**
 * Maps a step-local percentage into the step range, then into the overall range. With step 6..100,
 * overall 0..100 and input 50: 0.5 * 94 + 6 = 53.
 */
void reportProgress(int percentage) {
	float progressPercentage = (percentage / 100.0f) * (stepEnd - stepStart) + stepStart;
	float percentageOfTotal = (progressPercentage / 100.0f) * (progressEnd - progressStart) + progressStart;
	// The cast truncates, so 53.9 becomes 53.
	onProgress((int)(percentageOfTotal));
}

private void resetRange(int start,int end) {
	progressStart = start;
	progressEnd = end;
	stepStart = 0;
	stepEnd = 100;
}

}
