/*
 * Saves options with COption, reads them back through a fresh instance and checks the file types
 * it keeps. Each test points user.home at a temporary folder, so the options file is written
 * there, and puts the real home back afterwards.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class COptionTest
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
	void fileTypesAreSavedAndLoadedAndOneSetAgainIsReplaced()
	{
		COption option = new COption();
		option.load();
		assertEquals(0, option.getFileTypeCount());
		option.setFileType("C", "*.c;*.h");
		option.setFileType("Java", "*.java");
		// A name that differs only in case replaces the "C" entry in its place: read back, index 0
		// holds "c" with "*.c" and the count stays 2.
		option.setFileType("c", "*.c");
		assertTrue(option.save());

		COption read = new COption();
		read.load();
		// A second load still gives two entries, so loading does not append to what is already
		// loaded.
		read.load();
		assertEquals(2, read.getFileTypeCount());
		TransferSettings name = new TransferSettings();
		TransferSettings pattern = new TransferSettings();
		read.getFileType(0, name, pattern);
		assertEquals("c", name.getStringValue());
		assertEquals("*.c", pattern.getStringValue());
		read.getFileType(1, name, pattern);
		assertEquals("Java", name.getStringValue());

		read.clearFileTypes();
		assertTrue(read.save());
		COption empty = new COption();
		empty.load();
		assertEquals(0, empty.getFileTypeCount());
	}

	@Test
	void aSaveThatCannotWriteTheFileSaysSo() throws Exception
	{
		COption option = new COption();
		option.load();
		// A folder at the path of the options file makes the write fail, and save reports that
		// with false.
		Files.createDirectories(Path.of(AppConfig.getDataDirectory(), "SAW_Option.ini"));
		assertFalse(option.save());
	}
}
