/*
 * Writes a directory cache to its file and reads it back, loads a cache file written by hand in
 * the 5.2 layout, and checks that refused entry and directory updates change nothing and how the
 * cache file lock fails. The home folder is a temporary one, with the data directory made there so
 * the cache file can be written.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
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
	private String userHome;

	@BeforeEach
	void useTemporaryHome() throws Exception
	{
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		Files.createDirectories(Path.of(AppConfig.getDataDirectory()));
	}

	@AfterEach
	void restoreHome()
	{
		System.setProperty("user.home", userHome);
	}

	/**
	 * Each cache opened here starts empty, is tied to admin, server and db1, and must hold the
	 * file lock before it is read or written; callers unlock it.
	 */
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
		Calendar stamp = Calendar.getInstance();
		stamp.set(2024, Calendar.MARCH, 5, 14, 30, 15);
		DirectoryCache cache = open();
		cache.createDirectory("$/", "p");
		cache.createDirectory("$/", "q");
		cache.createFile("$/p", "a.txt");
		FileInfo entry = cache.getFileEntry("$/p", "a.txt");
		entry.size = 3;
		TaskInfo local = new TaskInfo();
		local.version = 2;
		local.modified = stamp;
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
		assertEquals(2, readLocal.version);
		// Calendar.set leaves the milliseconds from getInstance in stamp, so only whole seconds
		// are compared.
		assertEquals(stamp.getTimeInMillis() / 1000, readLocal.modified.getTimeInMillis() / 1000);
		assertTrue(again.getDirInfo("$/p").isReadOnly);
		// Only $/p was marked read-only, so $/q must stay writable.
		assertFalse(again.getDirInfo("$/q").isReadOnly);
		again.unlock();
	}

	@Test
	void aVersion52FileLoadsEveryFileOfADirectory() throws Exception
	{
		String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
		// The lines list two files under $/p with the same date, the second with the comment bob,
		// each line ended by the platform separator.
		String[] lines = { "$$$Version: 5.2", "$/", "", "$/", "0", "p", "0", "", "a.txt", "", date, "0", "",
				"b.txt", "", date, "0", "bob", "", "", "" };
		// CacheFileLock gives the path that a cache of admin, server and db1 reads, so the file
		// lands where open looks.
		Files.writeString(Path.of(new CacheFileLock("admin", "server", "db1").cacheFilePath),
				String.join(System.lineSeparator(), lines) + System.lineSeparator());

		DirectoryCache cache = open();
		assertTrue(cache.reloadIfChanged(false, new TransferSettings()));
		assertTrue(cache.hasFile("$/p", "a.txt"));
		// b.txt comes after a.txt, so reading its comment shows that loading went past the first
		// file.
		assertEquals("bob", cache.getFileEntry("$/p", "b.txt").comment);
		cache.unlock();
	}

	@Test
	void aRefusedRenameLeavesTheEntryAsItWas()
	{
		DirectoryCache cache = new DirectoryCache();
		cache.reset();
		cache.createDirectory("$/", "p");
		cache.createDirectory("$/", "q");
		cache.createFile("$/p", "a.txt");
		cache.createFile("$/p", "b.txt");
		FileInfo renamed = cache.getFileEntry("$/p", "a.txt");
		// Renaming a.txt to the name of its sibling b.txt is what gets refused.
		renamed.name = "b.txt";
		renamed.size = 7;
		// a refusal also fails its assert when assertions are on
		boolean accepted;
		try
		{
			accepted = cache.putFileEntry("$/p", "a.txt", renamed);
		}
		catch (AssertionError refused)
		{
			accepted = false;
		}
		assertFalse(accepted);
		assertEquals("a.txt", cache.getFileEntry("$/p", "a.txt").name);
		// Size 0 shows the size change was dropped along with the name.
		assertEquals(0, cache.getFileEntry("$/p", "a.txt").size);

		RemoteItem pinned = cache.getDirInfo("$/p");
		pinned.isChanged = true;
		// An update that keeps the name is accepted and its flag kept.
		assertTrue(cache.updateDirInfo("$/p", pinned));
		assertTrue(cache.getDirInfo("$/p").isChanged);
		RemoteItem moved = cache.getDirInfo("$/p");
		moved.name = "q";
		try
		{
			accepted = cache.updateDirInfo("$/p", moved);
		}
		catch (AssertionError refused)
		{
			accepted = false;
		}
		assertFalse(accepted);
		assertEquals("p", cache.getDirInfo("$/p").name);
	}

	@Test
	void aLockWithoutOwnerFailsQuietlyAndAnInterruptedWaitKeepsTheInterrupt()
	{
		// An empty user name leaves the lock uninitialized instead of throwing.
		assertFalse(new CacheFileLock("", "server", "db1").initialized);

		CacheFileLock held = new CacheFileLock("admin", "server", "db1");
		assertTrue(held.acquireLock(new FileHandle(), new TransferSettings()));
		CacheFileLock waiting = new CacheFileLock("admin", "server", "db1", 3, 1000);
		// With the lock held by another instance and the interrupt set, the waiting lock gives up,
		// and the interrupt flag is still set afterwards.
		Thread.currentThread().interrupt();
		try
		{
			assertFalse(waiting.acquireLock(new FileHandle(), new TransferSettings()));
			assertTrue(Thread.interrupted());
		}
		finally
		{
			// Clears the flag even when an assert failed, so it does not carry over to later tests
			// on this thread.
			Thread.interrupted();
		}
		held.release();
	}
}
