package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheFileLockTest
{
	@TempDir
	Path home;

	@Test
	void aLockWithoutOwnerFailsQuietlyAndAnInterruptedWaitKeepsTheInterrupt() throws Exception
	{
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try
		{
			Files.createDirectories(Path.of(AppConfig.getDataDirectory()));
			assertFalse(new CacheFileLock("", "server", "db1").initialized);

			CacheFileLock held = new CacheFileLock("admin", "server", "db1");
			assertTrue(held.acquireLock(new FileHandle(), new TransferSettings()));
			CacheFileLock waiting = new CacheFileLock("admin", "server", "db1", 3, 1000);
			Thread.currentThread().interrupt();
			assertFalse(waiting.acquireLock(new FileHandle(), new TransferSettings()));
			assertTrue(Thread.interrupted());
			held.release();
		}
		finally
		{
			Thread.interrupted();
			System.setProperty("user.home", userHome);
		}
	}
}
