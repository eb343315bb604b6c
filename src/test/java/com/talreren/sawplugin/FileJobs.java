/*
 * Exercises the file jobs on a shared project: before every test the provider is shared again and
 * a.txt is created holding "one". Each test drives the provider's controller through the Workbench
 * helpers. It then checks the local file's text and read-only flag, its server version, and the
 * provider's resource state. The label holds the user who has the file checked out ("admin", "bob"
 * or empty). Dialog answers are queued in answers before the action that opens the dialog, and the
 * dialog titles seen are compared with dialogs afterwards.
 */
package com.talreren.sawplugin;

import static com.talreren.sawplugin.Workbench.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.CheckOutRecordList;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs on files, in the workbench: add, check out (also on the edit of a read-only file), check in, undo check
 * out.
 */
class FileJobs
{
	/**
	 * Replaced before every test by share, so nothing carries over between tests through these
	 * fields.
	 */
	SAWPluginProvider provider;
	IFile a;

	/**
	 * Runs before each test, so every test starts from a newly shared provider and an a.txt with
	 * content "one".
	 */
	@BeforeEach
	void share() throws Exception
	{
		provider = Workbench.share();
		a = file(provider, "a.txt", "one");
	}

	// unchanged: what to do with an unchanged file, as the options page sets it (1 ask)
	private boolean checkIn(IFile file, boolean keep, int unchanged) throws Exception
	{
		// Takes every other check-in argument from the current options, so only keep and unchanged
		// differ between calls; the result is whether run succeeded for the file.
		COption options = options();
		return run(provider, controller -> controller.checkInFiles(remotes(provider, file), locals(file), keep,
				"changed", options.getEOL(), options.getSetLocalFileTime(), unchanged,
				options.isReadOnlyFlagForNotCheckout(), options.isRemoveLocalAfterCheckin(), ts(), ts(), shell()), file);
	}

	@Test
	void addedFilesAreControlledAndReadOnly() throws Exception
	{
		IFile b = file(provider, "sub/b.txt", "two");
		assertTrue(add(provider, a, b));
		// A first add gives version 1 on the server.
		assertEquals(1, version(provider, b));
		assertTrue(readOnly(a));
		assertTrue(provider.getResourceState(b).isDirty());
		List<String> lines = messages();
		assertFalse(lines.isEmpty());
		// Every message line is checked; any line starting with "failed: " fails the test, and the
		// whole list is printed as the assertion message.
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("failed: ")), lines.toString());
	}

	@Test
	void aCheckedOutFileIsWritableAndLabelledWithTheUser() throws Exception
	{
		add(provider, a);
		assertTrue(checkOut(provider, a));
		assertFalse(readOnly(a));
		assertEquals("admin", provider.getResourceState(a).getLabel());
		CheckOutRecordList checkOuts = new CheckOutRecordList();
		// A second session, as bob, sees exactly one check-out record for a, so the check-out
		// reached the server and not only the local flag; 0 is the success code.
		assertEquals(0, session("bob").getCheckOutStatus(remote(provider, a), checkOuts, ts(), ts(), ts(), ts()));
		assertEquals(1, checkOuts.size());
	}

	@Test
	void editingAReadOnlyFileChecksItOutOnYesAndIsRefusedOnNo() throws Exception
	{
		IFile b = file(provider, "b.txt", "two");
		add(provider, a, b);
		// Answers are taken in order: the first validateEdit, on b, gets No and is refused, and
		// the second, on a, gets Yes and checks it out.
		answers.add(new String[] {"&No"});
		answers.add(new String[] {"&Yes"});
		IStatus refused = ui(() -> ResourcesPlugin.getWorkspace().validateEdit(new IFile[] {b}, shell()));
		IStatus allowed = ui(() -> ResourcesPlugin.getWorkspace().validateEdit(new IFile[] {a}, shell()));
		// Each edit of a read-only file asked once, with the same title.
		assertEquals(List.of("Checkout file?", "Checkout file?"), dialogs);
		assertEquals(IStatus.ERROR, refused.getSeverity());
		assertTrue(readOnly(b));
		assertTrue(allowed.isOK());
		assertFalse(readOnly(a));
		assertEquals("admin", provider.getResourceState(a).getLabel());
	}

	@Test
	void checkInKeepsTheFileCheckedOutWhenAskedAndAsksAboutAnUnchangedFile() throws Exception
	{
		add(provider, a);
		checkOut(provider, a);
		// Written straight to disk so the content differs from version 1; the file is writable
		// because it is checked out.
		Files.writeString(a.getLocation().toFile().toPath(), "two");
		// keep true with the options' own unchanged setting: the changed file becomes version 2
		// and stays checked out by admin.
		assertTrue(checkIn(a, true, options().getCheckInUnchangedFiles()));
		assertEquals(2, version(provider, a));
		assertFalse(readOnly(a));
		assertEquals("admin", provider.getResourceState(a).getLabel());

		// Second check-in with no change and unchanged set to 1 (ask): the queued answer declines
		// a new version, so the version stays 2, while keep false releases the file.
		answers.add(new String[] {"Do &not create a new version of the file on server?", "OK"});
		assertTrue(checkIn(a, false, 1));
		assertEquals(List.of("Example Versioning Client"), dialogs);
		assertEquals(2, version(provider, a));
		assertTrue(readOnly(a));
		assertEquals("", provider.getResourceState(a).getLabel());
	}

	@Test
	void undoCheckOutOfAChangedFileRestoresIt() throws Exception
	{
		add(provider, a);
		checkOut(provider, a);
		Files.writeString(a.getLocation().toFile().toPath(), "changed");
		COption options = options();
		answers.add(new String[] {"&Undo check out", "OK"});
		// Getting "one" back afterwards shows the server copy replaced the local "changed" text
		// once the queued answer confirmed the undo.
		assertTrue(run(provider, controller -> controller.undoCheckOutFiles(remotes(provider, a), locals(a),
				options.getEOL(), options.getSetLocalFileTime(), 1, options.isUndoCheckoutChangedFile() ? 1 : 2,
				options.isReadOnlyFlagForNotCheckout(), ts(), ts(), shell()), a));
		assertEquals(List.of("Example Versioning Client"), dialogs);
		assertEquals("one", text(a));
		assertTrue(readOnly(a));
		assertEquals("", provider.getResourceState(a).getLabel());
	}
}
