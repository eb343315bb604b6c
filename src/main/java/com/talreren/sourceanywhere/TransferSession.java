/*
 * Holds the main connection's server, proxy and encryption settings so that each transfer
 * connection can connect the same way. configure sets all of them in one call. Until it is called,
 * the getters return empty strings, zeros, false and a null key.
 */
package com.talreren.sourceanywhere;

/**
 * The connection parameters of the main connection, handed to the transfer connections.
 */
class TransferSession
{
	private String serverHost = "";
	private int serverPort = 0;
	private int proxyType = 0;
	private String proxyHost = "";
	private int proxyPort = 0;
	private boolean proxyAuthEnabled = false;
	private String proxyUser = "";
	private String proxyPassword = "";
	private byte[] encryptionKey = null;
	private String secureKeyInfo = "";

	public void configure(String serverHost, int serverPort, int proxyType, String proxyHost,
			int proxyPort, boolean proxyAuthEnabled, String proxyUser, String proxyPassword,
			byte[] encryptionKey, String secureKeyInfo)
	{
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.proxyType = proxyType;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyAuthEnabled = proxyAuthEnabled;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		// Only the reference is kept, not a copy, so later changes the caller makes to the array
		// show through getEncryptionKey.
		this.encryptionKey = encryptionKey;
		this.secureKeyInfo = secureKeyInfo;
	}

	public String getServerHost()
	{
		return serverHost;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public int getProxyType()
	{
		return proxyType;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public boolean isProxyAuthEnabled()
	{
		return proxyAuthEnabled;
	}

	public String getProxyUser()
	{
		return proxyUser;
	}

	public String getProxyPassword()
	{
		return proxyPassword;
	}

	/**
	 * Returns the stored array itself, or null before configure.
	 */
	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	// The trust store path of the main connection's TLS.
	public String getSecureKeyInfo()
	{
		return secureKeyInfo;
	}
}
