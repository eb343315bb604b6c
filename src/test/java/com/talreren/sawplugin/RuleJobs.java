/*
 * Checks the rules the jobs depend on: what the saved settings keep, how a failed login and a
 * failing cache set-up unshare the project, that a file checked out by another user stays
 * read-only, and that the label dialog refuses an empty label. Each test shares a project through
 * share and reads results from dialogs, prompts and messages. The cache test reads private fields
 * by reflection through field.
 */
package com.talreren.sawplugin;

import static com.talreren.sawplugin.Workbench.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.actions.LabelAction;
import com.talreren.sourceanywhere.FileHistoryEntry;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.TransferSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.team.core.RepositoryProvider;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, in the workbench: the saved settings and password, the session's set-up, one check-out
 * at a time, a label name.
 */
class RuleJobs
{
	@Test
	void aWrongSavedPasswordAsksForTheLoginAndCancellingUnshares() throws Exception
	{
		SAWPluginProvider provider = share();
		ui(() -> {
			// No answer is queued for the login dialog titled with the project name; afterwards
			// the project is unshared and its server setting is empty.
			UiUtils.setPassword(provider, "wrong");
			return provider.connect();
		});
		assertEquals(List.of("Project: " + provider.getProject().getName()), dialogs);
		assertNull(RepositoryProvider.getProvider(provider.getProject()));
		assertEquals("", UiUtils.getServer(provider));
	}

	@Test
	void theSavedSettingsHoldNoPasswordAndTheSessionLogsInWithIt() throws Exception
	{
		SAWPluginProvider provider = share();
		// The dialog settings file on disk holds the user name but no password key.
		String saved = Files.readString(Path.of(SAWPlugin.getSharedInstance().getStateLocation()
				.append("dialog_settings.xml").toOSString()));
		assertTrue(saved.contains("key=\"username\" value=\"admin\""), saved);
		assertFalse(saved.contains("key=\"password\""), saved);
		TransferSettings exists = ts();
		// The session still logs in and finds the mount point without any dialog.
		assertTrue(run(provider, controller -> controller.getProjectInfo(UiUtils.getRemoteMountPoint(provider), exists,
				ts(), ts()) == 0));
		assertTrue(exists.getBoolValue());
		assertEquals(List.of(), dialogs);
	}

	@Test
	void theLoginDialogSavesTheLoginItTookForTheNextOne() throws Exception
	{
		SAWPluginProvider provider = share();
		// Saved as admin without a remembered password; the login dialog is then answered as bob
		// with Remember Password checked.
		SAWClientSettings saved = new SAWClientSettings();
		saved.setUserName("admin");
		saved.setRememberPassword(false);
		saved.finalize();
		answers.add(new String[] {"User name:=bob", "Password:=bob", "Remember Password", "OK"});
		ui(() -> {
			UiUtils.setPassword(provider, "wrong");
			return provider.connect();
		});
		assertEquals("Project: " + provider.getProject().getName(), dialogs.get(0));
		// A new SAWClientSettings reads back what the dialog saved.
		saved = new SAWClientSettings();
		assertEquals("bob", saved.getUserName());
		assertTrue(saved.isRememberPassword());
		assertEquals("bob", saved.getPassword());
	}

	@Test
	void aDirectoryCacheThatCannotBeSetUpAfterTheLoginUnshares() throws Exception
	{
		SAWPluginProvider provider = share();
		ui(() -> provider.connect());
		// The cache file's path is read through private fields of the session's directory cache.
		Object lock = field(provider.session.directoryCache, "fileLock");
		Path cache = ((File)field(lock, "cacheFile")).toPath();
		// the cache file locked as by another program, then a new session of the workbench
		try (FileChannel channel = FileChannel.open(cache, StandardOpenOption.WRITE); FileLock held = channel.lock())
		{
			// The session is cleared inside the try so the reconnect runs while the lock is held;
			// the lock is released when the try ends.
			provider.session = null;
			ui(() -> provider.connect());
		}
		assertEquals(List.of("Failed to update cache file. Please try again later"), prompts);
		assertNull(RepositoryProvider.getProvider(provider.getProject()));
	}

	/**
	 * Looks only at fields declared by the object's own class; a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	void aFileCheckedOutByAnotherUserIsNotCheckedOutAgain() throws Exception
	{
		SAWPluginProvider provider = share();
		IFile a = file(provider, "a.txt", "one");
		add(provider, a);
		otherClient("bob", provider, a, null);
		// bob holds the check-out, so admin's fails: a "failed: " message names a.txt, the file
		// stays read-only, and the label shows bob.
		checkOut(provider, a);
		List<String> lines = messages();
		assertTrue(lines.stream().anyMatch(line -> line.startsWith("failed: ") && line.contains("a.txt")),
				lines.toString());
		assertTrue(readOnly(a));
		assertEquals("bob", provider.getResourceState(a).getLabel());
	}

	@Test
	void theLabelDialogTakesNoEmptyLabel() throws Exception
	{
		SAWPluginProvider provider = share();
		IFile a = file(provider, "a.txt", "one");
		add(provider, a);
		// OK with the label name left empty shows as "OK disabled", and no label entry reaches the
		// history.
		action(new LabelAction(), a, "OK");
		assertEquals(List.of("Label ...", "OK disabled"), dialogs);
		assertTrue(history(remote(provider, a)).stream().noneMatch(entry -> ((FileHistoryEntry)entry).isLabel));
	}
}
