/*
 * Checks that SAWClientSettings keeps its list of successful connections and a saved login across
 * instances: one instance writes and a fresh instance reads. Each test points user.home at a
 * temporary directory and restores the old value afterwards, so the settings never touch the real
 * home.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SAWClientSettingsTest
{
	@TempDir
	Path home;
	private String userHome;

	@BeforeEach
	void useTemporaryHome()
	{
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void restoreHome()
	{
		System.setProperty("user.home", userHome);
	}

	@Test
	void aConnectionIsRecordedOnceAndTheLatestComesLast()
	{
		SAWClientSettings settings = new SAWClientSettings();
		settings.recordSuccessConnect("alpha", 8877);
		settings.recordSuccessConnect("beta", 8877);
		// ALPHA matches alpha regardless of case. The entry is not duplicated; it moves to the end
		// and takes the new spelling, giving beta then ALPHA.
		settings.recordSuccessConnect("ALPHA", 8877);
		// finalize is called directly to write the settings that the fresh instance below reads
		// back.
		settings.finalize();

		SAWClientSettings read = new SAWClientSettings();
		assertEquals(2, read.getSuccessConnectCount());
		assertEquals("beta", read.getSuccessConnectServer(0));
		assertEquals("ALPHA", read.getSuccessConnectServer(1));
		assertEquals(8877, read.getSuccessConnectPort(1));
	}

	@Test
	void theLoginIsSavedAndAReaderDoesNotOverwriteIt()
	{
		SAWClientSettings reader = new SAWClientSettings();
		SAWClientSettings settings = new SAWClientSettings();
		settings.setUserName("alice");
		settings.setDatabaseAlias("db1");
		settings.setRememberPassword(true);
		settings.setPassword("secret");
		settings.finalize();
		// reader was created before anything was saved and changes nothing, yet it finalizes last;
		// the saved login must still be there afterwards.
		reader.finalize();

		SAWClientSettings read = new SAWClientSettings();
		assertEquals("alice", read.getUserName());
		assertTrue(read.isRememberPassword());
		assertEquals("secret", read.getPassword());
	}
}
