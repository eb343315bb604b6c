/*
 * Runs the jobs of SAWIDELevel through the IDE subclass against one ReplacementServer in dir/db1,
 * shared by all tests. Before each test, login points user.home at a temporary home, logs in as
 * admin the way loggedIn does, and creates a new project with createFolders: $/p1, $/p2 and so on.
 * IDE gathers the messages of each result batch in lines and answers every question with a fixed
 * choice, so jobs run without a user. Tests check return codes, local file contents and write
 * bits, and what the server reports through history, check-out status, links and project info.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.ReplacementServer;

/**
 * The jobs the plug-in runs through SAWIDELevel, against the replacement server: each test works
 * in a project of its own, logged in as the plug-in does it.
 */
class SAWIDELevelTest
{
	@TempDir
	static Path dir;
	static ReplacementServer server;
	static int port;
	static int projects;
	private String userHome;
	private IDE ide;
	private String project;
	private Path work;

	// what the plug-in's controller does with the callbacks: show the lines, answer the questions
	static class IDE extends SAWIDELevel
	{
		/**
		 * Holds the message of every OperationResult in the order it was sent;
		 * createdProjectsExistAndOthersDoNot looks for its progress line here.
		 */
		final List<String> lines = new ArrayList<String>();

		public void onOperateResultSend(OperationResultList results)
		{
			for (Object result : results)
				lines.add(((OperationResult)result).message);
		}

		public void reportProgress(int percentage)
		{
		}

		// undo the check out of a changed file anyway
		protected void onUndoCheckOutChangedFile(TransferSettings choice, TransferSettings applyToAll, String info)
		{
			choice.setIntValue(2);
		}

		public void onAddDeletedCopy(TransferSettings choice, TransferSettings applyToAll, String info)
		{
			choice.setIntValue(0);
		}

		public void onCheckInUnchangedFile(TransferSettings choice, TransferSettings applyToAll, String info)
		{
			choice.setIntValue(0);
		}

		public void onReplaceWritableFile(TransferSettings choice, TransferSettings applyToAll, boolean merge, String info)
		{
			choice.setIntValue(0);
		}
	}

	@BeforeAll
	static void startServer() throws Exception
	{
		server = new ReplacementServer(dir.resolve("db1"));
		port = server.start(0);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.close();
	}

	@BeforeEach
	void login() throws Exception
	{
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", dir.resolve("home").toString());
		project = "$/p" + (++projects);
		work = Files.createDirectories(dir.resolve("work" + projects));
		Files.createDirectories(Path.of(AppConfig.getDataDirectory()));
		ide = loggedIn("admin");
		assertEquals(0, ide.createFolders(list(project), "", ts(), ts()));
	}

	// connects, logs in and loads the project tree as the plug-in's provider does
	private static IDE loggedIn(String user) throws Exception
	{
		IDE ide = new IDE();
		ide.setTempDirectory(Files.createDirectories(dir.resolve("temp")).toString());
		ide.setEncryption(true, true, false);
		ide.setCompression(true, false);
		assertEquals(0, ide.connectToServer("127.0.0.1", port, ts(), ts(), ts(), ts(), 0, "", 0, false, "", "", ts(), ts()));
		StringList aliases = new StringList();
		assertEquals(0, ide.listDatabases(aliases, ts(), ts()));
		// The password equals the user name, matching users.txt entries such as admin=admin and
		// bob=bob.
		assertEquals(0, ide.login(user, user, (String)aliases.get(0), null, ts(), ts(), ts(), ts()));
		DirectoryCache cache = ide.directoryCache;
		cache.reset();
		TransferSettings message = ts();
		// The cache is reset and rewritten under its lock, so each IDE starts from a fresh cache.
		// If lock fails, message holds the reason the assertion shows.
		assertTrue(cache.lock(message), message.getStringValue());
		cache.writeCacheFile(message);
		cache.unlock();
		// Loads the tree from the root into the cache, which later tests query through
		// directoryCache.exists.
		assertEquals(0, ide.fetchProjectTree("$/", ts(), ts()));
		return ide;
	}

	@AfterEach
	void restoreHome()
	{
		System.setProperty("user.home", userHome);
	}

	private static TransferSettings ts()
	{
		return new TransferSettings();
	}

	// the history filter's bounds for "do not filter by date"
	private static Calendar year(int year)
	{
		Calendar date = Calendar.getInstance();
		// Day 0 of January rolls back to the last day of the previous month, so year(1900) is 31
		// December 1899 and year(2100) is 31 December 2099. Milliseconds keep the current time's
		// value.
		date.set(year, 0, 0, 0, 0, 0);
		return date;
	}

	// setReadOnly clears the write bits; canWrite cannot tell, as root may write any file
	private static boolean writable(String path) throws Exception
	{
		return Files.getPosixFilePermissions(Path.of(path)).contains(PosixFilePermission.OWNER_WRITE);
	}

	private static StringList list(String item)
	{
		StringList list = new StringList();
		list.add(item);
		return list;
	}

	// adds a.txt with the given text to the project
	private String addFile(String text) throws Exception
	{
		File local = work.resolve("a.txt").toFile();
		Files.writeString(local.toPath(), text);
		// Every caller of addFile gets the same names: local work/a.txt and remote project/a.txt.
		assertEquals(0, ide.addFiles(list(local.getPath()), list(project + "/a.txt"), new SelectionIndexList(), true,
				false, 1, 2, "added", ts(), ts(), new JobStatusList()));
		return local.getPath();
	}

	@Test
	void loginChecksThePassword()
	{
		IDE other = new IDE();
		assertEquals(0, other.connectToServer("127.0.0.1", port, ts(), ts(), ts(), ts(), 0, "", 0, false, "", "", ts(), ts()));
		// The alias db1 is given directly; it is the directory name the server was started on.
		assertNotEquals(0, other.login("admin", "wrong", "db1", null, ts(), ts(), ts(), ts()));
	}

	@Test
	void createdProjectsExistAndOthersDoNot()
	{
		TransferSettings exists = ts();
		assertEquals(0, ide.createSubProject(project, "sub", "", ts()));
		assertEquals(0, ide.getProjectInfo(project + "/sub", exists, ts(), ts()));
		assertTrue(exists.getBoolValue());
		// The same exists holder is reused, so this call's false overwrites the first call's true.
		assertEquals(0, ide.getProjectInfo(project + "/none", exists, ts(), ts()));
		assertFalse(exists.getBoolValue());
		assertTrue(ide.lines.contains("Creating project " + project + "/sub..."));
	}

	@Test
	void refreshingTheTreeLoadsNewProjectsIntoTheCache() throws Exception
	{
		// users.txt is rewritten with bob added, so a second client can log in as bob with
		// password bob, while admin keeps admin.
		Files.writeString(dir.resolve("db1").resolve("users.txt"), "admin=admin\nbob=bob\n");
		StringList chain = list(project + "/x");
		chain.add(project + "/x/y");
		// The parent x comes before x/y in the list. bob's projects reach the server, but ide's
		// cache learns of them only from fetchProjectTree.
		assertEquals(0, loggedIn("bob").createFolders(chain, "", ts(), ts()));
		assertFalse(ide.directoryCache.exists(project + "/x/y"));
		assertEquals(0, ide.fetchProjectTree(project, ts(), ts()));
		assertTrue(ide.directoryCache.exists(project + "/x/y"));
	}

	@Test
	void anAddedFileHasVersionOneAndIsReadOnly() throws Exception
	{
		String local = addFile("one");
		TransferSettings version = ts();
		assertEquals(0, ide.getFileInfo(project + "/a.txt", ts(), version, Calendar.getInstance(), ts(), ts(), ts(),
				ts()));
		assertEquals(1, version.getIntValue());
		// After the add, the local copy has lost its owner write bit.
		assertFalse(writable(local));
	}

	@Test
	void checkOutThenCheckInMakesVersionTwo() throws Exception
	{
		String local = addFile("one");
		assertEquals(0, ide.checkOutFileSet(list(project + "/a.txt"), list(local), "", 1, 2, 0, ts(), ts(), new JobStatusList()));
		assertTrue(writable(local));
		CheckOutRecordList checkOuts = new CheckOutRecordList();
		assertEquals(0, ide.getCheckOutStatus(project + "/a.txt", checkOuts, ts(), ts(), ts(), ts()));
		assertEquals(1, checkOuts.size());
		PathStatusList status = new PathStatusList();
		PathStatus info = new PathStatus();
		info.path = project + "/a.txt";
		status.add(info);
		// getCheckOutInfo fills the PathStatus objects in place, so info is read after the call.
		assertEquals(0, ide.getCheckOutInfo(status, ts(), ts()));
		assertTrue(info.isControlled);
		assertEquals("admin", info.checkedOutBy);

		Files.writeString(Path.of(local), "two");
		assertEquals(0, ide.checkInFileSet(list(project + "/a.txt"), list(local), false, "changed", 2, 0, 2, true,
				false, ts(), ts(), new JobStatusList()));
		FileHistoryList history = new FileHistoryList();
		assertEquals(0, ide.getHistory(project + "/a.txt", ts(), history, "", year(1900), year(2100), ts(), ts()));
		// The history holds two entries, the add and the check-in, and the check-in takes the
		// write bit away again.
		assertEquals(2, history.size());
		assertFalse(writable(local));
	}

	@Test
	void undoCheckOutRestoresTheFile() throws Exception
	{
		String local = addFile("one");
		assertEquals(0, ide.checkOutFileSet(list(project + "/a.txt"), list(local), "", 1, 2, 0, ts(), ts(), new JobStatusList()));
		Files.writeString(Path.of(local), "changed");
		// The local copy differs from the server copy, so the undo goes on through IDE's fixed
		// answer. Afterwards the file holds "one" again and no check-out record is left.
		assertEquals(0, ide.undoCheckOutFileSet(list(project + "/a.txt"), list(local), 2, 0, 1, 1, true, ts(), ts(),
				new JobStatusList()));
		assertEquals("one", Files.readString(Path.of(local)));
		CheckOutRecordList checkOuts = new CheckOutRecordList();
		assertEquals(0, ide.getCheckOutStatus(project + "/a.txt", checkOuts, ts(), ts(), ts(), ts()));
		assertEquals(0, checkOuts.size());
	}

	@Test
	void getLatestFilesAndProjectsAndAnOldVersion() throws Exception
	{
		String local = addFile("one");
		// These setup steps leave their codes unchecked. They make version 2 with text "two",
		// while version 1 keeps "one".
		ide.checkOutFileSet(list(project + "/a.txt"), list(local), "", 1, 2, 0, ts(), ts(), new JobStatusList());
		Files.writeString(Path.of(local), "two");
		ide.checkInFileSet(list(project + "/a.txt"), list(local), false, "", 2, 0, 2, true, false, ts(), ts(),
				new JobStatusList());
		// A directory per test, outside work, so each get writes to fresh paths.
		Path other = Files.createDirectories(dir.resolve("other" + projects));

		// The server copy is fetched three ways: the latest of one file, the latest of the whole
		// project into other/all, and version 1 of a.txt by number.
		assertEquals(0, ide.getLatestVersions(list(project + "/a.txt"), list(other.resolve("a.txt").toString()), true,
				2, 2, 0, ts(), ts(), new JobStatusList()));
		assertEquals("two", Files.readString(other.resolve("a.txt")));
		assertEquals(0, ide.getLatestOfProjects(list(project), list(other.resolve("all").toString()), true, true, 2, 2,
				0, ts(), ts(), new JobStatusList()));
		assertEquals("two", Files.readString(other.resolve("all").resolve("a.txt")));
		assertEquals(0, ide.getFileVersion(project, "a.txt", 1, other.resolve("old.txt").toString(), true, 2, 2, 0, ts(),
				ts(), new JobStatus()));
		assertEquals("one", Files.readString(other.resolve("old.txt")));
	}

	@Test
	void aLabelShowsInTheHistory() throws Exception
	{
		addFile("one");
		assertEquals(0, ide.labelFile(project + "/a.txt", "release", "first", ts(), ts()));
		FileHistoryList history = new FileHistoryList();
		assertEquals(0, ide.getHistory(project + "/a.txt", ts(), history, "", year(1900), year(2100), ts(), ts()));
		// The newest entry comes first, so the label just applied sits at index 0.
		assertTrue(((FileHistoryEntry)history.get(0)).isLabel);
	}

	@Test
	void aFileIsLinkedToItsProject() throws Exception
	{
		addFile("one");
		StringList projects = new StringList();
		assertEquals(0, ide.getFileLinks(project + "/a.txt", projects, ts(), ts()));
		assertEquals(project, projects.get(0));
	}

	@Test
	void deletedFilesAndProjectsAreGone() throws Exception
	{
		addFile("one");
		assertEquals(0, ide.deleteItems(list(project + "/a.txt"), false, ts(), ts(), new JobStatusList()));
		StringList files = new StringList();
		// The return code is left unchecked; the test needs only that no project lists the deleted
		// file.
		ide.getFileLinks(project + "/a.txt", files, ts(), ts());
		assertEquals(0, files.size());
		assertEquals(0, ide.removeProject(project, true, ts(), ts(), new JobStatus()));
		TransferSettings exists = ts();
		ide.getProjectInfo(project, exists, ts(), ts());
		assertFalse(exists.getBoolValue());
	}

	@Test
	void aChangedPasswordLogsIn()
	{
		assertEquals(0, ide.changePassword("new", ts(), ts()));
		IDE other = new IDE();
		other.connectToServer("127.0.0.1", port, ts(), ts(), ts(), ts(), 0, "", 0, false, "", "", ts(), ts());
		assertEquals(0, other.login("admin", "new", "db1", null, ts(), ts(), ts(), ts()));
		// admin's password is set back to admin, because every other test shares this server and
		// logs in as admin/admin.
		assertEquals(0, other.changePassword("admin", ts(), ts()));
	}
}
