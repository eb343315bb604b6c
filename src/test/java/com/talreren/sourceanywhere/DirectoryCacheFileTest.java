package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache file keeps, per server file, the version of each local copy (a TaskInfo under the
 * local path) and, per project, the read-only flag; the next get and check-in read them back.
 */
class DirectoryCacheFileTest
{
	@TempDir
	Path home;

	private DirectoryCache open()
	{
		DirectoryCache cache = new DirectoryCache();
		cache.reset();
		cache.initLock("admin", "server", "db1");
		assertTrue(cache.lock(new TransferSettings()));
		return cache;
	}

	@Test
	void localVersionsAndReadOnlyProjectsSurviveTheCacheFile() throws Exception
	{
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try
		{
			Files.createDirectories(Path.of(AppConfig.getDataDirectory()));
			Calendar stamp = Calendar.getInstance();
			stamp.set(2024, Calendar.MARCH, 5, 14, 30, 15);
			DirectoryCache cache = open();
			cache.createDirectory("$/", "p");
			cache.createDirectory("$/", "q");
			cache.createFile("$/p", "a.txt");
			FileInfo entry = cache.getFileEntry("$/p", "a.txt");
			entry.size = 3;
			TaskInfo local = new TaskInfo();
			local.startIndex = 2;
			local.endTime = stamp;
			entry.attributes.putTask("/work/a.txt", local);
			cache.putFileEntry("$/p", "a.txt", entry);
			cache.setReadOnly("$/p");
			assertTrue(cache.writeCacheFile(new TransferSettings()));
			cache.unlock();

			DirectoryCache again = open();
			assertTrue(again.reloadIfChanged(false, new TransferSettings()));
			FileInfo read = again.getFileEntry("$/p", "a.txt");
			assertEquals(3, read.size);
			TaskInfo readLocal = read.attributes.getTask("/work/a.txt");
			assertEquals(2, readLocal.startIndex);
			assertEquals(stamp.getTimeInMillis() / 1000, readLocal.endTime.getTimeInMillis() / 1000);
			assertTrue(again.getDirInfo("$/p").isDeleted);
			assertFalse(again.getDirInfo("$/q").isDeleted);
			again.unlock();
		}
		finally
		{
			System.setProperty("user.home", userHome);
		}
	}
}
