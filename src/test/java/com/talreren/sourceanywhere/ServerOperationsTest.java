/*
 * Exercises SAWLowLevelInner calls one at a time against a ReplacementServer started once in
 * dir/db. The calls cover connecting, logging in, projects, adding, downloading, check out and
 * check in, undo, labels, history and deletion. Before each test, logIn opens a connection as
 * admin and creates a new project: $/p1, $/p2 and so on. Each helper builds a one-item request
 * list, makes the batch call, asserts its return code and hands back the item, whose own
 * resultCode carries the outcome for that path. The shared message field collects the server's
 * error text and serves as the assertion message.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Calendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.ReplacementServer;

/**
 * The library operations that the plug-in's jobs rest on, each against the replacement server of
 * stubs/ on a free loopback port; every test works in a project of its own.
 */
class ServerOperationsTest
{
	@TempDir
	static Path dir;
	static ReplacementServer server;
	static int port;
	static int projects;
	SAWLowLevelInner client;
	String project;
	/**
	 * Receives the error text of the last call on any connection, so an assertion after a failing
	 * call shows why it failed.
	 */
	TransferSettings message = new TransferSettings();

	@BeforeAll
	static void startServer() throws Exception
	{
		server = new ReplacementServer(Files.createDirectories(dir.resolve("db")));
		port = server.start(0);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.close();
	}

	@BeforeEach
	void logIn()
	{
		client = connect(new TransferSettings(), new TransferSettings());
		assertEquals(0, logIn(client, "admin", "admin"), message.getStringValue());
		// Pre-increment makes the first project $/p1. The helpers also use projects to name local
		// files, so tests do not reuse them.
		project = "$/p" + ++projects;
		assertEquals(0, createProject(project));
	}

	@Test
	void connectsUnlicensedAndLogsIn()
	{
		TransferSettings status = new TransferSettings(), days = new TransferSettings();
		SAWLowLevelInner other = connect(status, days);
		// The test expects this server to give a status flag of false and a day count of -1.
		assertFalse(status.getBoolValue());
		assertEquals(-1, days.getIntValue());
		StringList aliases = new StringList();
		assertEquals(0, other.listDatabases(aliases, new TransferSettings(), message));
		// The only alias expected is db, the same name as the directory the server was started on.
		assertEquals("db", aliases.get(0));
		assertEquals(0, logIn(other, "admin", "admin"), message.getStringValue());
	}

	@Test
	void wrongPasswordIsRefusedAndAChangedOneLogsIn() throws Exception
	{
		// APPEND keeps the existing entries, such as admin's, and adds carol with password old.
		Files.writeString(dir.resolve("db/users.txt"), "carol=old\n", StandardOpenOption.APPEND);
		SAWLowLevelInner carol = connect(new TransferSettings(), new TransferSettings());
		assertTrue(logIn(carol, "carol", "wrong") != 0);
		assertEquals("Invalid user name or password", message.getStringValue());
		assertEquals(0, logIn(carol, "carol", "old"));
		assertEquals(0, carol.setNewPassword("new", new TransferSettings(), message));
		// Fresh connections show the change reached the server: old is refused and new is
		// accepted.
		assertTrue(logIn(connect(new TransferSettings(), new TransferSettings()), "carol", "old") != 0);
		assertEquals(0, logIn(connect(new TransferSettings(), new TransferSettings()), "carol", "new"));
	}

	@Test
	void createsProjectsOnceEach()
	{
		assertEquals(0, createProject(project + "/sub"));
		// The batch call still returns 0; the duplicate shows only in the item's resultCode, 2.
		assertEquals(2, createProject(project + "/sub"));
	}

	@Test
	void anAddedFileComesBackUnchanged() throws Exception
	{
		byte[] contents = "first version\n".getBytes();
		String file = add("a.txt", contents);
		assertArrayEquals(contents, get(file, 0));
		VersionQueryItem version = new VersionQueryItem();
		version.path = file;
		VersionQueryItemList versions = new VersionQueryItemList();
		versions.add(version);
		assertEquals(0, client.getFileVersions(versions, 0, new TransferSettings(), message));
		assertEquals(1, version.version);
		// getFileVersions fills the item in place with version 1 and the MD5 digest of exactly the
		// bytes added.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(contents), version.md5);
	}

	@Test
	void checkOutGivesTheFileToOneUserOnly() throws Exception
	{
		String file = add("a.txt", "one".getBytes());
		Path local = dir.resolve("out" + projects);
		// download is set, so the check out also writes the server copy to local.
		assertEquals(0, checkOut(file, local).resultCode);
		assertEquals("one", Files.readString(local));
		assertEquals("admin", status(file).checkedOutBy);
		// A second check out of the same file, even by the same user, is refused with this code in
		// the item.
		assertEquals(ErrorCodes.ESAW_FILEALREADYCHECKEDOUT, checkOut(file, local).resultCode);
	}

	@Test
	void checkInOfAChangedFileMakesTheNewVersion() throws Exception
	{
		String file = add("a.txt", "one".getBytes());
		Path local = dir.resolve("in" + projects);
		checkOut(file, local);
		Files.writeString(local, "two");
		// Afterwards version 0 gives the latest text, "two", and version 1 the original "one". The
		// check-in also clears checkedOutBy to an empty string.
		assertEquals(2, checkIn(file, local, "changed").version);
		assertArrayEquals("two".getBytes(), get(file, 0));
		assertArrayEquals("one".getBytes(), get(file, 1));
		assertEquals("", status(file).checkedOutBy);
	}

	@Test
	void undoCheckOutReleasesTheFile() throws Exception
	{
		String file = add("a.txt", "one".getBytes());
		checkOut(file, dir.resolve("undo" + projects));
		UndoCheckOutItem undo = new UndoCheckOutItem();
		undo.name = file;
		UndoCheckOutList undos = new UndoCheckOutList();
		undos.add(undo);
		assertEquals(0, client.undoCheckOut(undos, new TransferSettings(), new TransferSettings(), message));
		// The batch result and the item result are checked separately; the item carries its own
		// message.
		assertEquals(0, undo.resultCode, undo.resultMessage);
		assertEquals("", status(file).checkedOutBy);
	}

	@Test
	void historyListsAddCheckInAndLabel() throws Exception
	{
		String file = add("a.txt", "one".getBytes());
		Path local = dir.resolve("history" + projects);
		checkOut(file, local);
		Files.writeString(local, "two");
		checkIn(file, local, "changed");
		assertEquals(0, client.applyLabel(file, "Release 1", "ready", Calendar.getInstance(), new TransferSettings(), message));

		FileHistoryList history = new FileHistoryList();
		Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
		// Only year, month and day are set, so the bounds keep the current time of day. 1900 and
		// 2100 lie well outside every entry.
		from.set(1900, 0, 1);
		to.set(2100, 0, 1);
		assertEquals(0, client.getFileHistory(file, new TransferSettings(), history, "", from, to, new TransferSettings(), message));
		// Entries come newest first: the label, the check-in, then the add that created the file.
		// Only the label row has isLabel set.
		assertEquals(3, history.size());
		String[] actions = { "Labeled Release 1", "Checked in", "Created" };
		for (int i = 0; i < 3; i++)
		{
			FileHistoryEntry row = (FileHistoryEntry) history.get(i);
			assertEquals(actions[i], row.action);
			assertEquals("admin", row.user);
			assertEquals(i == 0, row.isLabel);
		}
		assertEquals("changed", ((FileHistoryEntry) history.get(1)).comment);
		assertEquals("ready", ((FileHistoryEntry) history.get(0)).labelComment);
	}

	@Test
	void deletedFileCannotBeGot() throws Exception
	{
		String file = add("a.txt", "one".getBytes());
		NamedItem delete = new NamedItem();
		delete.path = file;
		NamedItemList deletes = new NamedItemList();
		deletes.add(delete);
		assertEquals(0, client.removeFiles(deletes, false, new TransferSettings(), message));
		assertEquals(0, delete.resultCode, delete.resultMessage);
		// downloadFiles returns 0 for the batch; the missing file shows only in the item's
		// resultCode.
		assertEquals(ErrorCodes.ESAW_FILEORPROJECTNOTFOUND, download(file, 0, dir.resolve("gone")).resultCode);
	}

	private SAWLowLevelInner connect(TransferSettings status, TransferSettings days)
	{
		SAWLowLevelInner c = new SAWLowLevelInner();
		c.setTempDirectory(dir.toString());
		assertEquals(0, c.connect("127.0.0.1", port, new TransferSettings(), status, days, new TransferSettings(), 0,
				"", 0, false, "", "", new TransferSettings(), message), message.getStringValue());
		return c;
	}

	private int logIn(SAWLowLevelInner c, String user, String password)
	{
		// The code is returned rather than asserted so tests can check a refused login, whose text
		// lands in message. The alias is always db.
		return c.connectWithKey(user, password, "db", new byte[16], new TransferSettings(), new TransferSettings(),
				new TransferSettings(), message);
	}

	private int createProject(String path)
	{
		LabelInfo create = new LabelInfo();
		create.path = path;
		LabelInfoList creates = new LabelInfoList();
		creates.add(create);
		assertEquals(0, client.addProjects(creates, "", new TransferSettings(), message), message.getStringValue());
		// The batch call must succeed; the item's own resultCode is returned so a duplicate
		// project can be seen.
		return create.resultCode;
	}

	private String add(String name, byte[] contents) throws Exception
	{
		// The project counter prefixes the local file name, as in 1a.txt, so tests do not
		// overwrite each other's sources.
		Path local = dir.resolve(projects + name);
		Files.write(local, contents);
		FileRecord add = new FileRecord();
		add.localPath = local.toString();
		add.size = contents.length;
		add.remotePath = project + "/" + name;
		AddList adds = new AddList();
		adds.add(add);
		assertEquals(0, client.addFiles(adds, "", 0, new TransferSettings(), new TransferSettings(), message));
		assertEquals(0, add.resultCode, add.resultMessage);
		return add.remotePath;
	}

	private TaskInfo download(String file, int version, Path local)
	{
		TaskInfo get = new TaskInfo();
		get.remotePath = file;
		get.version = version;
		get.localPath = local.toString();
		TaskInfoList gets = new TaskInfoList();
		gets.add(get);
		// The item is returned without checking its resultCode, so a caller such as
		// deletedFileCannotBeGot can expect a failure.
		assertEquals(0, client.downloadFiles(gets, 0, 1, new TransferSettings(), message));
		return get;
	}

	private byte[] get(String file, int version) throws Exception
	{
		Path local = dir.resolve("get" + projects + "v" + version);
		// Any earlier download to the same path is removed first, so the bytes read afterwards can
		// only come from this download.
		Files.deleteIfExists(local);
		TaskInfo get = download(file, version, local);
		// A failed item reports its reason in comment, which becomes the assertion message here.
		assertEquals(0, get.resultCode, get.comment);
		return Files.readAllBytes(local);
	}

	private ProjectState checkOut(String file, Path local)
	{
		ProjectState checkOut = new ProjectState();
		checkOut.remotePath = file;
		checkOut.localPath = local.toString();
		checkOut.download = true;
		ProjectStateList checkOuts = new ProjectStateList();
		checkOuts.add(checkOut);
		// The item is returned unchecked so the caller can assert a refused check out.
		assertEquals(0, client.checkOut(checkOuts, "", 0, 1, new TransferSettings(), message));
		return checkOut;
	}

	private FileState checkIn(String file, Path local, String comment)
	{
		FileState checkIn = new FileState();
		checkIn.remotePath = file;
		checkIn.localPath = local.toString();
		FileStateList checkIns = new FileStateList();
		checkIns.add(checkIn);
		assertEquals(0, client.checkInFiles(checkIns, 0, false, comment, new TransferSettings(), new TransferSettings(),
				message));
		// On success, the item's version holds the number the check-in created.
		assertEquals(0, checkIn.resultCode, checkIn.resultMessage);
		return checkIn;
	}

	// The decorations' query: isControlled = under source control, checkedOutBy = checked out by whom.
	private PathStatus status(String file)
	{
		PathStatus status = new PathStatus();
		status.path = file;
		PathStatusList statuses = new PathStatusList();
		statuses.add(status);
		assertEquals(0, client.checkPaths(statuses, new TransferSettings(), message));
		return status;
	}
}
