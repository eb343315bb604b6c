/*
 * Tests the jobs on repository content in a shared project where a.txt ("one") and sub/b.txt
 * ("two") are added before every test. Most tests call the controller through run and then check
 * local text and read-only flags, FileHistoryList entries, TransferSettings outputs or the
 * resource state. otherClient acts as a second user, bob. With content it gives a new version from
 * bob; with null bob only holds a check-out, as the version 1 and the single check-out record in
 * the properties test show. The Temp folder under the data directory is listed to catch temporary
 * files left behind.
 */
package com.talreren.sawplugin;

import static com.talreren.sawplugin.Workbench.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.actions.DeleteAction;
import com.talreren.sawplugin.ui.actions.ReplaceCompareAction;
import com.talreren.sawplugin.ui.dialog.HistoryExplorer;
import com.talreren.sawplugin.ui.dialog.HistoryFilterDialog;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.FileHistoryEntry;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.CheckOutRecordList;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.FileHistoryList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.team.core.RepositoryProvider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs on what the repository holds, in the workbench: get latest, delete, label, history and its windows,
 * compare with latest, file properties, refresh status.
 */
class RepositoryJobs
{
	SAWPluginProvider provider;
	IFile a;
	IFile b;

	@BeforeEach
	void share() throws Exception
	{
		provider = Workbench.share();
		a = file(provider, "a.txt", "one");
		b = file(provider, "sub/b.txt", "two");
		// Both files are added here, so every test starts with version 1 of each on the server.
		add(provider, a, b);
	}

	@Test
	void getLatestBringsFoldersAndFilesUpToDateAndLeavesMyCheckOutsWritable() throws Exception
	{
		// a is checked out by admin, so each get must leave it writable while b comes back
		// read-only.
		checkOut(provider, a);
		otherClient("bob", provider, b, "new");
		COption options = options();
		// 2: replace writable files, as GetAction passes the options page's choice (the library takes any file as
		// writable when run by root)
		for (boolean folder : new boolean[] {true, false})
		{
			// b is deleted locally in each round so it has to be fetched again, first by a project
			// get (folder true) and then by a file get.
			Files.delete(b.getLocation().toFile().toPath());
			assertTrue(run(provider, controller -> folder
					? controller.getLatestProjects(remotes(provider, provider.getProject()), locals(provider.getProject()),
							true, !options.isReadOnlyFlagForNotCheckout(), 2, options.getEOL(),
							options.getSetLocalFileTime(), ts(), ts(), shell())
					: controller.getLatestFiles(remotes(provider, b), locals(b), !options.isReadOnlyFlagForNotCheckout(), 2,
							options.getEOL(), options.getSetLocalFileTime(), ts(), ts(), shell()), b));
			assertEquals("new", text(b));
			assertTrue(readOnly(b));
			assertFalse(readOnly(a));
		}
	}

	@Test
	void deleteDestroysOrKeepsAsChosenAndTheProjectRootUnmapsIt() throws Exception
	{
		String project = remote(provider, provider.getProject());
		String sub = remote(provider, b.getParent());
		// Destroying sub removes it from the server: bob's session no longer finds it.
		action(new DeleteAction(), b.getParent(), "&Destroy them permanently", "OK");
		assertFalse(provider.getResourceState(b).isDirty());
		TransferSettings exists = ts();
		session("bob").getProjectInfo(sub, exists, ts(), ts());
		assertFalse(exists.getBoolValue());

		// Deleting the project root needs only OK and unmaps the project; its history lists
		// entries newest first, so the later "Deleted a.txt" comes before "Destroyed sub".
		action(new DeleteAction(), provider.getProject(), "OK");
		FileHistoryList history = history(project);
		assertEquals("Deleted a.txt", ((FileHistoryEntry)history.get(0)).action);
		assertEquals("Destroyed sub", ((FileHistoryEntry)history.get(1)).action);
		assertNull(RepositoryProvider.getProvider(provider.getProject()));
		assertNull(SAWPlugin.getSharedInstance().getDialogSettings().getSection(provider.getProject().getName())
				.get(SAWPluginProvider.SERVER_KEY));
	}

	@Test
	void aLabelShowsInTheHistoryWhoseOldVersionsCanBeFetched() throws Exception
	{
		otherClient("bob", provider, a, "new");
		FileHistoryList history = new FileHistoryList();
		Calendar from = Calendar.getInstance();
		// Calendar is lenient, so day 0 of January rolls back: (1900, 0, 0) is 31 December 1899
		// and (2100, 0, 0) is 31 December 2099, a range no entry falls outside.
		from.set(1900, 0, 0, 0, 0, 0);
		Calendar to = Calendar.getInstance();
		to.set(2100, 0, 0, 0, 0, 0);
		Path old = Path.of(AppConfig.getDataDirectory(), "Temp", "old.txt");
		COption options = options();
		// Chained with && so the first failing call stops the rest; getOldVersionFile writes
		// version 1 of a.txt, from the project folder, into old.
		assertTrue(run(provider, controller -> controller.labelItem(remote(provider, a), "release", "first", ts(), ts(),
				shell())
				&& controller.labelItem(remote(provider, b.getParent()), "folder", "", ts(), ts(), shell())
				&& controller.getFileHistory(remote(provider, a), ts(), history, "", from, to, ts(), ts(), shell())
				&& controller.getOldVersionFile(remote(provider, provider.getProject()), a.getName(), 1, old.toString(),
						!options.isReadOnlyFlagForNotCheckout(), options.getReplaceWritable(), options.getEOL(),
						options.getSetLocalFileTime(), ts(), ts(), shell())));
		// The label is the newest entry and bob's version is the next.
		assertEquals(3, history.size());
		assertEquals("release", ((FileHistoryEntry)history.get(0)).label);
		assertEquals("bob", ((FileHistoryEntry)history.get(1)).user);
		assertEquals("one", Files.readString(old));
		assertEquals("folder", ((FileHistoryEntry)history(remote(provider, b.getParent())).get(0)).label);
	}

	@Test
	void theHistoryWindowsFollowTheSelectionAndViewLeavesNoTemporaryFile() throws Exception
	{
		Path temp = Path.of(AppConfig.getDataDirectory(), "Temp");
		// Files in Temp before the test, compared at the end to show that View left nothing
		// behind.
		long files = Files.list(temp).count();
		FileHistoryList history = history(remote(provider, a));
		// Holds results from inside the UI runnables: [0] is View with no row selected, [1] is
		// From with Include range chosen.
		boolean[] enabled = new boolean[2];
		ui(() -> {
			HistoryExplorer explorer = new HistoryExplorer(shell(), provider, a.getLocation().toOSString(),
					remote(provider, a));
			explorer.setHistory(history);
			// showHistory runs the window, so the checks are queued to run once it is open, and
			// they close it themselves.
			shell().getDisplay().asyncExec(() -> {
				Table table = explorer.getHistoryTable();
				try
				{
					// row 0 is selected when the window opens; then the user deselects it
					press(table.getShell(), "&View");
					table.deselectAll();
					// deselectAll fires no Selection event, so one is sent by hand for the window
					// to update View.
					table.notifyListeners(SWT.Selection, new Event());
				}
				finally
				{
					// Read and closed in finally, so showHistory returns even if a press fails.
					enabled[0] = find(table.getShell(), "&View").isEnabled();
					table.getShell().close();
				}
			});
			explorer.showHistory();

			// Include range chosen with the arrow keys, which select the radio without a mouse event
			HistoryFilterDialog filter = new HistoryFilterDialog(shell());
			filter.setBlockOnOpen(false);
			filter.open();
			press(filter.getShell(), "Include &range:");
			// Pressing the radio fires no Selection event here either, so one is sent by hand.
			find(filter.getShell(), "Include &range:").notifyListeners(SWT.Selection, new Event());
			enabled[1] = find(filter.getShell(), "&From:").isEnabled();
			return filter.close();
		});
		assertEquals(List.of("View old file in history ...", "History options"), dialogs);
		// View disabled with no row selected, From enabled with Include range, no temporary file left by View
		assertEquals(List.of(false, true, files), List.of(enabled[0], enabled[1], Files.list(temp).count()));
	}

	@Test
	void compareWithLatestGetsTheLatestVersionIntoATemporaryFileThatTheActionRemoves() throws Exception
	{
		otherClient("bob", provider, a, "new");
		Path temp = Path.of(AppConfig.getDataDirectory(), "Temp", System.currentTimeMillis() + "~_~_~_.tmp");
		COption options = options();
		// The local path list names temp instead of a.txt, so bob's "new" lands there and a.txt
		// keeps "one".
		assertTrue(run(provider, controller -> controller.getLatestFiles(remotes(provider, a), list(temp.toString()),
				true, 2, options.getEOL(), options.getSetLocalFileTime(), ts(), ts(), shell())));
		assertEquals("new", Files.readString(temp));
		assertEquals("one", text(a));

		// The action's compare removes its own temporary file: afterwards the only ~_~_~_.tmp file
		// in Temp is the one this test made.
		action(new ReplaceCompareAction(), a);
		assertEquals(List.of("Compare with latest ..."), dialogs);
		try (Stream<Path> files = Files.list(temp.getParent()))
		{
			assertEquals(List.of(temp), files.filter(file -> file.toString().endsWith("~_~_~_.tmp")).toList());
		}
	}

	@Test
	void filePropertiesShowVersionCheckOutsAndSharingProjects() throws Exception
	{
		otherClient("bob", provider, a, null);
		TransferSettings version = ts();
		TransferSettings size = ts();
		CheckOutRecordList checkOuts = new CheckOutRecordList();
		StringList projects = new StringList();
		assertTrue(run(provider, controller -> controller.getFileGeneralInfo(remote(provider, a), ts(), version,
				Calendar.getInstance(), size, ts(), ts(), ts(), shell())
				&& controller.getServerCheckOutStatus(remote(provider, a), checkOuts, ts(), ts(), ts(), ts(), shell())
				&& controller.getSharingProjects(remote(provider, a), projects, ts(), ts(), shell())));
		// Version 1 and size 3 are those of "one", since bob only checked the file out; his
		// check-out is the one record.
		assertEquals(1, version.getIntValue());
		assertEquals(3, size.getIntValue());
		assertEquals(1, checkOuts.size());
		assertEquals(remote(provider, provider.getProject()), projects.get(0));
	}

	@Test
	void refreshShowsWhoHasTheFileCheckedOutWithOrWithoutTheProgressDialog() throws Exception
	{
		otherClient("bob", provider, a, null);
		for (boolean enabled : new boolean[] {true, false})
		{
			// The label and dirty flag are reset before each round, so the refresh has to set them
			// again, with the provider enabled and then not; the job itself only returns true.
			provider.getResourceState(a).setLabel("");
			provider.getResourceState(b).setDirty(false);
			provider.setEnabled(enabled);
			run(provider, controller -> true, a, b);
			assertEquals("bob", provider.getResourceState(a).getLabel());
			assertTrue(provider.getResourceState(b).isDirty());
		}
	}
}
