/*
 * Drives SAWHighLevel through the Client subclass against one ReplacementServer in dir/db1, shared
 * by all tests and started on a free port. Before each test, login points user.home into the
 * temporary directory, connects, and logs in as admin to the first database alias. It then
 * rewrites the directory cache and creates a new project, $/h1, $/h2 and so on, with its own work
 * directory. Tests add files through add, read versions through version, and check local files,
 * cache entries or the questions Client was asked. The static projects counter keeps projects
 * apart on the shared server.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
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
 * Rules of SAWHighLevel where its pieces disagreed, against the replacement server: which files a
 * recursive get collects, how a check-in tells an unchanged file, and which refresh mode updates a
 * project's file list.
 */
class SAWHighLevelTest
{
	@TempDir
	static Path dir;
	static ReplacementServer server;
	static int port;
	static int projects;
	private String userHome;
	private Client client;
	private String project;
	private Path work;

	// answers "not changed, check in anyway?" with undo check out, and keeps each such question
	static class Client extends SAWHighLevel
	{
		/**
		 * Holds the paths passed to onFileRemoved, in call order; the check-in test counts them.
		 */
		final List<String> unchanged = new ArrayList<String>();

		protected void onProgress(int value)
		{
		}

		protected void showMessage(String info, boolean succeeded)
		{
		}

		protected void onFileAdded(TransferSettings response, TransferSettings progress, String path)
		{
			response.setIntValue(0);
		}

		protected void onFileRemoved(TransferSettings response, TransferSettings progress, String path)
		{
			unchanged.add(path);
			response.setIntValue(3);
		}

		protected void onFileChanged(TransferSettings response, TransferSettings progress, boolean isDownload, String path)
		{
			response.setIntValue(0);
		}

		protected void onFileError(TransferSettings response, TransferSettings progress, String path)
		{
			response.setIntValue(2);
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
		Files.createDirectories(Path.of(AppConfig.getDataDirectory()));
		// Pre-increment makes the first project $/h1. substring(2) below strips the "$/", so
		// createProject gets the name h1 under the root.
		project = "$/h" + (++projects);
		work = Files.createDirectories(dir.resolve("work" + projects));
		client = new Client();
		client.setTempDirectory(Files.createDirectories(dir.resolve("temp")).toString());
		assertEquals(0, client.connectToServer("127.0.0.1", port, ts(), ts(), ts(), ts(), 0, "", 0, false, "", "", ts(),
				ts()));
		StringList aliases = new StringList();
		assertEquals(0, client.getDatabaseAliases(aliases, ts(), ts()));
		assertEquals(0, client.loginDatabase("admin", "admin", (String)aliases.get(0), null, ts(), ts(), ts(), ts()));
		// The cache is reset and written while locked, so every test starts from a fresh cache
		// file. If lock fails, the test stops here.
		client.cache.reset();
		assertTrue(client.cache.lock(ts()));
		client.cache.writeCacheFile(ts());
		client.cache.unlock();
		assertEquals(0, client.createProject("$/", project.substring(2), "", ts(), ts()));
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

	private static StringList list(String first, String second)
	{
		StringList list = new StringList();
		list.add(first);
		if (second != null)
			list.add(second);
		return list;
	}

	// adds the file at path under the project, with the given text; returns its local path
	private String add(String path, String text) throws Exception
	{
		// Slashes become underscores, so a nested remote path such as sub/b.txt maps to a single
		// flat local file, sub_b.txt.
		Path local = work.resolve(path.replace('/', '_'));
		Files.writeString(local, text);
		assertEquals(0, client.addFiles(list(local.toString(), null), list(project + "/" + path, null), false, true, 1, 2,
				"added", ts()));
		return local.toString();
	}

	private int version(String path)
	{
		// getFileProperties reports the version through its second TransferSettings; its other
		// outputs are discarded.
		TransferSettings version = ts();
		assertEquals(0, client.getFileProperties(path, ts(), version, Calendar.getInstance(), ts(), ts(), ts(), ts()));
		return version.getIntValue();
	}

	@Test
	void onlyARecursiveGetCollectsTheFilesOfSubProjects() throws Exception
	{
		add("a.txt", "a");
		assertEquals(0, client.createProject(project, "sub", "", ts(), ts()));
		add("sub/b.txt", "b");
		Path flat = work.resolve("flat");
		Path deep = work.resolve("deep");

		// The third argument is the recursive flag: false fills flat with a.txt only, and true
		// also brings sub/b.txt into deep/sub.
		assertEquals(0, client.getProject(project, flat.toString(), false, true, true, 2, 2, 0, ts(), ts()));
		assertEquals("a", Files.readString(flat.resolve("a.txt")));
		assertFalse(Files.exists(flat.resolve("sub")));
		assertEquals(0, client.getProject(project, deep.toString(), true, true, true, 2, 2, 0, ts(), ts()));
		assertEquals("a", Files.readString(deep.resolve("a.txt")));
		assertEquals("b", Files.readString(deep.resolve("sub").resolve("b.txt")));
	}

	@Test
	void checkInAsksOnlyAboutAFileWhoseContentsDidNotChange() throws Exception
	{
		String same = add("a.txt", "a");
		String changed = add("b.txt", "b");
		StringList remote = list(project + "/a.txt", project + "/b.txt");
		StringList local = list(same, changed);
		// Both files are checked out, then only b.txt is rewritten, so a.txt still matches the
		// server copy.
		assertEquals(0, client.checkOutFileList(remote, local, "", false, 1, 2, 0, ts(), ts(), ts()));
		Files.writeString(Path.of(changed), "b2");

		assertEquals(0, client.checkInFileList(remote, local, false, false, true, 2, 1, "", ts(), ts(), ts()));
		// Only a.txt triggers the question. Client answers it with undo check out, so a.txt stays
		// at version 1 while b.txt becomes version 2.
		assertEquals(1, client.unchanged.size());
		assertTrue(client.unchanged.get(0).contains(same));
		assertEquals(1, version(project + "/a.txt"));
		assertEquals(2, version(project + "/b.txt"));
	}

	@Test
	void updatingTheFileListBringsBackAFileTheCacheLost() throws Exception
	{
		add("a.txt", "a");
		// The entry is dropped from the local cache only. The server still has the file, and
		// updateFileList must bring it back.
		client.cache.removeFile(project, "a.txt");

		assertEquals(0, client.updateFileList(project, ts(), ts()));
		assertTrue(client.cache.hasFile(project, "a.txt"));
	}

	@Test
	void aDiffOfTwoVersionsShowsTheOlderOnTheLeftAndOutlastsAToolThatWritesMuch() throws Exception
	{
		String local = add("a.txt", "a");
		StringList remote = list(project + "/a.txt", null);
		assertEquals(0, client.checkOutFileList(remote, list(local, null), "", false, 1, 2, 0, ts(), ts(), ts()));
		Files.writeString(Path.of(local), "b");
		assertEquals(0, client.checkInFileList(remote, list(local, null), false, false, true, 2, 1, "", ts(), ts(), ts()));
		Path left = work.resolve("left.txt");
		Path tool = work.resolve("tool.sh");
		// The tool copies its first file argument to left.txt, then writes a million bytes to its
		// output. It runs through /bin/sh, so this test needs a POSIX system.
		Files.writeString(tool, "#!/bin/sh\ncp \"$1\" " + left + "\nhead -c 1000000 /dev/zero\n");
		assertTrue(tool.toFile().setExecutable(true));
		Path options = Path.of(AppConfig.getDataDirectory(), "SAW_Option.ini");
		// The option file names the tool and an argument template filled with the two compared
		// files. It is deleted in the finally block so later tests do not pick up the tool.
		Files.writeString(options, "DiffMergeTool=" + tool + "\nDiffFileArguments=%DIFFMERGE_TOOL% %FIRST_FILE% %SECOND_FILE%\n");
		try
		{
			// Version 1 is passed first, so left.txt must hold its text "a". The 60-second limit
			// turns a hang on the tool's output into a failure instead of a stuck run.
			assertEquals(0, (int)assertTimeoutPreemptively(Duration.ofSeconds(60),
					() -> client.diffFiles(project + "/a.txt", 1, project + "/a.txt", 0, 2, 0, ts(), ts())));
			assertEquals("a", Files.readString(left));
		}
		finally
		{
			Files.delete(options);
		}
	}

	@Test
	void renamingALocalFileLeavesNoCopyBehind() throws Exception
	{
		Path old = Files.writeString(work.resolve("old.txt"), "text");
		client.renameFile(old.toString(), work.resolve("new.txt").toString());
		assertFalse(Files.exists(old));
		assertEquals("text", Files.readString(work.resolve("new.txt")));
	}
}
