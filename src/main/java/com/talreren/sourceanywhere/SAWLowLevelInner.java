package com.talreren.sourceanywhere;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.Calendar;

public
class SAWLowLevelInner {
	/**
	 * Starts with no socket and no buffers: connection, recvBuffer and sendBuffer stay null until
	 * connectInternal builds them, so a connect has to run before cancel or any operation, since
	 * those call methods on connection without a null check. The transfer manager is the only
	 * collaborator created here, and it lives for the whole object.
	 */
	public SAWLowLevelInner()
	{
		progressScale = 0;
		progressOffset = 0;
		busy = false;

		tempDirectory = "";
		useSsl = false;
		encrypted = false;
		serverOptionA = false;
		serverOptionB = false;
		compression = false;

		recvBuffer = null;
		sendBuffer = null;

		connection = null;
		serverHost = "";
		serverPort = 0;
		loginPassword = "";
		loginAlias = "";
		loginUser = "";
		syncMode = 0;
		// -1 stands for no session until a login reply supplies the id; the check-in, check-out,
		// get and add requests send it, and startUpload and startDownload receive it.
		sessionId = -1;
		cancelRequested = false;

		timeZoneOffset = 0.0F;
		transferManager = new FileTransferManager();
		// The manager keeps its own copy of the zone offset, so setTimeZoneOffset updates both
		// places; here both start at 0 hours.
		transferManager.setZoneOffset(timeZoneOffset);
		
		encryptionType = 0;
		connectType = 0;
		proxyHostName = "";
		proxyPort = 0;
		proxyAuth = false;
		proxyUser = "";
		proxyPassword = "";
		// KEY_LENGTH is an instance field, but its initializer runs before this constructor body,
		// so this is a 16-byte array of zeros until a Blowfish login copies the accepted key into
		// it. Every TransferSession built later is configured with this same array.
		sessionKey = new byte[KEY_LENGTH];
		rootCertPath = "";
	}
	
    /**
     * Stores an absolute 0-100 figure; the operations set milestones such as 5, 15, 20, 95 and 100
     * directly through it.
     */
    public void setProgressValue(int value) {
    	progressValue = value;
    }

    public void setProgressPercent(int percent) {
    	// Maps a phase-local percentage onto the overall bar: percent * progressScale / 100.0 +
    	// progressOffset, truncated to int. With scale 80 and offset 15, as the check-out
    	// operations set before downloading, 50 percent gives 50 * 80 / 100.0 + 15 = 55, and 100
    	// percent gives 95.
    	setProgressValue((int) (percent * progressScale / 100.0 + progressOffset));
    }

    /**
     * Requests a stop three ways at once: the flag read by isCanceled, a stop request on the
     * socket, and cancelTransfers on the manager for workers in flight. The flag stays set until
     * disconnect clears it. connection must already exist, which is true only after a connect
     * attempt.
     */
    public void cancel() {
    	cancelRequested = true;
    	connection.requestStop();
    	transferManager.cancelTransfers();
    }

    /**
     * Reads the flag that cancel sets and disconnect clears; operations test it after their
     * exchanges to decide whether to set the caller's cancelled holder or return ERR_CANCELED.
     */
    private boolean isCanceled() {
    	return cancelRequested;
    }

    /**
     * Hours added when converting server times to client time and subtracted the other way; the
     * manager is given the same value so the times it handles match.
     */
    public void setTimeZoneOffset(float offset) {
    	timeZoneOffset = offset;
    	transferManager.setZoneOffset(offset);
	}

	private void pingServer()
	{
		// Reuses the shared send buffer, so anything staged there is discarded; the three get
		// operations call this only after their downloads have finished and the buffer holds
		// nothing they still need.
		sendBuffer.reset();
		
		// A single zero int acts as keep-alive; no response is read
		sendBuffer.writeInt(0);

		// The exchange status is discarded and no reply is received, so a failed ping changes
		// neither the returned code nor the message.
		sendBuffer.exchange(connection);
	}

	//
	// Time value adjustments
	//

	// Converts from VSS Server time to client time
	private void adjustToLocalTime(Calendar inTime) {
		// 2209161599594 ms is the shift between the server's time base and the Java epoch
		inTime.setTimeInMillis(inTime.getTimeInMillis() - 2209161599594L
				- Calendar.getInstance().get(Calendar.ZONE_OFFSET)
				- Calendar.getInstance().get(Calendar.DST_OFFSET)
				+ (long) (timeZoneOffset * 60.0F * 60.0F * 1000.0F));
	}
	
	// Converts from client time to VSS Server time
	private void adjustToServerTime(Calendar inTime) {
		// Inverse of adjustToLocalTime: the same epoch shift, local zone and DST offsets and
		// timeZoneOffset hours, each with the opposite sign. With timeZoneOffset 8 the hour term
		// is 8 * 3600000 = 28800000 ms. Zone and DST offsets come from a new Calendar for the
		// present moment, not for inTime, so a round trip restores the same millis only while
		// those offsets stay unchanged. The argument is modified in place.
		inTime.setTimeInMillis(inTime.getTimeInMillis() + 2209161599594L
				+ Calendar.getInstance().get(Calendar.ZONE_OFFSET)
				+ Calendar.getInstance().get(Calendar.DST_OFFSET)
				- (long) (timeZoneOffset * 60.0F * 60.0F * 1000.0F));
	}
	
	//
	// Connectivity
	//
	public static final int STATUS_OK = 0;
	public static final int STATUS_ONE = 1;
	/**
	 * Per-item code stored when transferManager reports that a file's upload or download did not
	 * succeed; the item's message then comes from that transfer.
	 */
	public static final int FILE_FAILED = 19000;

	public static final int ERR_12000 = 12000;
	/**
	 * Returned by connectInternal when the first int of the server's greeting differs from the int
	 * the client wrote.
	 */
	public static final int ERR_NOT_VSS_SERVER = 12001;
	/**
	 * Returned when serverVersion is absent from the comma-separated list the server announces in
	 * its greeting.
	 */
	public static final int ERR_VERSION_MISMATCH = 12002;
	public static final int ERR_12003 = 12003;
	/**
	 * Returned by connectWithKey when the stored encryptionType is none of 0, 1 or 2.
	 */
	public static final int ERR_INVALID_ENCRYPTION_TYPE = 12004;
	public static final int ERR_12005 = 12005;
	/**
	 * Returned at once, before any socket use, when an operation starts while busy is still set.
	 */
	public static final int ERR_BUSY = 12006;
	/**
	 * Returned after the transfer phase of check-in, check-out, get and add operations when a
	 * cancel is seen; no further request is sent for that operation.
	 */
	public static final int ERR_CANCELED = 12007;
	public static final int ERR_12008 = 12008;
	/**
	 * Returned when the greeting says this edition is not accepted, and also when the server's
	 * encryption type is not 0 while encrypted is false.
	 */
	public static final int ERR_EDITION_MISMATCH = 12009;
	/**
	 * Returned when the root certificate can't be written or imported, and when startTls fails.
	 */
	public static final int ERR_SSL_IMPORT_FAILED = 18000;
	
	// Key length in bytes
	private final int KEY_LENGTH = 16;
	// Cipher block length in bytes
	private final int BLOCK_SIZE = 8;
	
	/**
	 * Runs the file uploads and downloads, each started with a TransferSession copied from this
	 * object's stored connection settings; it is also handed this object on every start call.
	 */
	private FileTransferManager transferManager;
	
	// Progress routing
	private int progressScale;
	/**
	 * With progressScale, turns a transfer phase's 0-100 into a slice of the overall bar; check-in
	 * and check-out use scale 80, add uses 90, and the check-out and get operations move the
	 * offset to 15 or 20 after their metadata step.
	 */
	private int progressOffset;
	
	/**
	 * Guard against overlapping operations: set once an operation is connected, cleared before it
	 * returns and in its BufferUnderflowException handler; a call made while it is set gets
	 * ERR_BUSY.
	 */
	private boolean busy;

	/**
	 * Directory handed to transferManager on every start call; empty by default.
	 */
	private String tempDirectory;

	/**
	 * False makes connectInternal refuse any server whose announced encryption type is not 0.
	 */
	private boolean encrypted;
	private boolean useSsl;

	private static final boolean TRACE_ENABLED = false; 

	/**
	 * Hold the first two of the three booleans read after the edition check in connectInternal.
	 */
	private boolean serverOptionA;
	private boolean serverOptionB;
	/**
	 * Passed to every startUpload and startDownload call; set through setCompression.
	 */
	private boolean compression;

	private static final boolean DEBUG_ENABLED = false; 

	/**
	 * Shared by all commands: plain PacketReader and PacketWriter for encryption types 0 and 2,
	 * the encrypting subclasses for type 1. Operations reset sendBuffer before staging a message,
	 * and each run of reads follows a recvBuffer.exchange that fills the reader.
	 */
	private PacketReader recvBuffer;
	private PacketWriter sendBuffer;

	/**
	 * Replaced by a fresh client on every connectInternal call; most operations test isConnected
	 * on it first and relogin when it reports false.
	 */
	private ConnectionClient connection;
	/**
	 * Target and credentials from the last successful connect and login; connectIfNeeded replays
	 * them to rebuild a dropped session, and they change only on success.
	 */
	private String serverHost;
	private int serverPort;
	private String loginPassword;
	private String loginAlias;
	private String loginUser;
	/**
	 * Chooses the block and compression values in getTransferSettings and is passed to every
	 * transfer start.
	 */
	private int syncMode;
	/**
	 * Overwritten by each accepted login reply.
	 */
	private int sessionId;
	private boolean cancelRequested;
	
	/**
	 * A float so fractional zones fit: 5.5 becomes 5.5 * 3600000 = 19800000 ms in the conversions.
	 */
	private float timeZoneOffset;

	/**
	 * Copied from the server greeting: 0 uses plain buffers, 1 uses the encrypting buffers keyed
	 * first with KeyConstants.KEY_BYTES and later with sessionKey, 2 upgrades the socket through
	 * startTls. connectWithKey picks the login form from it.
	 */
	private int encryptionType;
	/**
	 * 0 connects directly; 1, 2 and 3 go through a SOCKS4, SOCKS5 or HTTP proxy using the proxy
	 * fields below.
	 */
	private int connectType;
	private String proxyHostName;
	private int proxyPort;
	private boolean proxyAuth;
	private String proxyUser;
	private String proxyPassword;
	private byte[] sessionKey;
	/**
	 * File path produced by importing the server's root certificate; passed to startTls and copied
	 * into each TransferSession.
	 */
	private String rootCertPath;

	private int progressValue = 0;
	/**
	 * Holds the batch passed to onOperateResultSend while the lockName monitor is held.
	 */
	OperationResultList pendingResults = new OperationResultList();

	/**
	 * A string literal, so the JVM interns it: any other code synchronizing on the same literal
	 * shares this monitor.
	 */
	private final String lockName = "onOperateResultSend";

	/**
	 * This client's protocol version, looked up verbatim in the server's announced list by
	 * isVersionCompatible.
	 */
	private static final String serverVersion = "5.2";

	public String getLoginUser() {
		return loginUser;
	}

	public String getTempDirectory() {
		return tempDirectory;
	}

	public void setTempDirectory(String directory) {
		tempDirectory = directory;
	}

	/**
	 * Only the first two arguments are kept; encrypted gates connectInternal's check of the
	 * server's encryption type.
	 */
	public void setEncryption(boolean isEncrypted, boolean isUseSsl, boolean serverOption) {
		useSsl = isUseSsl;
		encrypted = isEncrypted;
	}

	/**
	 * Stores the flag passed to the transfer manager; the second argument is not kept.
	 */
	public void setCompression(boolean isCompressed, boolean serverOption) {
		compression = isCompressed;
	}

	public void setSyncMode(int mode) {
		syncMode = mode;
	}

	/**
	 * Exact, case-sensitive match against each comma-separated entry. For version 5.2 and list
	 * 5.1,5.2 the split gives [5.1, 5.2] and the second entry matches. Spaces are not trimmed, so
	 * a list written as "5.1, 5.2" yields the entry " 5.2" and fails; an empty list splits into
	 * one empty string and returns false.
	 */
	boolean isVersionCompatible(String version, String versionList)
	{
		String[] versions = versionList.split(",");
		for (int i = 0; i < versions.length; i++)
		{
			if (version.compareTo(versions[i]) == 0)
				return true;
		}

		return false;
	}

	// Writes the server's root certificate to a temporary file and imports it
	private int importRootCertificate(String certificate, TransferSettings message)
	{
		File file = null;
		try {
			// A fresh temp file per call; it is deleted on the success path, the import-failure
			// path and the IOException path.
			file = File.createTempFile("SAWV", ".tmp");
			BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
			// Writes certificate.length() bytes of the default-charset encoding; for text that
			// encodes one byte per char this is the whole string.
			stream.write(certificate.getBytes(), 0, certificate.length());
			stream.flush();
			stream.close();
			String absolutePath = file.getAbsolutePath();
			TransferSettings certPath = new TransferSettings();
			// The import writes the resulting certificate path into certPath, which becomes
			// rootCertPath only when the import reports success.
			if (!DynamCAClientSetting.importCertificate(absolutePath, certPath)) {
				message.setStringValue("Failed to import the root certificate when connecting to the SSL port of the hosted server.\nPlease configure your Java environment and make sure the \"keytool\" command is valid.");
				file.delete();
				// The temp file is already removed; message carries the text shown to the user.
				return ERR_SSL_IMPORT_FAILED;
			}
			file.delete();
			// Read by startTls later in this connect and by every TransferSession, so file
			// transfers reuse the imported certificate.
			rootCertPath = certPath.getStringValue();
			return STATUS_OK;
		} catch (IOException e) {
			// file is still null when createTempFile itself threw, hence the check before
			// deleting.
			if (file != null && file.exists()) {
				file.delete();
			}
			message.setStringValue(e.getMessage());
			return ERR_SSL_IMPORT_FAILED;
		}
	}
	
    /**
     * Opens a socket to the server, directly or through a proxy, checks the greeting and sets up
     * encryption. Results leave through holders: the server's encryption type, status, edition
     * type and one further flag, plus a message and a cancel flag. userPasswordEnc is false from
     * connect and true from the relogin path; for encryption type 2 it decides whether the
     * server's root certificate is fetched and imported. Every failure closes the socket before
     * returning its code.
     */
    private int connectInternal(String serverName, int serverPort,
        boolean userPasswordEnc, TransferSettings encryptionType,
        TransferSettings status, TransferSettings editionType, TransferSettings serverEncType,
		int connectType, String proxyHostName, int proxyPort, boolean proxyAuth,
		String proxyUser, String proxyPassword,
        TransferSettings connectCanceled, TransferSettings message) {
    	int result = STATUS_OK;

    	// A still-open socket is closed and the old client dropped; a cancel aimed at that client
    	// no longer reaches the new one.
    	if (connection != null && connection.isConnected()) {
    		connection.close();
    		connection = null;
    	}
		if (transferManager != null) {
			// Workers from earlier transfers are stopped before the socket is replaced.
			transferManager.stopActiveWorkers();
		}
    	
    	// Each attempt uses a fresh client, so cancel() during this call acts on the socket being
    	// opened.
    	connection = new ConnectionClient();
		if (connectType == 0) {
			// connectType 0 means a direct socket; any other value is handled as a proxy type
			// below.
			ResponseStatus rs = connection.connect(serverName, serverPort);
			if (!rs.isOk()) {
				// A stop request on the socket turns the failure message into Canceled; either way
				// the connect state code is returned.
				if(connection.isStopRequested()) {
					message.setStringValue("Canceled");
				}
				else {
					message.setStringValue("Error connecting to: " + serverName + ":" + serverPort);
				}
				connection.close();
				// disconnect clears cancelRequested and the stop request, so a cancel that aborted
				// this attempt does not carry into the next call.
				disconnect();
				return rs.getState();
			}
		}
		else {
			// Used only to name the proxy kind in the proxy-connect failure message.
			String srvProxyType = new String();
			switch (connectType) {
			case 1:
				srvProxyType = "SOCKS4";
				break;
			case 2:
				srvProxyType = "SOCKS5";
				break;
			case 3:
				srvProxyType = "HTTP";
				break;
			default:
				// With assertions off, an unknown type leaves the label empty and still reaches
				// proxyClient.connect with the raw connectType.
				assert false;
			}
			
			ProxyClient proxyClient = new ProxyClient();
			// The proxy client works on the same ConnectionClient, so after STATUS_OK the greeting
			// below is read and written through that tunnel.
			int proxyStatus = proxyClient.connect(connection, proxyHostName,
					proxyPort, serverName, serverPort, connectType,
					proxyAuth, proxyUser, proxyPassword);
			// Each proxy failure code gets its own message, unknown ones a generic text; the code
			// itself is returned unchanged.
			if (proxyStatus != STATUS_OK) {
				switch (proxyStatus) {
				case ProtocolCodes.SOCKET_ERROR:
					message.setStringValue("Socket error occured");
					break;
				case ProtocolCodes.CANCELED:
					message.setStringValue("Canceled");
					break;
				case ProtocolCodes.PROXY_CONNECT_FAILED:
					message.setStringValue("Error connecting to " + srvProxyType + " proxy server " + 
							proxyHostName + ":" + proxyPort);
					break;
				case ProtocolCodes.PROXY_AUTH_FAILED:
					message.setStringValue("Proxy server authentication failed");
					break;
				case ProtocolCodes.REMOTE_CONNECT_FAILED:
					message.setStringValue("Connected to proxy server successfully."
							+ " But failed to connect to remote server " + serverName + ":" + serverPort);
					break;
				case ProtocolCodes.PROXY_ERROR_RESPONSE:
					message.setStringValue("Error response from proxy server");
					break;
				case ProtocolCodes.OUT_OF_MEMORY:
					message.setStringValue("Out of memory");
					break;
				default:
					assert false;
					message.setStringValue("Error connecting to proxy server");
					break;
				}
				connection.close();
				disconnect();
				return proxyStatus;
			}
		}
		
		// Make sure the server is a SourceAnywhere for VSS server
		TransferSettings dNumber = new TransferSettings();
		// Holders for the greeting fields read below; the reserved string is read only to keep the
		// stream aligned.
		TransferSettings svrVersList = new TransferSettings();
		TransferSettings supportedEdition = new TransferSettings();
		TransferSettings reserved = new TransferSettings();
		
		// Greeting order: the client writes a fixed int, then reads back an int, the
		// comma-separated version list, the edition-supported flag, the encryption type, a string,
		// the status flag and the edition type. The nested ifs stop at the first failed read and
		// keep that failure in rs.
		ResponseStatus rs = connection.writeInt(-1544166084);
		if (rs.isOk()) {
			rs = connection.readInt(dNumber);
			if (rs.isOk()) {
				rs = connection.readString(svrVersList);
				if (rs.isOk()){
					rs = connection.readBoolean(supportedEdition);
					if (rs.isOk()) {
						rs = connection.readInt(encryptionType);
						if (rs.isOk()) {
							rs = connection.readString(reserved);
							if (rs.isOk()) {
								rs = connection.readBoolean(status);
								if (rs.isOk()) {
									rs = connection.readInt(editionType);
								}
							}
						}
					}
				}
			}
		}
		// 11001 is reported as the peer closing, 11002 as a socket error, 11003 as a cancel that
		// also sets connectCanceled; any other state gets a generic text.
		if (!rs.isOk()) {
			connection.close();
			switch (rs.getState()) {
			case 11001:
				message.setStringValue("Peer closed down the SOCKET connection");
				break;
			case 11002:
				message.setStringValue("Socket error occurs");
				break;
			case 11003:
				connectCanceled.setBoolValue(true);
				message.setStringValue("Canceled");
				break;
			default:
				message.setStringValue("Error connecting to server");				
			}
			disconnect();
			return rs.getState();
		}
		// Checked only after every greeting read succeeded; a server that answers with a different
		// int is rejected.
		if (dNumber.getIntValue() != -1544166084) {
			connection.close();
			message.setStringValue("Connected to a not Talreren SourceAnywhere for VSS server");
			disconnect();
			return ERR_NOT_VSS_SERVER;
		}
		// Example: with the announced list 5.0,5.1 this client's 5.2 is absent and the connect
		// ends with ERR_VERSION_MISMATCH.
		if (!isVersionCompatible(serverVersion, svrVersList.getStringValue())) {
			connection.close();
			message.setStringValue("This client is not compatible with the server. Please contact your system administrator.");
			disconnect();
			return ERR_VERSION_MISMATCH;
		}
		
		// The greeting says whether the server accepts this edition; false ends the connect.
		if (!supportedEdition.getBoolValue()) {
			connection.close();
			message.setStringValue("This client edition type is not compatible with the server. " +
					"Please contact your system administrator.");
			disconnect();
			return ERR_EDITION_MISMATCH;
		}
		
		TransferSettings encUserPassword = new TransferSettings();
		TransferSettings encWholeSession = new TransferSettings();
		
		// Three more flags follow, read only after the version and edition checks pass, so a
		// rejected server isn't read further.
		rs = connection.readBoolean(encUserPassword);
		if (rs.isOk()) {
			rs = connection.readBoolean(encWholeSession);
			if (rs.isOk()) {
				rs = connection.readBoolean(serverEncType);
			}
		}
		
		if (!rs.isOk()) {
			connection.close();
			switch (rs.getState()) {
			case 11001:
				message.setStringValue("Peer closed down the SOCKET connection");
				break;
			case 11002:
				message.setStringValue("Socket error occurs");
				break;
			case 11003:
				connectCanceled.setBoolValue(true);
				message.setStringValue("Canceled");
				break;
			default:
				message.setStringValue("Error connecting to server");				
			}
			disconnect();
			return rs.getState();
		}
		
		// Saved now and again at the end; a failure below still leaves these two updated.
		serverOptionA = encUserPassword.getBoolValue();
		serverOptionB = encWholeSession.getBoolValue();
		
		// An edition without encryption support cannot use an encrypted server port
		if (!encrypted && encryptionType.getIntValue() != 0) {
			connection.close();
			message.setStringValue("You are connnected to an encrypted server port. " +
					"However, the edition of Talreren SourceAnywhere for VSS you are using does not support encryption.");
			disconnect();
			return ERR_EDITION_MISMATCH;
		}
		
		TransferSettings rootCert = new TransferSettings();
		
		// Type 2 means TLS. The client first writes whether it wants the root certificate: connect
		// passes false for userPasswordEnc, so it writes true and then reads and imports the
		// certificate, while the relogin path passes true, writes false and reuses the
		// rootCertPath imported earlier.
		if (encryptionType.getIntValue() == 2) {
			rs = connection.writeBoolean(!userPasswordEnc);
			if (!rs.isOk()) {
				connection.close();
				
				switch (rs.getState()) {
				case 11001:
					message.setStringValue("Peer closed down the SOCKET connection");
					break;
				case 11002:
					message.setStringValue("Socket error occurs");
					break;
				case 11003:
					connectCanceled.setBoolValue(true);
					message.setStringValue("Canceled");
					break;
				default:
					message.setStringValue("Error connecting to server");				
				}
				disconnect();
				return rs.getState();
			}
			if (!userPasswordEnc) {
				// The certificate arrives as one string and is written to a file for import.
				rs = connection.readString(rootCert);
				if (!rs.isOk()) {
					connection.close();
					
					switch (rs.getState()) {
					case 11001:
						message.setStringValue("Peer closed down the SOCKET connection");
						break;
					case 11002:
						message.setStringValue("Socket error occurs");
						break;
					case 11003:
						connectCanceled.setBoolValue(true);
						message.setStringValue("Canceled");
						break;
					default:
						message.setStringValue("Error connecting to server");				
					}
					disconnect();
					return rs.getState();
				}
				
				result = importRootCertificate(rootCert.getStringValue(),
					message);
				// An import failure returns its own code with message already set by
				// importRootCertificate.
				if (result != STATUS_OK) {
					connection.close();
					return result;
				}
			}
			// startTls upgrades this socket using rootCertPath and is given message to fill; a
			// false result closes the socket and returns ERR_SSL_IMPORT_FAILED.
			if (!connection.startTls(rootCertPath, message)) {
				connection.close();
				return ERR_SSL_IMPORT_FAILED;
			}
		}
		
		// Buffers are rebuilt on every connect, so keyed buffers from a previous session are
		// replaced.
		switch (encryptionType.getIntValue()) {
		case 0:
			recvBuffer = new PacketReader();
			sendBuffer = new PacketWriter();
			break;
		case 1:
			recvBuffer = new SocketRecvEncryptedBuffer();
			sendBuffer = new SocketSendEncryptedBuffer();
			
			// Type 1 starts both directions with the fixed KeyConstants bytes; an accepted
			// Blowfish login then rekeys both with sessionKey.
			byte[] iv = KeyConstants.KEY_BYTES;
			((SocketRecvEncryptedBuffer) recvBuffer).setKey(iv);
			((SocketSendEncryptedBuffer) sendBuffer).setKey(iv);
			break;
		case 2:
			recvBuffer = new PacketReader();
			sendBuffer = new PacketWriter();
			break;
		// With assertions off an unknown type leaves the buffers from the previous connect, or
		// null on the first one.
		default:
			assert false;
			break;
		}
		
		// Stored only after every check passed, so a failed connect keeps the previous target and
		// proxy settings for connectIfNeeded.
		this.serverHost = serverName;
		this.serverPort = serverPort;
		
		this.encryptionType = encryptionType.getIntValue();
		this.connectType = connectType;
		this.proxyHostName = proxyHostName;
		this.proxyPort = proxyPort;
		this.proxyAuth = proxyAuth;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.serverOptionA = encUserPassword.getBoolValue();
		this.serverOptionB = encWholeSession.getBoolValue();
		
		// Success also runs disconnect, which here only resets cancel state and resumes transfers;
		// the socket stays open for the login that follows.
		message.setStringValue("Connected to server successfully");
		disconnect();
		return STATUS_OK;
	}

	/**
	 * Relogin used by operations whose socket dropped: replays the stored credentials with
	 * sessionKey and discards the key-changed and key-index outputs. On any failure the socket is
	 * closed so the next operation starts over.
	 */
	private int connectIfNeeded(String userName, String password, String alias,
			TransferSettings cancelled, TransferSettings message) 
	{
		TransferSettings keyChanged = new TransferSettings();
		TransferSettings keyIndex = new TransferSettings();
		
		int rtn = connectWithKey(userName, password, alias, sessionKey,
			keyChanged, keyIndex, cancelled, message);
		if (rtn == STATUS_OK)
		{
			return rtn;
		}
		connection.close();
		return rtn;
	}

	/**
	 * Plain login for encryption types 0 and 2: reconnects first if needed, then sends LOGIN with
	 * alias, user name and password as strings. A zero result is followed by the key-changed flag,
	 * a key index and the new session id.
	 */
	private int connectWithKeyInternal(String userName, String password, String alias,
			TransferSettings keyChanged, TransferSettings keyIndex,
			TransferSettings cancelled, TransferSettings message) {
		try {
			// An unconnected client here makes isConnected report false and routes into
			// connectInternal.
			if (connection == null) {
				connection = new ConnectionClient();
			}
			if (!connection.isConnected()) {
				TransferSettings encType = new TransferSettings();
				TransferSettings status = new TransferSettings();
				TransferSettings editionType = new TransferSettings();
				TransferSettings serverEncType = new TransferSettings();
				// userPasswordEnc is true here, so a TLS server is not asked for its certificate
				// again.
				int result = connectInternal(serverHost, serverPort, true, encType, status,
						editionType, serverEncType, connectType, proxyHostName, proxyPort,
						proxyAuth, proxyUser, proxyPassword, cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			
			sendBuffer.reset();
			sendBuffer.writeByte(CommandCode.LOGIN);
			sendBuffer.writeString(alias);
			sendBuffer.writeString(userName);
			sendBuffer.writeString(password);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			// checkReply fills message and, on failure, closes the socket and stops workers; the
			// state code is then returned as is.
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				return responseStatus.getState();
			}
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				return responseStatus.getState();
			}
			
			IdNamePair idNamePair = new IdNamePair();
			// Replies start with a result code and a message; the extra fields below are present
			// only when the code is 0.
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				keyChanged.setBoolValue(recvBuffer.readBoolean());
				keyIndex.setIntValue(recvBuffer.readInt());
				sessionId = recvBuffer.readInt();
			}
			
			// The successful exchanges above went through checkReply, which calls disconnect, so
			// only a cancel issued after the reply arrived is seen here.
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			// handleResult returns the code it is given, so the credentials are remembered exactly
			// when the server accepted the login, and relogins reuse them.
			if (handleResult(idNamePair, message) == STATUS_OK) {
				loginUser = userName;
				loginPassword = password;
				loginAlias = alias;
			}
			return idNamePair.resultCode;
		}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
		}
	}

	// Logs in with the password and the session key Blowfish-encrypted by the session key
	private int connectWithBlowfish(String alias, String userName, String password,
			String host, int encType, byte[] key,
			TransferSettings keyChanged, TransferSettings keyIndex,
			TransferSettings cancelled, TransferSettings message) {
		// Login for encryption type 1. alias comes before userName in this signature, unlike
		// connectWithKey, which passes them in this order.
		try {
			if (connection == null) {
				connection = new ConnectionClient();
			}
			if (!connection.isConnected()) {
				TransferSettings encryptType = new TransferSettings();
				TransferSettings status = new TransferSettings();
				TransferSettings editionType = new TransferSettings();
				TransferSettings serverEncType = new TransferSettings();
				// Reconnects through the public connect; connectWithKey routes only type 1 here,
				// so no certificate exchange takes place.
				int result = connect(serverHost, serverPort, encryptType, status, editionType,
						serverEncType, connectType, proxyHostName, proxyPort, proxyAuth,
						proxyUser, proxyPassword, cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			
			// Password and key are both Blowfish-encoded under the key itself. The password's byte
			// count before encoding is sent as well, ahead of the encodedLength bytes that
			// getEncodedLength reports for it.
			byte[] encryptedKey = new byte[KEY_LENGTH];
			int length = password.getBytes().length;
			BlowFish fish = new BlowFish();
			int encodedLength = fish.getEncodedLength(length);
			byte[] encryptedPassword = new byte[encodedLength];
			fish.setKey(key, KEY_LENGTH);
			fish.encode(password.getBytes(), encryptedPassword, length);
			BlowFish keyFish = new BlowFish();
			keyFish.setKey(key, KEY_LENGTH);
			keyFish.encode(key, encryptedKey, KEY_LENGTH);
			
			// Field order is fixed: alias, user, host name, encryption type, plain length, encoded
			// password, encoded key; host is the stored serverHost.
			sendBuffer.reset();
			sendBuffer.writeByte(CommandCode.LOGIN_ENCRYPTED);
			sendBuffer.writeString(alias);
			sendBuffer.writeString(userName);
			sendBuffer.writeString(host);
			sendBuffer.writeInt(encType);
			sendBuffer.writeInt(length);
			sendBuffer.writeBytes(encryptedPassword, encodedLength);
			sendBuffer.writeBytes(encryptedKey, KEY_LENGTH);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				return responseStatus.getState();
			}
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				return responseStatus.getState();
			}
			
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				keyChanged.setBoolValue(recvBuffer.readBoolean());
				keyIndex.setIntValue(recvBuffer.readInt());
				sessionId = recvBuffer.readInt();
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			if (handleResult(idNamePair, message) == STATUS_OK) {
				loginUser = userName;
				loginPassword = password;
				loginAlias = alias;
				// Only after an accepted login does the key become the session key: it is copied
				// into sessionKey, which transfers also use, and both buffers are rekeyed. The
				// casts hold because type 1 is the only case in which connectInternal creates the
				// encrypting buffers.
				for (int i = 0; i < KEY_LENGTH; i++) {
					sessionKey[i] = key[i];
				}
				((SocketRecvEncryptedBuffer) recvBuffer).setKey(sessionKey);
				((SocketSendEncryptedBuffer) sendBuffer).setKey(sessionKey);
			}
			return idNamePair.resultCode;
		}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
		}
	}
    
    /**
     * Public connect: connectInternal with userPasswordEnc false, so a TLS server sends its root
     * certificate, which is imported before startTls.
     */
    public int connect(String serverName, int serverPort,
    		TransferSettings encryptionType, TransferSettings status,
    		TransferSettings editionType, TransferSettings serverEncType,
    		int connectType, String proxyHostName, int proxyPort, boolean proxyAuth,
    		String proxyUser, String proxyPassword,
    		TransferSettings connectCanceled, TransferSettings message) {
    	return connectInternal(serverName, serverPort, false, encryptionType, status,
    			editionType, serverEncType, connectType, proxyHostName, proxyPort,
    			proxyAuth, proxyUser, proxyPassword, connectCanceled, message);
    }

    /**
     * Checks files in over three steps: CHECK_IN_BEGIN announces the end-of-line mode and session,
     * transferManager uploads the changed files, and CHECK_IN commits every item whose upload
     * succeeded or that was unchanged. Per-item results land in each FileState, committed turns
     * true once the commit request is sent, and the return is the commit reply's code.
     */
    public int checkInFiles(FileStateList checkInList, int eolMode,
    		boolean keepCheckedOut, String comment,
    		TransferSettings committed, TransferSettings cancelled, TransferSettings message) {
    	try {
	    	// An empty list returns before the holders are reset or the socket is touched.
	    	if (checkInList.size() == 0) {
	    		return STATUS_OK;
	    	}
	    	
	    	cancelled.setBoolValue(false);
	    	committed.setBoolValue(false);
	    	
	    	// The holders are reset before the busy check, so a rejected call still reports
	    	// cancelled and committed as false.
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	// A dropped socket is rebuilt and logged in again before busy is set, so a failed
	    	// relogin returns with busy still clear.
	    	if (!connection.isConnected()) {
	    		int ret = connectIfNeeded(loginUser, loginPassword, loginAlias,
	    				cancelled, message);
	    		if (ret != STATUS_OK) {
	    			return ret;
	    		}
	    	}
	    	
	    	busy = true;
	    	// Uploads map onto 0 to 80 percent; the remainder covers the commit.
	    	progressScale = 80;
	    	progressOffset = 0;
	    	
	    	// Every item starts as succeeded; only failed uploads flip to FILE_FAILED, so
	    	// unchanged files reach the commit.
	    	for (int i = 0; i < checkInList.size(); i++) {
	    		((FileState) checkInList.get(i)).resultCode = STATUS_OK;
	    	}
	    	
	    	int threadCount = 0;
	    	int blockSize = 0;
	    	int compressThreshold = 0;
	    	boolean compressed = false;
	    	
	    	TransferSettings threadSetting = new TransferSettings();
	    	TransferSettings blockSetting = new TransferSettings();
	    	TransferSettings thresholdSetting = new TransferSettings();
	    	TransferSettings compressSetting = new TransferSettings();
			
			getTransferSettings(threadSetting, blockSetting, thresholdSetting, compressSetting);
			threadCount = threadSetting.getIntValue();
			blockSize = blockSetting.getIntValue();
			compressThreshold = thresholdSetting.getIntValue();
			compressed = compressSetting.getBoolValue();
	    	
	    	ServerParamList params = new ServerParamList();
	    	
			sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.CHECK_IN_BEGIN);
	    	
	    	sendBuffer.writeInt(eolMode);
	    	sendBuffer.writeInt(sessionId);
			
	    	// Parameters go out as a count followed by name and int pairs, after the eol mode and
	    	// session id.
	    	sendBuffer.writeInt(params.size());
	    	
	    	for (int i = 0; i < params.size(); i++) {
	    		sendBuffer.writeString(((ServerParam) params.get(i)).name);
	    		sendBuffer.writeInt(((ServerParam) params.get(i)).value);
	    	}
	    	
			// A failed send returns the socket state with busy cleared; nothing has been uploaded
			// yet.
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			// A rejected begin returns the server's code with busy cleared and no upload started.
			int resultCode = handleResult(idNamePair, message);
			if (resultCode != STATUS_OK) {
	        	busy = false;
			    return idNamePair.resultCode;
			}
	
		    // 5 percent marks the begin step as done before uploads start.
		    setProgressValue(5);

		    RequestInfoList transfers = new RequestInfoList();
		    
		    // Only items not flagged unchanged are uploaded; index keeps each transfer's position
		    // in checkInList. Example: three files with the middle one unchanged produce transfers
		    // for indexes 0 and 2.
		    for (int i = 0; i < checkInList.size(); i++) {
		    	if (!((FileState) checkInList.get(i)).unchanged) {
		    		RequestInfo transfer = new RequestInfo();
		    		transfer.index = i;
		    		transfer.localPath = ((FileState) checkInList.get(i)).localPath;
		    		transfer.fileSize = ((FileState) checkInList.get(i)).fileSize;
		    		transfer.description = "Sending " + ((FileState) checkInList.get(i)).localPath + " to server";
		    		transfers.add(transfer);
		    	}
		    }
		    
		    // No session or upload is started when every file is unchanged.
		    if (transfers.size() > 0) {
			    TransferSession session = new TransferSession();
				// The session carries the stored target, proxy settings, sessionKey and
				// rootCertPath for the transfer manager.
				session.configure(serverHost, serverPort, connectType, proxyHostName,
						proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
		    	transferManager.startUpload(transfers,
		    			compression,
		    			false,
		    			sessionId,
		    			syncMode,
		    	    	tempDirectory,
		    			session,
		    			this);
		    }
		    
		    // Outcomes are copied back through index. Continuing the example, if the upload for
		    // index 2 fails, item 2 gets FILE_FAILED and its transfer message, while unchanged
		    // item 1 keeps STATUS_OK.
		    for (int i = 0; i < transfers.size(); i++) {
		    	((FileState) checkInList.get(((RequestInfo) transfers.get(i)).index)).resultCode = 
		    			((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
		    	((FileState) checkInList.get(((RequestInfo) transfers.get(i)).index)).resultMessage =
		    			((RequestInfo) transfers.get(i)).resultMessage;
		    }
		    
		    // A cancel during uploads closes the socket, stops workers and returns ERR_CANCELED
		    // before CHECK_IN, so nothing is committed; disconnect then clears the cancel flag for
		    // the next call.
		    if (isCanceled()) {
		    	connection.close();
		    	transferManager.stopActiveWorkers();
		    	cancelled.setBoolValue(true);
		    	disconnect();
		    	
		    	busy = false;
		    	message.setStringValue("Canceled");
		    	return ERR_CANCELED;
		    }
		    
	    	// Scale 80 and offset 0 put the bar at 80.
	    	setProgressPercent(100);
	    	sendBuffer.reset();
	    	// CHECK_IN carries keepCheckedOut and the comment, then one entry per item still at
	    	// STATUS_OK.
	    	sendBuffer.writeByte(CommandCode.CHECK_IN);
	    	sendBuffer.writeBoolean(keepCheckedOut);
	    	sendBuffer.writeString(comment);
	    	
	    	SelectionIndexList successList = new SelectionIndexList();
	    	// Continuing the example, successList holds 0 and 1: item 1 was unchanged, item 2
	    	// failed its upload.
	    	for (int i = 0; i < checkInList.size(); i++) {
	    		if (((FileState) checkInList.get(i)).resultCode == STATUS_OK) {
	    			successList.add(new Integer(i));
	    		}
	    	}
	    	
	    	/*
	    	 * Send all the successfully transferred files to the server
	    	 * for checking in, each with its index in the list
	    	 */
	    	sendBuffer.writeInt(successList.size());
	    	for (int i = 0; i < successList.size(); i++) {
	    		int index = (Integer) successList.get(i);
	    		// Each entry ends with the item's list index, and the reply refers back to items
	    		// by that index.
	    		sendBuffer.writeString(((FileState) checkInList.get(index)).remotePath);
	    		sendBuffer.writeBoolean(((FileState) checkInList.get(index)).unchanged);
	    		sendBuffer.writeInt(index);
	    	}
	    	
			responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			// Set as soon as the commit request is out, before the reply: a later receive failure
			// still tells the caller the server may have applied the check-in.
			committed.setBoolValue(true);
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	// The reply carries successList.size() records, each led by the index sent earlier, so
	    	// they are matched by index rather than position; each record then supplies version,
	    	// check-in time, owner, flags and the item's own result.
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < successList.size(); i++) {
	    			int index = recvBuffer.readInt();
	    			((FileState) checkInList.get(index)).version = recvBuffer.readInt();
	    			((FileState) checkInList.get(index)).checkedIn = recvBuffer.readCalendar();
	    			// The server timestamp is converted in place to client time.
	    			adjustToLocalTime(((FileState) checkInList.get(index)).checkedIn);
	    			((FileState) checkInList.get(index)).owner = recvBuffer.readString();
	    			((FileState) checkInList.get(index)).flags = recvBuffer.readInt();
	    			((FileState) checkInList.get(index)).resultCode = recvBuffer.readInt();
	    			((FileState) checkInList.get(index)).resultMessage = recvBuffer.readString();
	    		}
	    	}
	    	
	    	// One result line per item, failed uploads included, built from the remote path and
	    	// the item's message.
	    	OperationResultList list = new OperationResultList();
	    	for (int i = 0; i < checkInList.size(); i++) {
	    		OperationResult msg = new OperationResult();
	    		msg.success = ((FileState) checkInList.get(i)).resultCode == STATUS_OK;
				msg.message = "Checking in " + ((FileState) checkInList.get(i)).remotePath + " : "
						+ ((FileState) checkInList.get(i)).resultMessage;
	    		list.add(msg);
	    	}
	    	 	
	    	onOperateResultSend(list);
	    	busy = false;
	    	setProgressValue(100);
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	// The return is the commit reply's code, and message becomes its text.
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Creates projects in one request: the comment and each LabelInfo path go out, and with a zero
     * overall code one code and message per project come back in list order. There is no
     * empty-list shortcut, so an empty list still sends a request with count 0.
     */
    public int addProjects(LabelInfoList projects, String comment,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
		        return ERR_BUSY;
		    }

	    	if (!connection.isConnected()) {
	    		int ret = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (ret != STATUS_OK) {
	    			return ret;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.ADD_PROJECTS);
	    	sendBuffer.writeString(comment);
	    	sendBuffer.writeInt(projects.size());
	    	
	    	for (int i = 0; i < projects.size(); i++) {
	    		sendBuffer.writeString(((LabelInfo) projects.get(i)).path);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}

	        IdNamePair idNamePair = new IdNamePair();
	        idNamePair.resultCode = recvBuffer.readInt();
	        idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < projects.size(); i++) {
	    			((LabelInfo) projects.get(i)).resultCode = recvBuffer.readInt();
	    			((LabelInfo) projects.get(i)).resultMessage = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }
    
    /**
     * Checks files out in three exchanges: CHECK_OUT_SIMPLE with per-file download flags and its
     * reply with each file's server state, downloads through transferManager, then a message of
     * final per-file codes whose reply is received but not decoded. Returns STATUS_OK after the
     * last exchange, the server's code when the first reply is not zero, a socket state, or
     * ERR_CANCELED.
     */
    public int checkOutSimple(ProjectStateList files, String comment, int eolMode, int timeMode,
			TransferSettings cancelled, TransferSettings message) {
    	try {
			if (files.size() == 0) {
				return STATUS_OK;
			}

			cancelled.setBoolValue(false);
			
			if (busy) {
				message.setStringValue("The system is busy. Please try later.");
				return ERR_BUSY;
			}
			
			if (!connection.isConnected()) {
				int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			busy = true;

			// Metadata and downloads share up to 95 percent; the final report takes the bar to
			// 100.
			progressScale = 80;
			progressOffset = 0;

			sendBuffer.reset();
			sendBuffer.writeByte(CommandCode.CHECK_OUT_SIMPLE);
			sendBuffer.writeString(comment);
			sendBuffer.writeInt(eolMode);
			sendBuffer.writeInt(timeMode);
			sendBuffer.writeInt(sessionId);
			sendBuffer.writeInt(files.size());
			
			for (int i = 0; i < files.size(); i++) {
				sendBuffer.writeString(((ProjectState) files.get(i)).remotePath);
				sendBuffer.writeBoolean(((ProjectState) files.get(i)).download);
			}
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}

			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}
			
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();

			// With a zero code one record per file follows in request order: server file name,
			// check-out date, owner, status, modified and check-in times, revision, size, code and
			// message. Each date is converted to client time.
			if (idNamePair.resultCode == STATUS_OK) {
				for (int i = 0; i < files.size(); i++) {
					((ProjectState) (files.get(i))).serverFile = recvBuffer.readString();
					((ProjectState) (files.get(i))).checkOutDate = recvBuffer.readCalendar();
					adjustToLocalTime(((ProjectState) (files.get(i))).checkOutDate);
		
					((ProjectState) (files.get(i))).checkedOutBy = recvBuffer.readString();
					((ProjectState) (files.get(i))).status = recvBuffer.readInt();
					((ProjectState) (files.get(i))).modified = recvBuffer.readCalendar();
					adjustToLocalTime(((ProjectState) (files.get(i))).modified);
		
					((ProjectState) (files.get(i))).checkedIn = recvBuffer.readCalendar();
					adjustToLocalTime(((ProjectState) (files.get(i))).checkedIn);
		
					((ProjectState) (files.get(i))).revision = recvBuffer.readInt();
					((ProjectState) (files.get(i))).fileSize = recvBuffer.readInt();
					((ProjectState) (files.get(i))).resultCode = recvBuffer.readInt();
					((ProjectState) (files.get(i))).resultMessage = recvBuffer.readString();
				}
			}

			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}

			int resultCode = handleResult(idNamePair, message);
			if (resultCode != STATUS_OK) {
				busy = false;
				return idNamePair.resultCode;
			}

			// The metadata step counts as 15 percent; offset 15 with scale 80 maps downloads onto
			// 15 to 95, so half the downloads done shows 55.
			setProgressValue(15);

			progressOffset = 15;
			OperationResultList resultList = new OperationResultList();

			for (int i = 0; i < files.size(); i++) {
				OperationResult result = new OperationResult();
				result.success = ((ProjectState) (files.get(i))).resultCode == STATUS_OK;
				result.message = "Checking out " + ((ProjectState) (files.get(i))).remotePath
						+ " : " + ((ProjectState) (files.get(i))).resultMessage;

				resultList.add(result);
			}

			// Every file's check-out result is reported, successes included, before any download
			// starts.
			onOperateResultSend(resultList);

			RequestInfoList transfers = new RequestInfoList();

			for (int i = 0; i < files.size(); i++) {
				// Only files the server checked out and that the caller flagged for download are
				// fetched; index ties each transfer back to its ProjectState.
				if (((ProjectState) files.get(i)).resultCode == STATUS_OK
						&& ((ProjectState) files.get(i)).download) {
					RequestInfo transfer = new RequestInfo();
					transfer.serverFile = ((ProjectState) files.get(i)).serverFile;
					transfer.index = i;
					transfer.fileSize = ((ProjectState) files.get(i)).fileSize;
					transfer.localPath = ((ProjectState) files.get(i)).localPath;
					transfer.description = "Receiving " + ((ProjectState) files.get(i)).remotePath + " from server to client";
					transfers.add(transfer);
				}
			}
			
			if (transfers.size() > 0) {
				TransferSession session = new TransferSession();
				session.configure(serverHost, serverPort, connectType, proxyHostName,
						proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
				transferManager.startDownload(transfers, compression, false, 
						sessionId, syncMode, tempDirectory,
						session, this);
			}

			for (int i = 0; i < transfers.size(); i++) {
				int index = ((RequestInfo) transfers.get(i)).index;
				// timeMode 0 stamps each downloaded file with the current time. A read-only file
				// is made writable, stamped and made read-only again; any exception is swallowed,
				// so the item's result reflects only the download.
				if (timeMode == 0 && ((RequestInfo) transfers.get(i)).succeeded) {
					try {
						File localFile = new File(((RequestInfo) transfers.get(i)).localPath);
						if (localFile.canWrite()) {
							localFile.setLastModified(Calendar.getInstance().
									getTimeInMillis());
						}
						else {
							setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, false);
							localFile.setLastModified(Calendar.getInstance().
									getTimeInMillis());
							setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, true);
						}
					} catch (Exception e) {
					}
				}
				((ProjectState) (files.get(index))).resultCode 
					= ((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
				((ProjectState) (files.get(index))).resultMessage 
					= ((RequestInfo) transfers.get(i)).resultMessage;
			}

			// A cancel seen after downloads returns ERR_CANCELED without sending the per-file
			// codes.
			if (isCanceled()) {
				connection.close();
				transferManager.stopActiveWorkers();
				cancelled.setBoolValue(true);
				disconnect();
				busy = false;
				message.setStringValue("Canceled");
				return ERR_CANCELED;
			}
			
			setProgressValue(95);

			// This follow-up message has no command byte and no count, just one result code per
			// file in list order, so the receiving side relies on the file count from the first
			// request.
			sendBuffer.reset();
			
			for (int i = 0; i < files.size(); i++) {
				sendBuffer.writeInt(((ProjectState) files.get(i)).resultCode);
			}
			
			responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}
			
			// The reply is received so the exchange completes, but its contents are not read; the
			// call then returns STATUS_OK.
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}
			
			idNamePair.resultCode = STATUS_OK;
			idNamePair.resultMessage = "Completed";
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}

			busy = false;
			setProgressValue(100);

			return STATUS_OK;
		} catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
	}

    /**
     * Same steps and wire layout as checkOutSimple under the CHECK_OUT command, except that after
     * the final per-file codes are sent no reply is received before returning STATUS_OK.
     */
    public int checkOut(ProjectStateList files, String comment, int eolMode, int timeMode,
			TransferSettings cancelled, TransferSettings message) {
		try {
			if (files.size() == 0) {
				return STATUS_OK;
			}

			cancelled.setBoolValue(false);
			
			if (busy) {
				message.setStringValue("The system is busy. Please try later.");
				return ERR_BUSY;
			}

			if (!connection.isConnected()) {
				int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			busy = true;

			progressScale = 80;
			progressOffset = 0;

			sendBuffer.reset();
			sendBuffer.writeByte(CommandCode.CHECK_OUT);
			sendBuffer.writeString(comment);
			sendBuffer.writeInt(eolMode);
			sendBuffer.writeInt(timeMode);
			sendBuffer.writeInt(sessionId);
			sendBuffer.writeInt(files.size());
			
			for (int i = 0; i < files.size(); i++) {
				sendBuffer.writeString(((ProjectState) files.get(i)).remotePath);
				sendBuffer.writeBoolean(((ProjectState) files.get(i)).download);
			}
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}

			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}
						
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
					
			if (idNamePair.resultCode == STATUS_OK) {
				for (int i = 0; i < files.size(); i++) {
					((ProjectState) (files.get(i))).serverFile = recvBuffer.readString();
					((ProjectState) (files.get(i))).checkOutDate = recvBuffer.readCalendar();
					adjustToLocalTime(((ProjectState) (files.get(i))).checkOutDate);
		
					((ProjectState) (files.get(i))).checkedOutBy = recvBuffer.readString();
					((ProjectState) (files.get(i))).status = recvBuffer.readInt();
					((ProjectState) (files.get(i))).modified = recvBuffer.readCalendar();
					adjustToLocalTime(((ProjectState) (files.get(i))).modified);
		
					((ProjectState) (files.get(i))).checkedIn = recvBuffer.readCalendar();
					adjustToLocalTime(((ProjectState) (files.get(i))).checkedIn);
		
					((ProjectState) (files.get(i))).revision = recvBuffer.readInt();
					((ProjectState) (files.get(i))).fileSize = recvBuffer.readInt();
					((ProjectState) (files.get(i))).resultCode = recvBuffer.readInt();
					((ProjectState) (files.get(i))).resultMessage = recvBuffer.readString();
				}
			}

			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}

			int resultCode = handleResult(idNamePair, message);
			if (resultCode != STATUS_OK) {
				busy = false;
				return idNamePair.resultCode;
			}

			setProgressValue(15);

			// Offset 15 with scale 80 maps downloads onto 15 to 95.
			progressOffset = 15;
			OperationResultList resultList = new OperationResultList();

			for (int i = 0; i < files.size(); i++) {
				OperationResult result = new OperationResult();
				result.success = ((ProjectState) (files.get(i))).resultCode == STATUS_OK;
				result.message = "Checking out " + ((ProjectState) (files.get(i))).remotePath
						+ " : " + ((ProjectState) (files.get(i))).resultMessage;

				resultList.add(result);
			}

			onOperateResultSend(resultList);

			RequestInfoList transfers = new RequestInfoList();

			for (int i = 0; i < files.size(); i++) {
				if (((ProjectState) files.get(i)).resultCode == STATUS_OK
						&& ((ProjectState) files.get(i)).download) {
					RequestInfo transfer = new RequestInfo();
					transfer.serverFile = ((ProjectState) files.get(i)).serverFile;
					transfer.index = i;
					transfer.fileSize = ((ProjectState) files.get(i)).fileSize;
					transfer.localPath = ((ProjectState) files.get(i)).localPath;
					transfer.description = "Receiving " + ((ProjectState) files.get(i)).remotePath
							+ " from server to client";
					transfers.add(transfer);
				}
			}

			if (transfers.size() > 0) {
				TransferSession session = new TransferSession();
				session.configure(serverHost, serverPort, connectType, proxyHostName,
						proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
				transferManager.startDownload(transfers, compression, false, 
						sessionId, syncMode, tempDirectory,
						session, this);
			}

			for (int i = 0; i < transfers.size(); i++) {
				int index = ((RequestInfo) transfers.get(i)).index;
				if (timeMode == 0 && ((RequestInfo) transfers.get(i)).succeeded) {
					try {
						File localFile = new File(((RequestInfo) transfers.get(i)).localPath);
						if (localFile.canWrite()) {
							localFile.setLastModified(Calendar.getInstance().
									getTimeInMillis());
						}
						else {
							setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, false);
							localFile.setLastModified(Calendar.getInstance().
									getTimeInMillis());
							setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, true);
						}
					} catch (Exception e) {
					}
				}
				((ProjectState) (files.get(index))).resultCode 
					= ((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
				((ProjectState) (files.get(index))).resultMessage 
					= ((RequestInfo) transfers.get(i)).resultMessage;
			}

			if (isCanceled()) {
				connection.close();
				transferManager.stopActiveWorkers();
				cancelled.setBoolValue(true);
				disconnect();
				busy = false;
				message.setStringValue("Canceled");
				return ERR_CANCELED;
			}
			
			setProgressValue(95);

			sendBuffer.reset();
			
			// One int per file, with no command byte or count, in list order.
			for (int i = 0; i < files.size(); i++) {
				sendBuffer.writeInt(((ProjectState) files.get(i)).resultCode);
			}
			
			// Unlike checkOutSimple, no receive exchange follows this send.
			responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
				busy = false;
				return responseStatus.getState();
			}
			
			idNamePair.resultCode = STATUS_OK;
			idNamePair.resultMessage = "Completed";
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}

			busy = false;
			setProgressValue(100);

			return STATUS_OK;
		} catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
	}

    /**
     * Fetches given versions: DOWNLOAD_FILES sends path and version per item, the reply gives each
     * item's server file, size, read-only flag, times, code and comment, then transferManager
     * downloads every item the server accepted. Per-item outcomes end up in resultCode and
     * comment; the return is STATUS_OK, a code from the exchanges, or ERR_CANCELED.
     */
    public int downloadFiles(TaskInfoList itemList, int eolMode, int timeMode,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	// An empty list returns before any state changes.
	    	if (itemList.size() == 0) {
	    		return STATUS_OK;
	    	}
	    	
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;

	    	progressScale = 80;
	    	progressOffset = 0;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.DOWNLOAD_FILES);
			
	    	sendBuffer.writeInt(eolMode);
	    	sendBuffer.writeInt(timeMode);
	    	sendBuffer.writeInt(sessionId);
	    	
	    	sendBuffer.writeInt(itemList.size());
	    	
	    	for (int i = 0; i < itemList.size(); i++) {
	    		sendBuffer.writeString(((TaskInfo) itemList.get(i)).remotePath);
	    		sendBuffer.writeInt(((TaskInfo) itemList.get(i)).version);
	    	}

			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < itemList.size(); i++) {
	    			((TaskInfo) itemList.get(i)).serverFile = recvBuffer.readString();
	    			((TaskInfo) itemList.get(i)).fileSize = recvBuffer.readInt();
	    			((TaskInfo) itemList.get(i)).isReadOnly = recvBuffer.readBoolean();
	    			((TaskInfo) itemList.get(i)).modified = recvBuffer.readCalendar();
	    			adjustToLocalTime(((TaskInfo) itemList.get(i)).modified);
	    			
	    			((TaskInfo) itemList.get(i)).checkedIn = recvBuffer.readCalendar();
	    			adjustToLocalTime(((TaskInfo) itemList.get(i)).checkedIn);
	    				    			
	    			((TaskInfo) itemList.get(i)).resultCode = recvBuffer.readInt();
	    			((TaskInfo) itemList.get(i)).comment = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	int resultCode = handleResult(idNamePair, message);
	    	if (resultCode != STATUS_OK) {
	    		busy = false;
	    		return idNamePair.resultCode;
	    	}
	    	
	    	// Downloads then fill 20 to 100: offset 20 with the scale of 80 set above, so half the
	    	// downloads done maps to 60.
	    	progressOffset = 20;
	    	setProgressValue(20);
	    	
	    	OperationResultList resultList = new OperationResultList();
	    	
	    	for (int i = 0; i < itemList.size(); i++) {
	    		OperationResult result = new OperationResult();
	    		result.success = 
	    				((TaskInfo) itemList.get(i)).resultCode == STATUS_OK;
				result.message = "Getting " + ((TaskInfo) itemList.get(i)).remotePath 
						+ " from VSS server : " + ((TaskInfo) itemList.get(i)).comment;
	    		
	    		// Only failures are reported here
	    		if (!result.success) {
	    			resultList.add(result);
	    		}
	    	}
	    	
	    	onOperateResultSend(resultList);
	    	
	    	RequestInfoList transfers = new RequestInfoList();
	    	for (int i = 0; i < itemList.size(); i++) {
	    		// Every item with a zero server code is downloaded; there is no per-item download
	    		// flag here.
	    		if (((TaskInfo) itemList.get(i)).resultCode == STATUS_OK) {
	    			RequestInfo transfer = new RequestInfo();
	    			transfer.serverFile = ((TaskInfo) itemList.get(i)).serverFile;
	    			transfer.index = i;
	    			transfer.fileSize = ((TaskInfo) itemList.get(i)).fileSize;
	    			transfer.localPath = ((TaskInfo) itemList.get(i)).localPath;
	    			transfer.description = "Getting " + ((TaskInfo) itemList.get(i)).remotePath + " from server to client";
	    			transfers.add(transfer);
	    		}
	    	}
	    	// startDownload runs even when no item qualified, with an empty list.
	    	TransferSession session = new TransferSession();
			session.configure(serverHost, serverPort, connectType, proxyHostName,
					proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
	    	transferManager.startDownload(transfers,
	    			compression,
	    			false,
	    			sessionId,
	    			syncMode,
	    			tempDirectory,
	    			session,
	    			this);
	    	
	    	// After downloads a zero int goes out on the control socket; see pingServer.
	    	pingServer();
	    	
	    	// transfers.get(i).index maps back to the item; the transfer message replaces the
	    	// server comment.
	    	for (int i = 0; i < transfers.size(); i++) {
	    		if (timeMode == 0 && ((RequestInfo) transfers.get(i)).succeeded) {
	    			try {
						File localFile = new File(((RequestInfo) transfers.get(i)).localPath);
						if (localFile.canWrite()) {
							localFile.setLastModified(Calendar.getInstance().
									getTimeInMillis());
						}
						else {
							setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, false);
							localFile.setLastModified(Calendar.getInstance().
									getTimeInMillis());
							setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, true);
						}
					} catch (Exception e) {
					}
	    		}
	    	
	    		((TaskInfo) itemList.get(((RequestInfo) transfers.get(i)).index)).resultCode = 
	    				((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
	    		((TaskInfo) itemList.get(((RequestInfo) transfers.get(i)).index)).comment =
	    				((RequestInfo) transfers.get(i)).resultMessage;
	    	}
	    	
	    	if (isCanceled()) {
	    		connection.close();
	    		transferManager.stopActiveWorkers();
	    		cancelled.setBoolValue(true);
	    		disconnect();
	    		busy = false;
	    		message.setStringValue("Canceled");
	    		return ERR_CANCELED;
	    	}
	    	// STATUS_OK is returned even if some downloads failed; callers read each item's
	    	// resultCode.
	    	setProgressValue(100);
	    	busy = false;
	    	return STATUS_OK;
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Gets listed items at one version number: path, version, recursive flag, eol and time modes,
     * session id and item paths go out. Reply records, downloads and per-item results follow
     * downloadFiles, with isReadOnly forced to false because this reply has no such field. There
     * is no empty-list shortcut.
     */
    public int getFilesByVersion(String path, int versionNumber, boolean recursive,
    		TaskInfoList itemList, int eolMode, int timeMode,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILES_BY_VERSION);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeInt(versionNumber);
	    	sendBuffer.writeBoolean(recursive);
	    	sendBuffer.writeInt(eolMode);
	    	sendBuffer.writeInt(timeMode);
	    	sendBuffer.writeInt(sessionId);
	    	sendBuffer.writeInt(itemList.size());
	    	
	    	// Item paths go out without versions; the server answers one record per path.
	    	for (int i = 0; i < itemList.size(); i++) {
	    		sendBuffer.writeString(((TaskInfo) itemList.get(i)).remotePath);
	    	}

			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	// Same record as downloadFiles without the read-only flag.
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < itemList.size(); i++) {
	    			((TaskInfo) itemList.get(i)).serverFile = recvBuffer.readString();
	    			((TaskInfo) itemList.get(i)).fileSize = recvBuffer.readInt();
	    			((TaskInfo) itemList.get(i)).isReadOnly = false;
	    			((TaskInfo) itemList.get(i)).modified = recvBuffer.readCalendar();
	    			adjustToLocalTime(((TaskInfo) itemList.get(i)).modified);
	    			((TaskInfo) itemList.get(i)).checkedIn = recvBuffer.readCalendar();
	    			adjustToLocalTime(((TaskInfo) itemList.get(i)).checkedIn);
	    			((TaskInfo) itemList.get(i)).resultCode = recvBuffer.readInt();
	    			((TaskInfo) itemList.get(i)).comment = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	int resultCode = handleResult(idNamePair, message);
	    	if (resultCode != STATUS_OK) {
	    		busy = false;
	    		return idNamePair.resultCode;
	    	}
	    	
	    	// Offset 20 maps downloads onto the range above 20.
	    	progressOffset = 20;
	    	setProgressValue(20);
	    	
	    	OperationResultList resultList = new OperationResultList();
	    	for (int i = 0; i < itemList.size(); i++) {
	    		OperationResult result = new OperationResult();
	    		result.success = ((TaskInfo) itemList.get(i)).resultCode == STATUS_OK;
	    		result.message = "Getting " + ((TaskInfo) itemList.get(i)).remotePath
	    				+ " from VSS server : " + ((TaskInfo) itemList.get(i)).comment;
	    		if (!result.success) {
	    			resultList.add(result);
	    		}
	    	}
	    	
	    	onOperateResultSend(resultList);
	    	
	    	RequestInfoList transfers = new RequestInfoList();
	    	for (int i = 0; i < itemList.size(); i++) {
	    		if (((TaskInfo) itemList.get(i)).resultCode == STATUS_OK) {
	    			RequestInfo transfer = new RequestInfo();
	    			transfer.serverFile = ((TaskInfo) itemList.get(i)).serverFile;
	    			transfer.index = i;
	    			transfer.fileSize = ((TaskInfo) itemList.get(i)).fileSize;
	    			transfer.localPath = ((TaskInfo) itemList.get(i)).localPath;
	    			transfer.description = "Getting " + ((TaskInfo) itemList.get(i)).remotePath + " from server to client";
	    			transfers.add(transfer);
	    		}
	    	}
	    	TransferSession session = new TransferSession();
	    	session.configure(serverHost, serverPort, connectType, proxyHostName,
	    			proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
	    	transferManager.startDownload(transfers, compression, false, sessionId, syncMode,
	    			tempDirectory, session, this);
	    	
	    	pingServer();
	    	
	    	for (int i = 0; i < transfers.size(); i++) {
	    		if (timeMode == 0 && ((RequestInfo) transfers.get(i)).succeeded) {
	    			try {
	    				File localFile = new File(((RequestInfo) transfers.get(i)).localPath);
	    				if (localFile.canWrite()) {
	    					localFile.setLastModified(Calendar.getInstance().getTimeInMillis());
	    				}
	    				else {
	    					setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, false);
	    					localFile.setLastModified(Calendar.getInstance().getTimeInMillis());
	    					setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, true);
	    				}
	    			} catch (Exception e) {
	    			}
	    		}
	    		((TaskInfo) itemList.get(((RequestInfo) transfers.get(i)).index)).resultCode =
	    				((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
	    		((TaskInfo) itemList.get(((RequestInfo) transfers.get(i)).index)).comment =
	    				((RequestInfo) transfers.get(i)).resultMessage;
	    	}
	    	
	    	if (isCanceled()) {
	    		connection.close();
	    		transferManager.stopActiveWorkers();
	    		cancelled.setBoolValue(true);
	    		disconnect();
	    		busy = false;
	    		message.setStringValue("Canceled");
	    		return ERR_CANCELED;
	    	}
	    	setProgressValue(100);
	    	busy = false;
	    	// handleResult runs again on the first reply, returning its code and, if a cancel has
	    	// been seen since, setting message to Canceled.
	    	return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Same as getFilesByVersion but selected by date; the caller's date is copied into a new
     * Calendar before conversion, so the caller's object is left unchanged.
     */
    public int getFilesByDate(String path, Calendar date, boolean recursive,
    		TaskInfoList itemList, int eolMode, int timeMode,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILES_BY_DATE);
	    	sendBuffer.writeString(path);
	    	// Year through second are copied into a fresh instance, so adjustToServerTime shifts
	    	// the copy and not date.
	    	Calendar serverDate = Calendar.getInstance();
	    	serverDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
	    			date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
	    	adjustToServerTime(serverDate);
	    	sendBuffer.writeCalendar(serverDate);
	    	sendBuffer.writeBoolean(recursive);
	    	sendBuffer.writeInt(eolMode);
	    	sendBuffer.writeInt(timeMode);
	    	sendBuffer.writeInt(sessionId);
	    	sendBuffer.writeInt(itemList.size());
	    	
	    	for (int i = 0; i < itemList.size(); i++) {
	    		sendBuffer.writeString(((TaskInfo) itemList.get(i)).remotePath);
	    	}

			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < itemList.size(); i++) {
	    			((TaskInfo) itemList.get(i)).serverFile = recvBuffer.readString();
	    			((TaskInfo) itemList.get(i)).fileSize = recvBuffer.readInt();
	    			((TaskInfo) itemList.get(i)).isReadOnly = false;
	    			((TaskInfo) itemList.get(i)).modified = recvBuffer.readCalendar();
	    			adjustToLocalTime(((TaskInfo) itemList.get(i)).modified);
	    			((TaskInfo) itemList.get(i)).checkedIn = recvBuffer.readCalendar();
	    			adjustToLocalTime(((TaskInfo) itemList.get(i)).checkedIn);
	    			((TaskInfo) itemList.get(i)).resultCode = recvBuffer.readInt();
	    			((TaskInfo) itemList.get(i)).comment = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	int resultCode = handleResult(idNamePair, message);
	    	if (resultCode != STATUS_OK) {
	    		busy = false;
	    		return idNamePair.resultCode;
	    	}
	    	
	    	progressOffset = 20;
	    	setProgressValue(20);
	    	
	    	OperationResultList resultList = new OperationResultList();
	    	for (int i = 0; i < itemList.size(); i++) {
	    		OperationResult result = new OperationResult();
	    		result.success = ((TaskInfo) itemList.get(i)).resultCode == STATUS_OK;
	    		result.message = "Getting " + ((TaskInfo) itemList.get(i)).remotePath
	    				+ " from VSS server : " + ((TaskInfo) itemList.get(i)).comment;
	    		if (!result.success) {
	    			resultList.add(result);
	    		}
	    	}
	    	
	    	onOperateResultSend(resultList);
	    	
	    	RequestInfoList transfers = new RequestInfoList();
	    	for (int i = 0; i < itemList.size(); i++) {
	    		if (((TaskInfo) itemList.get(i)).resultCode == STATUS_OK) {
	    			RequestInfo transfer = new RequestInfo();
	    			transfer.serverFile = ((TaskInfo) itemList.get(i)).serverFile;
	    			transfer.index = i;
	    			transfer.fileSize = ((TaskInfo) itemList.get(i)).fileSize;
	    			transfer.localPath = ((TaskInfo) itemList.get(i)).localPath;
	    			transfer.description = "Getting " + ((TaskInfo) itemList.get(i)).remotePath + " from server to client";
	    			transfers.add(transfer);
	    		}
	    	}
	    	TransferSession session = new TransferSession();
	    	session.configure(serverHost, serverPort, connectType, proxyHostName,
	    			proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
	    	transferManager.startDownload(transfers, compression, false, sessionId, syncMode,
	    			tempDirectory, session, this);
	    	
	    	pingServer();
	    	
	    	for (int i = 0; i < transfers.size(); i++) {
	    		if (timeMode == 0 && ((RequestInfo) transfers.get(i)).succeeded) {
	    			try {
	    				File localFile = new File(((RequestInfo) transfers.get(i)).localPath);
	    				if (localFile.canWrite()) {
	    					localFile.setLastModified(Calendar.getInstance().getTimeInMillis());
	    				}
	    				else {
	    					setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, false);
	    					localFile.setLastModified(Calendar.getInstance().getTimeInMillis());
	    					setFileReadOnly(((RequestInfo) transfers.get(i)).localPath, true);
	    				}
	    			} catch (Exception e) {
	    			}
	    		}
	    		((TaskInfo) itemList.get(((RequestInfo) transfers.get(i)).index)).resultCode =
	    				((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
	    		((TaskInfo) itemList.get(((RequestInfo) transfers.get(i)).index)).comment =
	    				((RequestInfo) transfers.get(i)).resultMessage;
	    	}
	    	
	    	if (isCanceled()) {
	    		connection.close();
	    		transferManager.stopActiveWorkers();
	    		cancelled.setBoolValue(true);
	    		disconnect();
	    		busy = false;
	    		message.setStringValue("Canceled");
	    		return ERR_CANCELED;
	    	}
	    	setProgressValue(100);
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Adds new files: uploads every item, then sends ADD_FILES for those whose upload succeeded,
     * each with its index, remote name, file type and keep-checked-out flag. Add dates, codes and
     * messages are written into the FileRecords, and committed turns true once the add request is
     * sent.
     */
    public int addFiles(AddList addList, String comment, int eolMode,
    		TransferSettings committed, TransferSettings cancelled, TransferSettings message) {
    	try {
	    	// An empty list returns before the holders are reset.
	    	if (addList.size() == 0) {
	    		return STATUS_OK;
	    	}
	    	
	    	cancelled.setBoolValue(false);
	    	committed.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	// Uploads take 0 to 90 percent; the add request takes the rest.
	    	progressScale = 90;
	    	progressOffset = 0;
	    	
	    	RequestInfoList transfers = new RequestInfoList();
	    	// Every item is uploaded, with no unchanged filter as in check-in, so transfers.get(i)
	    	// lines up with addList.get(i).
	    	for (int i = 0; i < addList.size(); i++) {
	    		RequestInfo transfer = new RequestInfo();
	    		transfer.index = i;
	    		transfer.localPath = ((FileRecord) addList.get(i)).localPath;
	    		transfer.fileSize = ((FileRecord) addList.get(i)).size;
	    		transfer.description = "Sending " + ((FileRecord) addList.get(i)).localPath + " to server";
	    		transfers.add(transfer);
	    	}
	    	
	    	TransferSession session = new TransferSession();
	    	session.configure(serverHost, serverPort, connectType, proxyHostName,
	    			proxyPort, proxyAuth, proxyUser, proxyPassword, sessionKey, rootCertPath);
	    	transferManager.startUpload(transfers, compression, false, sessionId, syncMode,
	    			tempDirectory, session, this);
	    	
	    	// Position i is used directly, relying on the one-to-one order built above.
	    	for (int i = 0; i < addList.size(); i++) {
	    		((FileRecord) addList.get(i)).resultCode =
	    				((RequestInfo) transfers.get(i)).succeeded ? STATUS_OK : FILE_FAILED;
	    		((FileRecord) addList.get(i)).resultMessage = ((RequestInfo) transfers.get(i)).resultMessage;
	    	}
	    	
	    	// A cancel during uploads returns before any add request, so nothing is added on the
	    	// server.
	    	if (isCanceled()) {
	    		connection.close();
	    		transferManager.stopActiveWorkers();
	    		cancelled.setBoolValue(true);
	    		disconnect();
	    		busy = false;
	    		message.setStringValue("Canceled");
	    		return ERR_CANCELED;
	    	}
	    	
	    	// Scale 90 and offset 0 put the bar at 90.
	    	setProgressPercent(100);
	    	
	    	AddRequestList requests = new AddRequestList();
	    	for (int i = 0; i < transfers.size(); i++) {
	    		if (((FileRecord) addList.get(i)).resultCode == STATUS_OK) {
	    			AddRequest request = new AddRequest();
	    			// Placeholder result: if the server's overall code is not zero, no per-item
	    			// records are read, so each requested item keeps code 1 and this message when
	    			// copied back.
	    			request.resultCode = 1;
	    			request.resultMessage = "Error occured";
	    			request.index = i;
	    			request.fileType = ((FileRecord) addList.get(i)).fileType;
	    			request.keepCheckedOut = ((FileRecord) addList.get(i)).keepCheckedOut;
	    			request.name = ((FileRecord) addList.get(i)).remotePath;
	    			requests.add(request);
	    		}
	    	}
	    	
	    	// With no successful upload no add request is sent: the call returns STATUS_OK with
	    	// busy cleared, and each item keeps FILE_FAILED from its transfer.
	    	if (requests.size() == 0) {
	    		busy = false;
	    		return STATUS_OK;
	    	}
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.ADD_FILES);
	    	sendBuffer.writeString(comment);
	    	sendBuffer.writeInt(eolMode);
	    	sendBuffer.writeInt(sessionId);
	    	sendBuffer.writeInt(requests.size());
	    	for (int i = 0; i < requests.size(); i++) {
	    		sendBuffer.writeInt(((AddRequest) requests.get(i)).index);
	    		sendBuffer.writeString(((AddRequest) requests.get(i)).name);
	    		sendBuffer.writeInt(((AddRequest) requests.get(i)).fileType);
	    		sendBuffer.writeBoolean(((AddRequest) requests.get(i)).keepCheckedOut);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			// As in check-in, committed is set before the reply is received.
			committed.setBoolValue(true);
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				// Records arrive in request order, one per AddRequest: add date, code and message.
				for (int i = 0; i < requests.size(); i++) {
					((AddRequest) requests.get(i)).addDate = recvBuffer.readCalendar();
					adjustToLocalTime(((AddRequest) requests.get(i)).addDate);
					((AddRequest) requests.get(i)).resultCode = recvBuffer.readInt();
					((AddRequest) requests.get(i)).resultMessage = recvBuffer.readString();
				}
			}
			
			// index maps each request back to its FileRecord; items never requested keep their
			// upload result.
			for (int i = 0; i < requests.size(); i++) {
				int index = ((AddRequest) requests.get(i)).index;
				((FileRecord) addList.get(index)).addDate = ((AddRequest) requests.get(i)).addDate;
				((FileRecord) addList.get(index)).resultCode = ((AddRequest) requests.get(i)).resultCode;
				((FileRecord) addList.get(index)).resultMessage = ((AddRequest) requests.get(i)).resultMessage;
			}
			
			OperationResultList resultList = new OperationResultList();
			// Only requested items are reported; failed uploads are not listed.
			for (int i = 0; i < requests.size(); i++) {
				OperationResult result = new OperationResult();
				int index = ((AddRequest) requests.get(i)).index;
				result.success = ((FileRecord) addList.get(index)).resultCode == STATUS_OK;
				result.message = "Adding " + ((FileRecord) addList.get(index)).localPath + " : "
						+ ((FileRecord) addList.get(index)).resultMessage;
				resultList.add(result);
			}
			
			onOperateResultSend(resultList);
			setProgressValue(100);
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Undoes check-outs by name in one request; with a zero code each item gets its modified time,
     * owner, item count, code and message in list order. committed turns true once the request is
     * sent.
     */
    public int undoCheckOut(UndoCheckOutList undoList, TransferSettings committed,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	// An empty list returns STATUS_OK before any holder is touched.
	    	if (undoList.size() == 0) {
	    		return STATUS_OK;
	    	}
	    	
	    	cancelled.setBoolValue(false);
	    	committed.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.UNDO_CHECK_OUT);
	    	sendBuffer.writeInt(undoList.size());
	    	for (int i = 0; i < undoList.size(); i++) {
	    		sendBuffer.writeString(((UndoCheckOutItem) undoList.get(i)).name);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			committed.setBoolValue(true);
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				for (int i = 0; i < undoList.size(); i++) {
					((UndoCheckOutItem) undoList.get(i)).modified = recvBuffer.readCalendar();
					adjustToLocalTime(((UndoCheckOutItem) undoList.get(i)).modified);
					((UndoCheckOutItem) undoList.get(i)).owner = recvBuffer.readString();
					((UndoCheckOutItem) undoList.get(i)).itemCount = recvBuffer.readInt();
					((UndoCheckOutItem) undoList.get(i)).resultCode = recvBuffer.readInt();
					((UndoCheckOutItem) undoList.get(i)).resultMessage = recvBuffer.readString();
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Asks the server about candidate paths before adding: each path goes out with its enabled
     * flag, and on success four flags come back per item in list order. No empty-list shortcut.
     */
    public int checkBeforeAdd(StatusFlagsList itemList, TransferSettings cancelled,
    		TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
    		
	    	if (!connection.isConnected()) {
		    	int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
		    	if (result != STATUS_OK) {
		    		return result;
		    	}
	    	}
	    	
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.CHECK_BEFORE_ADD);
	    	sendBuffer.writeInt(itemList.size());
	    	
	    	for (int i = 0; i < itemList.size(); i++) {
	    		sendBuffer.writeString(((StatusFlags) itemList.get(i)).path);
	    		sendBuffer.writeBoolean(((StatusFlags) itemList.get(i)).enabled);
	    	}

	    	ResponseStatus responseStatus = sendBuffer.exchange(connection);
	    	checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < itemList.size(); i++) {
	    			((StatusFlags) itemList.get(i)).exists = recvBuffer.readBoolean();
	    			((StatusFlags) itemList.get(i)).deleted = recvBuffer.readBoolean();
	    			((StatusFlags) itemList.get(i)).excluded = recvBuffer.readBoolean();
	    			((StatusFlags) itemList.get(i)).dirty = recvBuffer.readBoolean();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Purges deleted items by path; a zero overall code is followed by one code and message per
     * item in list order.
     */
    public int purgeDeletedItems(PurgeList purgeList,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.PURGE_DELETED_ITEMS);
	    	sendBuffer.writeInt(purgeList.size());
	    	for (int i = 0; i < purgeList.size(); i++) {
	    		sendBuffer.writeString(((PurgeItem) purgeList.get(i)).path);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < purgeList.size(); i++) {
	    			((PurgeItem) purgeList.get(i)).resultCode = recvBuffer.readInt();
	    			((PurgeItem) purgeList.get(i)).resultMessage = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Recovers deleted items by path; each record gives a date, converted to client time before
     * being stored, then a code and message.
     */
    public int recoverDeletedItems(RecoverItemList recoverList,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.RECOVER_DELETED_ITEMS);
	    	sendBuffer.writeInt(recoverList.size());
	    	
	    	for (int i = 0; i < recoverList.size(); i++) {
	    		sendBuffer.writeString(((RecoverItem) recoverList.get(i)).path);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < recoverList.size(); i++) {
	    			Calendar stamp = recvBuffer.readCalendar();
	    			adjustToLocalTime(stamp);
					((RecoverItem) recoverList.get(i)).date = stamp;
	    			((RecoverItem) recoverList.get(i)).resultCode = recvBuffer.readInt();
	    			((RecoverItem) recoverList.get(i)).resultMessage = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}

    }

    /**
     * Removes items by path; destroy goes out ahead of the list. Per-item codes and messages
     * follow in order on success.
     */
    public int removeFiles(NamedItemList removeList, boolean destroy,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.REMOVE_FILES);
	    	sendBuffer.writeBoolean(destroy);
	    	sendBuffer.writeInt(removeList.size());
	    	for (int i = 0; i < removeList.size(); i++) {
	    		sendBuffer.writeString(((NamedItem) removeList.get(i)).path);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < removeList.size(); i++) {
	    			((NamedItem) removeList.get(i)).resultCode = recvBuffer.readInt();
	    			((NamedItem) removeList.get(i)).resultMessage = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Queries check-out status per path: whether it exists, whether this user has it checked out,
     * the latest version and the checked-out version, in list order.
     */
    public int getFileStatus(CheckOutStateList statusList,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_STATUS);
	    	sendBuffer.writeInt(statusList.size());
	    	for (int i = 0; i < statusList.size(); i++) {
	    		sendBuffer.writeString(((CheckOutState) statusList.get(i)).path);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < statusList.size(); i++) {
	    			((CheckOutState) statusList.get(i)).exists = recvBuffer.readBoolean();
	    			((CheckOutState) statusList.get(i)).checkedOutByMe = recvBuffer.readBoolean();
	    			((CheckOutState) statusList.get(i)).latestVersion = recvBuffer.readInt();
	    			((CheckOutState) statusList.get(i)).checkedOutVersion = recvBuffer.readInt();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Compares local copies with server versions: each entry sends path, version and whether a
     * local copy exists, and the reply overwrites version with the server's value and adds
     * ownership, binary flag, size, a 16-byte digest, user and text.
     */
    public int getFileVersions(VersionQueryItemList versionList, int eolMode,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_VERSIONS);
	    	sendBuffer.writeInt(eolMode);
	    	sendBuffer.writeInt(versionList.size());
	    	for (int i = 0; i < versionList.size(); i++) {
	    		sendBuffer.writeString(((VersionQueryItem) versionList.get(i)).path);
	    		sendBuffer.writeInt(((VersionQueryItem) versionList.get(i)).version);
	    		sendBuffer.writeBoolean(((VersionQueryItem) versionList.get(i)).localCopyExists);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < versionList.size(); i++) {
	    			((VersionQueryItem) versionList.get(i)).resultCode = recvBuffer.readInt();
	    			((VersionQueryItem) versionList.get(i)).version = recvBuffer.readInt();
	    			((VersionQueryItem) versionList.get(i)).checkedOutByMe = recvBuffer.readBoolean();
	    			((VersionQueryItem) versionList.get(i)).binary = recvBuffer.readBoolean();
	    			((VersionQueryItem) versionList.get(i)).fileSize = recvBuffer.readInt();
	    			// Reads exactly 16 bytes into the item's existing md5 array, which must
	    			// already hold at least 16 bytes.
	    			recvBuffer.readBytes(((VersionQueryItem) versionList.get(i)).md5, 16);
	    			((VersionQueryItem) versionList.get(i)).user = recvBuffer.readString();
	    			((VersionQueryItem) versionList.get(i)).resultText = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Gets file types for paths; the types list is sized by the server's count, not by
     * paths.size().
     */
    public int getFileTypes(StringList paths, ByteList types,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_TYPES);
	    	sendBuffer.writeInt(paths.size());
	    	for (int i = 0; i < paths.size(); i++) {
	    		sendBuffer.writeString((String) paths.get(i));
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			// types is emptied before the result check, so a failed call leaves it empty.
			types.clear();
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		int count = recvBuffer.readInt();
	    		for (int i = 0; i < count; i++) {
	    			types.add(new Byte(recvBuffer.readByte()));
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Per path: whether it is under version control and who has it checked out.
     */
    public int checkPaths(PathStatusList pathList,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.CHECK_PATHS);
	    	sendBuffer.writeInt(pathList.size());
	    	for (int i = 0; i < pathList.size(); i++) {
	    		sendBuffer.writeString(((PathStatus) pathList.get(i)).path);
	    	}
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		for (int i = 0; i < pathList.size(); i++) {
	    			((PathStatus) pathList.get(i)).isControlled = recvBuffer.readBoolean();
	    			((PathStatus) pathList.get(i)).checkedOutBy = recvBuffer.readString();
	    		}
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Locks a project; on success one int goes into lockResult, which otherwise keeps its value.
     */
    public int lockProject(String projectPath, TransferSettings lockResult,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LOCK_PROJECT);
	    	sendBuffer.writeString(projectPath);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		lockResult.setIntValue(recvBuffer.readInt());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }
    
    /**
     * On success exists receives the server's flag; on failure it keeps its previous value.
     */
    public int projectExists(String projectPath, TransferSettings exists,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.PROJECT_EXISTS);
	    	sendBuffer.writeString(projectPath);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		exists.setBoolValue(recvBuffer.readBoolean());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Fills counts, last modification time and last committer for a project. modTime is a
     * caller-owned Calendar updated in place: its millis come from the reply and are then
     * converted to client time.
     */
    public int getProjectDetails(String projectPath,
			TransferSettings projects, TransferSettings folders,
			TransferSettings files, TransferSettings lockedFiles,
			TransferSettings checkedOutFiles, Calendar modTime,
			TransferSettings lastCommitUser,
			TransferSettings cancelled, TransferSettings message) {
		try {
			cancelled.setBoolValue(false);
			
			if (busy) {
				message.setStringValue("The system is busy. Please try later.");
				return ERR_BUSY;
			}
			
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
		    	if (result != STATUS_OK) {
		    		return result;
		    	}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_PROJECT_DETAILS);
	    	sendBuffer.writeString(projectPath);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		projects.setIntValue(recvBuffer.readInt());
	    		folders.setIntValue(recvBuffer.readInt());
	    		files.setIntValue(recvBuffer.readInt());
	    		lockedFiles.setIntValue(recvBuffer.readInt());
	    		checkedOutFiles.setIntValue(recvBuffer.readInt());
	    		modTime.setTimeInMillis(recvBuffer.readCalendar().getTimeInMillis());
	    		adjustToLocalTime(modTime);
	    		lastCommitUser.setStringValue(recvBuffer.readString());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
	}
    
    /**
     * File properties: type string, version, modified time written into the caller's Calendar and
     * converted, size and comment.
     */
    public int getFileProperties(String path, TransferSettings fileType,
    		TransferSettings version, Calendar modified, TransferSettings size, TransferSettings comment,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
			if (!connection.isConnected()) {
				int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_PROPERTIES);
	    	sendBuffer.writeString(path);
	    			    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		fileType.setStringValue(recvBuffer.readString());
	    		version.setIntValue(recvBuffer.readInt());
	    		modified.setTimeInMillis(recvBuffer.readCalendar().getTimeInMillis());
	    		adjustToLocalTime(modified);
	    		size.setIntValue(recvBuffer.readInt());
	    		comment.setStringValue(recvBuffer.readString());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }
    
    /**
     * Applies a label; labelDate is output only, set from the reply and converted to client time.
     */
    public int applyLabel(String path, String label,
    		String comment, Calendar labelDate, TransferSettings cancelled,
    		TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.APPLY_LABEL);
	    	
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(label);
	    	sendBuffer.writeString(comment);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		labelDate.setTimeInMillis(recvBuffer.readCalendar().getTimeInMillis());
	    		adjustToLocalTime(labelDate);
	    	}

	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Unpins a file; date and version are outputs filled from the reply.
     */
    public int unpinFile(String path, Calendar date, 
    		TransferSettings version, TransferSettings cancelled,
    		TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.UNPIN_FILE);
	    	sendBuffer.writeString(path);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		date.setTimeInMillis(recvBuffer.readCalendar().getTimeInMillis());
	    		adjustToLocalTime(date);
	    		version.setIntValue(recvBuffer.readInt());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Lists check-outs under path. withLabels is set true before anything else, so the decode
     * below depends only on the result code; checkOuts is cleared even when the call fails.
     */
    public int listCheckOuts(String path, CheckOutRecordList checkOuts, TransferSettings count,
    		TransferSettings withLabels, TransferSettings cancelled,
    		TransferSettings message) {
    	withLabels.setBoolValue(true);
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
				int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LIST_CHECK_OUTS);
	    	sendBuffer.writeString(path);
	    			    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
			checkOuts.clear();
			
	    	if (idNamePair.resultCode == STATUS_OK && withLabels.getBoolValue()) {
    			// A group count leads the records; each gives user, folder, machine, date
    			// converted to client time, version and comment. A trailing int after the records
    			// goes into count.
    			int numGroups = recvBuffer.readInt();
    			
    			for (int i = 0; i < numGroups; i++) {
    				CheckOutRecord sessionInfo = new CheckOutRecord();
    			
    				sessionInfo.user = recvBuffer.readString();
    				sessionInfo.folder = recvBuffer.readString();
    				sessionInfo.machine = recvBuffer.readString();
    				sessionInfo.date = recvBuffer.readCalendar();
    				adjustToLocalTime(sessionInfo.date);
    				sessionInfo.version = recvBuffer.readInt();
    				sessionInfo.comment = recvBuffer.readString();
				
    				checkOuts.add(sessionInfo);
    			}
    			
				count.setIntValue(recvBuffer.readInt());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }
    
    /**
     * Changes the password; on success loginPassword is updated so later relogins through
     * connectIfNeeded send the new one.
     */
    public int setNewPassword(String newPassword,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.SET_NEW_PASSWORD);
	    	sendBuffer.writeString(newPassword);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		loginPassword = newPassword;
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Branches a file at the given date-time, sent as text rather than a converted Calendar;
     * commitTime and itemType are outputs.
     */
    public int branchFile(String path, String dateTime,
    		Calendar commitTime, TransferSettings itemType,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
			if (!connection.isConnected()) {
				int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
				if (result != STATUS_OK) {
					return result;
				}
			}
			
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.BRANCH_FILE);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(dateTime);
			
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		commitTime.setTimeInMillis(recvBuffer.readCalendar().getTimeInMillis());
	    		adjustToLocalTime(commitTime);
	    		itemType.setIntValue(recvBuffer.readInt());
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
		catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Pins a file at version; the server returns a date written into the caller's Calendar and
     * converted to client time.
     */
    public int pinFile(String path, int version,
    		Calendar date, TransferSettings cancelled,
    		TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.PIN_FILE);
	    	
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeInt(version);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
	    	
	    	if (idNamePair.resultCode == STATUS_OK) {
	    		date.setTimeInMillis(recvBuffer.readCalendar().getTimeInMillis());
	    		adjustToLocalTime(date);
	    	}
	    	
	    	if (isCanceled()) {
	    		cancelled.setBoolValue(true);
	    	}
	    	
	    	busy = false;
	    	return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Unlocks a project; allFiles goes out as a string after the path, and on success one int goes
     * into unlockResult.
     */
    public int unlockProject(String projectPath,
    		String allFiles, TransferSettings unlockResult, TransferSettings cancelled,
    		TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.UNLOCK_PROJECT);
	    	
	    	sendBuffer.writeString(projectPath);
	    	sendBuffer.writeString(allFiles);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();	
			
			if (idNamePair.resultCode == STATUS_OK) {
				unlockResult.setIntValue(recvBuffer.readInt());				
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}			
						
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);        		
    	}
    }

    /**
     * Lists name and value pairs into two parallel lists, cleared before the result check so a
     * failed call leaves both empty. The loop counter is a long compared with the received count;
     * a zero or negative count reads nothing.
     */
    public int listWebProjects(StringList names, StringList values,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LIST_WEB_PROJECTS);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			names.clear();
			values.clear();
			if (idNamePair.resultCode == STATUS_OK) {
				long count = recvBuffer.readInt();
				for (long i = 0L; i < count; i += 1L) {
					String name = recvBuffer.readString();
					String value = recvBuffer.readString();
					names.add(name);
					values.add(value);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Sub-project names; projects is cleared only on success, so a failure leaves its earlier
     * contents.
     */
    public int listSubProjects(String projectPath, StringList projects,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LIST_SUB_PROJECTS);
	    	sendBuffer.writeString(projectPath);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				projects.clear();
				for (int i = 0; i < count; i++) {
					projects.add(recvBuffer.readString());
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Project history between fromDate and toDate for a user. The two Calendars are shifted to
     * server time in place and not restored, so the caller gets them back changed; passing the
     * same objects to a second call shifts them again.
     */
    public int getProjectHistory(String path, boolean recursive, boolean includeLabels,
    		HistoryList history, String user, Calendar fromDate, Calendar toDate,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_PROJECT_HISTORY);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeBoolean(recursive);
	    	sendBuffer.writeBoolean(includeLabels);
	    	sendBuffer.writeString(user);
	    	adjustToServerTime(fromDate);
	    	sendBuffer.writeCalendar(fromDate);
	    	adjustToServerTime(toDate);
	    	sendBuffer.writeCalendar(toDate);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			// Each entry: name, project flag, version, user, date converted to client time,
			// action, comment, label and label comment.
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				history.clear();
				for (int i = 0; i < count; i++) {
					HistoryEntry entry = new HistoryEntry();
					entry.name = recvBuffer.readString();
					entry.isProject = recvBuffer.readBoolean();
					entry.versionNumber = recvBuffer.readInt();
					entry.user = recvBuffer.readString();
					entry.date = recvBuffer.readCalendar();
					adjustToLocalTime(entry.date);
					entry.action = recvBuffer.readString();
					entry.comment = recvBuffer.readString();
					entry.label = recvBuffer.readString();
					entry.labelComment = recvBuffer.readString();
					history.add(entry);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * File history with the same in-place shift of fromDate and toDate. The reply starts with a
     * binary flag, then entries of version, user, date, action, comment, label, label comment,
     * label flag and one more boolean.
     */
    public int getFileHistory(String path, TransferSettings isBinary, FileHistoryList history,
    		String user, Calendar fromDate, Calendar toDate,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_HISTORY);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(user);
	    	adjustToServerTime(fromDate);
	    	sendBuffer.writeCalendar(fromDate);
	    	adjustToServerTime(toDate);
	    	sendBuffer.writeCalendar(toDate);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				isBinary.setBoolValue(recvBuffer.readBoolean());
				int count = recvBuffer.readInt();
				history.clear();
				for (long i = 0L; i < count; i += 1L) {
					FileHistoryEntry entry = new FileHistoryEntry();
					entry.version = recvBuffer.readInt();
					entry.user = recvBuffer.readString();
					entry.date = recvBuffer.readCalendar();
					adjustToLocalTime(entry.date);
					entry.action = recvBuffer.readString();
					entry.comment = recvBuffer.readString();
					entry.label = recvBuffer.readString();
					entry.labelComment = recvBuffer.readString();
					entry.isLabel = recvBuffer.readBoolean();
					recvBuffer.readBoolean(); // pinned: FileHistoryEntry does not keep it
					history.add(entry);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Names and type bytes arrive as pairs into two parallel lists, cleared only on success.
     */
    public int listEntryTypes(String projectPath, StringList names, ByteList types,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LIST_ENTRY_TYPES);
	    	sendBuffer.writeString(projectPath);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				long count = recvBuffer.readInt();
				names.clear();
				types.clear();
				for (long i = 0L; i < count; i += 1L) {
					String name = recvBuffer.readString();
					Byte type = new Byte(recvBuffer.readByte());
					names.add(name);
					types.add(type);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * File names under a project; files is cleared before the result check, so a failed call
     * leaves it empty.
     */
    public int listFiles(String projectPath, StringList files,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LIST_FILES);
	    	sendBuffer.writeString(projectPath);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			files.clear();
			if (idNamePair.resultCode == STATUS_OK) {
				long count = recvBuffer.readInt();
				for (long i = 0L; i < count; i += 1L) {
					files.add(recvBuffer.readString());
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Database aliases; the list is cleared before the result check, so a failed call leaves it
     * empty.
     */
    public int listDatabases(StringList aliases,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.LIST_DATABASES);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			aliases.clear();
			if (idNamePair.resultCode == STATUS_OK) {
				long count = recvBuffer.readInt();
				for (long i = 0L; i < count; i += 1L) {
					aliases.add(recvBuffer.readString());
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Changes since a date; since is shifted to server time in place. Each change gives path,
     * project flag and change type.
     */
    public int getChanges(String projectPath, boolean recursive, Calendar since, ChangeList changes,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_CHANGES);
	    	sendBuffer.writeString(projectPath);
	    	sendBuffer.writeBoolean(recursive);
	    	adjustToServerTime(since);
	    	sendBuffer.writeCalendar(since);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				changes.clear();
				for (int i = 0; i < count; i++) {
					ChangeEntry entry = new ChangeEntry();
					entry.path = recvBuffer.readString();
					entry.isProject = recvBuffer.readBoolean();
					entry.changeType = recvBuffer.readInt();
					changes.add(entry);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Items under a project; includeDeleted goes out after the path. Each item carries name,
     * project flag and three ints stored as firstProject, firstFile and nextSibling; items is
     * cleared only on success.
     */
    public int getProjectItems(String projectPath, boolean includeDeleted, SubItemList items,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_PROJECT_ITEMS);
	    	sendBuffer.writeString(projectPath);
	    	sendBuffer.writeBoolean(includeDeleted);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				items.clear();
				for (int i = 0; i < count; i++) {
					SubItemNode item = new SubItemNode();
					item.name = recvBuffer.readString();
					item.isProject = recvBuffer.readBoolean();
					item.firstProject = recvBuffer.readInt();
					item.firstFile = recvBuffer.readInt();
					item.nextSibling = recvBuffer.readInt();
					items.add(item);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * depth and files go out as ints after the path; each entry gives name, project flag, modified
     * time converted to client time, description, attributes, status and three further ints.
     */
    public int getProjectTree(String path, int depth, int files, FileCheckInfoList entries,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_PROJECT_TREE);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeInt(depth);
	    	sendBuffer.writeInt(files);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				entries.clear();
				for (int i = 0; i < count; i++) {
					FileCheckInfo entry = new FileCheckInfo();
					entry.name = recvBuffer.readString();
					entry.isProject = recvBuffer.readBoolean();
					entry.modifiedTime = recvBuffer.readCalendar();
					adjustToLocalTime(entry.modifiedTime);
					entry.description = recvBuffer.readString();
					entry.attributes = recvBuffer.readInt();
					entry.status = recvBuffer.readInt();
					entry.fileListHead = recvBuffer.readInt();
					entry.folderListHead = recvBuffer.readInt();
					entry.nextIndex = recvBuffer.readInt();
					entries.add(entry);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * versions is appended to, not cleared; each entry has path, project flag, size, a 16-byte
     * digest read into the entry's md5 array, user, version, binary flag and checked-out-by-me
     * flag.
     */
    public int getFileVersionsByNumber(String path, int versionNumber, boolean recursive,
    		ProjectItemList versions, int options,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_VERSIONS_BY_NUMBER);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeInt(versionNumber);
	    	sendBuffer.writeBoolean(recursive);
	    	sendBuffer.writeInt(options);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				for (int i = 0; i < count; i++) {
					ProjectItem entry = new ProjectItem();
					entry.path = recvBuffer.readString();
					entry.isProject = recvBuffer.readBoolean();
					entry.fileSize = recvBuffer.readInt();
					recvBuffer.readBytes(entry.md5, 16);
					entry.user = recvBuffer.readString();
					entry.version = recvBuffer.readInt();
					entry.isBinary = recvBuffer.readBoolean();
					entry.checkedOutByMe = recvBuffer.readBoolean();
					versions.add(entry);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Same as getFileVersionsByNumber but selected by date; the date is copied into a new Calendar
     * before being shifted, so the caller's object stays as given.
     */
    public int getFileVersionsByDate(String path, Calendar date, boolean recursive,
    		ProjectItemList versions, int options,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.GET_FILE_VERSIONS_BY_DATE);
	    	sendBuffer.writeString(path);
	    	Calendar serverDate = Calendar.getInstance();
	    	serverDate.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
	    			date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
	    	adjustToServerTime(serverDate);
	    	sendBuffer.writeCalendar(serverDate);
	    	sendBuffer.writeBoolean(recursive);
	    	sendBuffer.writeInt(options);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (idNamePair.resultCode == STATUS_OK) {
				int count = recvBuffer.readInt();
				for (int i = 0; i < count; i++) {
					ProjectItem entry = new ProjectItem();
					entry.path = recvBuffer.readString();
					entry.isProject = recvBuffer.readBoolean();
					entry.fileSize = recvBuffer.readInt();
					recvBuffer.readBytes(entry.md5, 16);
					entry.user = recvBuffer.readString();
					entry.version = recvBuffer.readInt();
					entry.isBinary = recvBuffer.readBoolean();
					entry.checkedOutByMe = recvBuffer.readBoolean();
					versions.add(entry);
				}
			}
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Renames an item; the reply has only the code and message.
     */
    public int renameItem(String path, String newName,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.RENAME_ITEM);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(newName);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Shares a file into target with keepSource and comment; only code and message come back.
     */
    public int shareFile(String path, String target, boolean keepSource, String comment,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.SHARE_FILE);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(target);
	    	sendBuffer.writeBoolean(keepSource);
	    	sendBuffer.writeString(comment);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Shares or branches an item into target, optionally recursively; only code and message come
     * back.
     */
    public int shareItem(String path, String target, boolean branch, boolean recursive, String comment,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.SHARE_ITEM);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(target);
	    	sendBuffer.writeBoolean(branch);
	    	sendBuffer.writeBoolean(recursive);
	    	sendBuffer.writeString(comment);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Moves an item under target; only code and message come back.
     */
    public int moveItemTo(String path, String target,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.MOVE_ITEM_TO);
	    	sendBuffer.writeString(path);
	    	sendBuffer.writeString(target);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

    /**
     * Sends the project path and the enabled flag; only code and message come back.
     */
    public int deployProject(String projectPath, boolean enabled,
    		TransferSettings cancelled, TransferSettings message) {
    	try {
	    	cancelled.setBoolValue(false);
	    	
	    	if (busy) {
	    		message.setStringValue("The system is busy. Please try later.");
	    		return ERR_BUSY;
	    	}
	    	
	    	if (!connection.isConnected()) {
	    		int result = connectIfNeeded(loginUser, loginPassword, loginAlias,
		    			cancelled, message);
	    		if (result != STATUS_OK) {
	    			return result;
	    		}
	    	}
	    	
	    	busy = true;
	    	sendBuffer.reset();
	    	sendBuffer.writeByte(CommandCode.DEPLOY_PROJECT);
	    	sendBuffer.writeString(projectPath);
	    	sendBuffer.writeBoolean(enabled);
	    	
			ResponseStatus responseStatus = sendBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
			
			responseStatus = recvBuffer.exchange(connection);
			checkReply(responseStatus, cancelled, message);
			if (!responseStatus.isOk()) {
	        	busy = false;
	    		return responseStatus.getState();
	    	}
	    	
			IdNamePair idNamePair = new IdNamePair();
			idNamePair.resultCode = recvBuffer.readInt();
			idNamePair.resultMessage = recvBuffer.readString();
			
			if (isCanceled()) {
				cancelled.setBoolValue(true);
			}
			
			busy = false;
			return handleResult(idNamePair, message);
    	}
    	catch(BufferUnderflowException ex) {
        	busy = false;
        	IdNamePair idNamePair = new IdNamePair();
        	idNamePair.resultCode = -10001;
        	idNamePair.resultMessage = "Socket buffer error.";
            return handleResult(idNamePair, message);
    	}
    }

	// Sets the status message for a send/receive result and drops the connection on failure
	private void checkReply(ResponseStatus status, TransferSettings cancelled, TransferSettings message) {
		// A good status still runs disconnect, which clears cancelRequested and the stop request,
		// so the caller's later isCanceled checks see only a cancel issued after this exchange.
		if (status.isOk()) {
			message.setStringValue("Completed");
			disconnect();
			return;
		}
		switch (status.getState()) {
		// 11001 and 11002 are socket failures, 11003 a cancel that also sets the caller's
		// cancelled holder; any other state gets the generic text.
		case 11001:
			message.setStringValue("Socket is closed by server");
			break;
		case 11002:
			message.setStringValue("Socket error occured");
			break;
		case 11003:
			cancelled.setBoolValue(true);
			message.setStringValue("Canceled");
			break;
		default:
			message.setStringValue("Socket error occured");
			break;
		}
		// A failure drops the socket and stops transfer workers, so the next operation goes
		// through connectIfNeeded and logs in again.
		connection.close();
		transferManager.stopActiveWorkers();
		disconnect();
	}

	// Transfer parameters for the current sync mode
	private void getTransferSettings(TransferSettings threadCount, TransferSettings blockSize,
			TransferSettings compressThreshold, TransferSettings compressed) {
		// Mode 1: five threads, 1048576-byte blocks, threshold 524288 (half a block), compressed.
		// Mode 2: five threads, 262144-byte blocks, threshold 131072, compressed. Any other mode:
		// five threads, 1048576-byte blocks, threshold 0, uncompressed.
		switch (syncMode) {
		case 1:
			threadCount.setIntValue(5);
			blockSize.setIntValue(1048576);
			compressThreshold.setIntValue(blockSize.getIntValue() / 2);
			compressed.setBoolValue(true);
			return;
		case 2:
			threadCount.setIntValue(5);
			blockSize.setIntValue(262144);
			compressThreshold.setIntValue(blockSize.getIntValue() / 2);
			compressed.setBoolValue(true);
			return;
		default:
			threadCount.setIntValue(5);
			blockSize.setIntValue(1048576);
			compressThreshold.setIntValue(0);
			compressed.setBoolValue(false);
			return;
		}
	}

	// Makes the file read-only, or writable by replacing it with a fresh copy of itself
	private void setFileReadOnly(String path, boolean readOnly) {
		File file = new File(path);
		// Missing paths and directories are ignored.
		if (!file.exists() || !file.isFile()) {
			return;
		}
		if (readOnly) {
			file.setReadOnly();
			return;
		}
		try {
			// Making a file writable rebuilds it: its bytes go to a temp file, the original is
			// deleted and recreated empty, and the bytes are copied back, so the new file gets
			// default permissions. The last-modified time saved first is restored at the end, and
			// IOExceptions are ignored.
			long lastModified = file.lastModified();
			long currentTimeMillis = System.currentTimeMillis();
			// The current millis go into the prefix; createTempFile adds its own unique part to
			// the name.
			File tempFile = File.createTempFile("~~~saw" + String.valueOf(currentTimeMillis), ".TMP");
			copyFile(file, tempFile);
			file.delete();
			file.createNewFile();
			copyFile(tempFile, file);
			tempFile.delete();
			file.setLastModified(lastModified);
		} catch (IOException e) {
		}
	}

	private void copyFile(File source, File target) throws IOException {
		FileInputStream input = null;
		FileOutputStream output = null;
		try {
			input = new FileInputStream(source);
			output = new FileOutputStream(target);
			int blockSize = 1048576;
			byte[] buffer = new byte[blockSize];
			// Copies in 1048576-byte blocks, then the remainder. For a 2621440-byte file: 2 full
			// blocks, then 2621440 % 1048576 = 524288 bytes.
			for (int i = 0; i < source.length() / blockSize; i++) {
				input.read(buffer);
				output.write(buffer);
			}
			int rest = (int) (source.length() % blockSize);
			if (rest > 0) {
				byte[] tail = new byte[rest];
				input.read(tail);
				output.write(tail);
			}
			// Streams are nulled after closing so the outer catch does not close them again.
			try {
				input.close();
				input = null;
				output.close();
				output = null;
			} catch (IOException e) {
			}
		} catch (Exception e) {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e1) {
			}
			// Rethrows the original exception after closing; Java's precise rethrow lets it pass
			// as the declared IOException.
			throw e;
		}
	}

	/**
	 * Common exit for replies: copies the text into message, drops the socket and stops workers
	 * for states 11001 to 11003, and on a pending cancel replaces the text with Canceled and
	 * clears cancel state through disconnect. The code is returned unchanged, so callers compare
	 * it with STATUS_OK.
	 */
	public int handleResult(IdNamePair result, TransferSettings message) {
		message.setStringValue(result.resultMessage);
		if (result.resultCode == 11002 || result.resultCode == 11003 || result.resultCode == 11001) {
			connection.close();
			transferManager.stopActiveWorkers();
		}
		if (isCanceled()) {
			message.setStringValue("Canceled");
			disconnect();
		}
		return result.resultCode;
	}

	/**
	 * Replaces pendingResults with the given batch while holding the lockName monitor, and empties
	 * it again before the monitor is released.
	 */
	public void onOperateResultSend(OperationResultList results) {
		synchronized (lockName) {
			pendingResults.clear();
			pendingResults.addAll(results);
			for (int i = 0; i < pendingResults.size(); i++) {
			}
			pendingResults.clear();
		}
	}

    /**
     * Leaves the socket open: it resets cancelRequested, clears the socket's stop request and lets
     * the transfer manager resume. The null checks let it run before any connect.
     */
    public void disconnect() {
    	cancelRequested = false;
    	if (connection != null) {
    		connection.clearStopRequest();
    	}
    	if (transferManager != null)
    	{
    		transferManager.resumeTransfers();
    	}
    }
    
    public void cancelTransfers() {
    }
    
	/**
	 * Routes login by the encryptionType stored by the last successful connect: 0 and 2 use the
	 * plain LOGIN with strings, 1 the Blowfish form with key. Before any connect encryptionType is
	 * 0, so the plain path is taken and connectWithKeyInternal connects first.
	 */
	public int connectWithKey(
			String userName,
			String password,
			String alias,
			byte[] key,
			TransferSettings keyChanged,
			TransferSettings keyIndex,
			TransferSettings cancelled,
			TransferSettings message) 
	{
		if (encryptionType == 0 || encryptionType == 2) {
			return connectWithKeyInternal(userName, password, alias,
					keyChanged, keyIndex, cancelled, message);
		}
		if (encryptionType == 1) {
			return connectWithBlowfish(alias, userName, password, serverHost,
					encryptionType, key, keyChanged, keyIndex, cancelled, message);
		}
		message.setStringValue("Valid Encrypted Type");
		return ERR_INVALID_ENCRYPTION_TYPE;
	}
}
