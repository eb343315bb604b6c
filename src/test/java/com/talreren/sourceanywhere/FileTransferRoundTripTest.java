/*
 * Uploads files to a replacement server started on a temporary database and downloads them back,
 * comparing bytes. The first test does this once without and once with compression, each pass on a
 * newly logged-in client; the second sends eleven files and checks that the one download whose
 * target folder does not exist is the only one to fail.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.ReplacementServer;

class FileTransferRoundTripTest
{
	// A client connected to the replacement server on port and logged in as admin, its temp folder dir.
	private static SAWLowLevelInner loggedIn(int port, Path dir)
	{
		SAWLowLevelInner client = new SAWLowLevelInner();
		client.setTempDirectory(dir.toString());
		TransferSettings message = new TransferSettings();
		// The message filled in by a failed call becomes the assert's failure text.
		assertEquals(0, client.connect("127.0.0.1", port, new TransferSettings(), new TransferSettings(),
				new TransferSettings(), new TransferSettings(), 0, "", 0, false, "", "",
				new TransferSettings(), message), message.getStringValue());
		assertEquals(0, client.connectWithKey("admin", "admin", "db", new byte[16], new TransferSettings(),
				new TransferSettings(), new TransferSettings(), message), message.getStringValue());
		return client;
	}

	@Test
	void contentsSurviveUploadAndDownload(@TempDir Path dir) throws Exception
	{
		Path database = Files.createDirectories(dir.resolve("db"));
		// Larger than one transfer packet, so it travels in several.
		byte[] contents = new byte[200000];
		new Random(1).nextBytes(contents);
		try (ReplacementServer server = new ReplacementServer(database))
		{
			int port = server.start(0);
			// Each pass gets its own local and remote names, such as $/filefalse.bin and
			// $/filetrue.bin, so the second pass does not add over the first.
			for (boolean compressed : new boolean[] { false, true })
			{
				SAWLowLevelInner client = loggedIn(port, dir);
				client.setCompression(compressed, false);
				TransferSettings message = new TransferSettings();

				Path local = dir.resolve("up" + compressed + ".bin");
				Files.write(local, contents);
				FileRecord add = new FileRecord();
				add.localPath = local.toString();
				add.size = contents.length;
				add.remotePath = "$/file" + compressed + ".bin";
				AddList adds = new AddList();
				adds.add(add);
				client.addFiles(adds, "", 0, new TransferSettings(), new TransferSettings(), message);
				// The add outcome is on the record, not a return value; a nonzero resultCode fails
				// with resultMessage.
				assertEquals(0, add.resultCode, add.resultMessage);

				TaskInfo get = new TaskInfo();
				get.remotePath = add.remotePath;
				get.localPath = dir.resolve("down" + compressed + ".bin").toString();
				TaskInfoList gets = new TaskInfoList();
				gets.add(get);
				client.downloadFiles(gets, 0, 1, new TransferSettings(), message);
				// Download results are likewise on each TaskInfo, with comment as the failure
				// text.
				assertEquals(0, get.resultCode, get.comment);
				assertArrayEquals(contents, Files.readAllBytes(Path.of(get.localPath)));
			}
		}
	}

	@Test
	void targetThatCannotBeCreatedLeavesTheNextFilesIntact(@TempDir Path dir) throws Exception
	{
		Path database = Files.createDirectories(dir.resolve("db"));
		try (ReplacementServer server = new ReplacementServer(database))
		{
			int port = server.start(0);
			SAWLowLevelInner client = loggedIn(port, dir);
			TransferSettings message = new TransferSettings();

			// Eleven files over five workers: files 0, 5 and 10 travel in one batch, and file 5 is
			// larger than what the extraction has buffered after file 0.
			AddList adds = new AddList();
			TaskInfoList gets = new TaskInfoList();
			for (int i = 0; i < 11; i++)
			{
				// Each file gets bytes from its own seed, so a mix-up between files shows as a
				// mismatch.
				byte[] contents = new byte[i == 5 ? 10000 : 3];
				new Random(i).nextBytes(contents);
				Path local = dir.resolve("up" + i + ".bin");
				Files.write(local, contents);
				FileRecord add = new FileRecord();
				add.localPath = local.toString();
				add.size = contents.length;
				add.remotePath = "$/file" + i + ".bin";
				adds.add(add);
				TaskInfo get = new TaskInfo();
				get.remotePath = add.remotePath;
				// Only file 5's target sits under a folder that does not exist, so its local file
				// cannot be created.
				get.localPath = dir.resolve((i == 5 ? "missing/" : "") + "down" + i + ".bin").toString();
				gets.add(get);
			}
			client.addFiles(adds, "", 0, new TransferSettings(), new TransferSettings(), message);
			client.downloadFiles(gets, 0, 1, new TransferSettings(), message);
			for (int i = 0; i < 11; i++)
			{
				TaskInfo get = (TaskInfo) gets.get(i);
				// File 5 must end as FILE_FAILED and every other file as 0; a byte mismatch names
				// the remote path.
				assertEquals(i == 5 ? SAWLowLevelInner.FILE_FAILED : 0, get.resultCode, get.comment);
				if (i != 5)
					assertArrayEquals(Files.readAllBytes(dir.resolve("up" + i + ".bin")),
							Files.readAllBytes(Path.of(get.localPath)), get.remotePath);
			}
		}
	}
}
