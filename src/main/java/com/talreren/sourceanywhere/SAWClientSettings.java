package com.talreren.sourceanywhere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * The servers the client connected to and the last login. The constructor reads
 * SAW_ClientSettings.ini from the data directory, beside COption's SAW_Option.ini, and finalize()
 * writes it back when something was set.
 */
public class SAWClientSettings
{
	private String settingsFilePath;
	private Properties properties = new Properties();
	private boolean changed = false;

	public SAWClientSettings()
	{
		String sDataDir = AppConfig.getDataDirectory();
		File directory = new File(sDataDir);
		if (!directory.exists())
		{
			directory.mkdirs();
		}
		settingsFilePath = sDataDir +
				(sDataDir.endsWith(File.separator) ? "" : File.separator) +
				"SAW_ClientSettings.ini";
		// A missing or unreadable file leaves every setting at its default.
		try
		{
			FileInputStream fis = new FileInputStream(new File(settingsFilePath));
			properties.load(fis);
			fis.close();
		}
		catch (Exception e) {}
	}

	// saves the settings, as the callers do when they are done with them
	public void finalize()
	{
		if (!changed)
			return;
		try
		{
			FileOutputStream out = new FileOutputStream(new File(settingsFilePath));
			properties.store(out, "ClientSettings");
			out.close();
			changed = false;
		}
		catch (Exception e) {}
	}

	/**
	 * Keeps each server and port once, in the order of their last success: a connection already
	 * in the list moves to its end, so the last entry is the latest.
	 */
	public void recordSuccessConnect(String server, int port)
	{
		int count = getSuccessConnectCount();
		int j = 0;
		for (int i = 0; i < count; i++)
		{
			String savedServer = getSuccessConnectServer(i);
			int savedPort = getSuccessConnectPort(i);
			if (savedServer.compareToIgnoreCase(server) == 0 && savedPort == port)
				continue;
			properties.setProperty("SuccessConnectServer" + j, savedServer);
			properties.setProperty("SuccessConnectPort" + j, String.valueOf(savedPort));
			j++;
		}
		properties.setProperty("SuccessConnectServer" + j, server);
		properties.setProperty("SuccessConnectPort" + j, String.valueOf(port));
		properties.setProperty("SuccessConnectCount", String.valueOf(j + 1));
		changed = true;
	}

	public int getSuccessConnectCount()
	{
		return Integer.parseInt(properties.getProperty("SuccessConnectCount", "0"));
	}

	public String getSuccessConnectServer(int index)
	{
		return properties.getProperty("SuccessConnectServer" + index, "");
	}

	public int getSuccessConnectPort(int index)
	{
		return Integer.parseInt(properties.getProperty("SuccessConnectPort" + index, "0"));
	}

	public String getUserName()
	{
		return properties.getProperty("UserName", "");
	}

	public void setUserName(String name)
	{
		properties.setProperty("UserName", name);
		changed = true;
	}

	public String getPassword()
	{
		return properties.getProperty("Password", "");
	}

	public void setPassword(String password)
	{
		properties.setProperty("Password", password);
		changed = true;
	}

	public void setDatabaseAlias(String alias)
	{
		properties.setProperty("DatabaseAlias", alias);
		changed = true;
	}

	public boolean isRememberPassword()
	{
		return properties.getProperty("RememberPassword", "false").compareToIgnoreCase("true") == 0;
	}

	public void setRememberPassword(boolean remember)
	{
		properties.setProperty("RememberPassword", remember ? "true" : "false");
		changed = true;
	}
}
