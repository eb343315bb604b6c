/*
 * Checks what the plug-in does for the workbench around the jobs: reconnecting a shared project
 * from saved settings, the workspace move/delete hook and a project delete, the Options preference
 * page, disposing a menu action, and the team ignores. Tests drive the UI through ui and press,
 * queue dialog answers in answers and compare the titles in dialogs afterwards. The reconnect test
 * uses reflection to clear the private password map in UiUtils and sets the provider's session to
 * null, giving the state a restart leaves.
 */
package com.talreren.sawplugin;

import static com.talreren.sawplugin.Workbench.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.menuactions.ActionAdaptor;
import com.talreren.sawplugin.ui.menuactions.MenuAddAction;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.SAWClientSettings;
import com.talreren.sourceanywhere.TransferSettings;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.team.core.IIgnoreInfo;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.core.Team;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

/**
 * What the plug-in does for the host, in the workbench: the reconnection of a shared project, the move/delete hook,
 * the Options preference page, the menu actions' adaptors, the team ignores added on activation.
 */
class HostJobs
{
	@Test
	void aSharedProjectReconnectsWithItsSavedSettings() throws Exception
	{
		SAWPluginProvider provider = share();
		// what a restart leaves: the login remembered, no password held in memory, no session
		SAWClientSettings remembered = new SAWClientSettings();
		remembered.setRememberPassword(true);
		remembered.setPassword("admin");
		remembered.finalize();
		// The private static passwords map is cleared by reflection, so the only password left is
		// the remembered one in the saved settings.
		Field passwords = UiUtils.class.getDeclaredField("passwords");
		passwords.setAccessible(true);
		((Map<?, ?>)passwords.get(null)).clear();
		// With no session, connect has to log in again.
		provider.session = null;
		TransferSettings exists = ts();
		// getProjectInfo returns 0 on success and sets exists; the empty dialogs list shows the
		// reconnect needed no login dialog.
		assertEquals(0, (int)ui(() -> provider.connect().getProjectInfo(remote(provider, provider.getProject()), exists,
				ts(), ts())));
		assertTrue(exists.getBoolValue());
		assertEquals(List.of(), dialogs);
	}

	@Test
	void theWorkspaceMovesAndDeletesAndAProjectDeleteUnmapsIt() throws Exception
	{
		SAWPluginProvider provider = share();
		IFile a = file(provider, "a.txt", "one");
		IFile b = file(provider, "b.txt", "two");
		add(provider, a, b);
		// One OK for the one dialog expected, the move confirmation.
		answers.add(new String[] {"OK"});
		ui(() -> {
			a.delete(true, null);
			b.move(new Path("c.txt"), true, null);
			return null;
		});
		assertFalse(a.getLocation().toFile().exists());
		// After the delete and the move, neither old path is marked dirty, and the moved file
		// exists as c.txt.
		assertFalse(provider.getResourceState(a).isDirty());
		assertTrue(provider.getProject().getFile("c.txt").exists());
		assertFalse(provider.getResourceState(b).isDirty());
		assertEquals(List.of("Move file..."), dialogs);

		IProject project = provider.getProject();
		// Deleting the whole project also removes its provider mapping and the server setting
		// saved under the project's name.
		ui(() -> {
			project.delete(true, null);
			return null;
		});
		assertFalse(project.exists());
		assertNull(RepositoryProvider.getProvider(project));
		assertNull(SAWPlugin.getSharedInstance().getDialogSettings().getSection(project.getName())
				.get(SAWPluginProvider.SERVER_KEY));
	}

	// The preference dialog at the Options page, open and not blocking, as Window > Preferences opens it.
	private static PreferenceDialog openOptions() throws Exception
	{
		// setBlockOnOpen(false) makes open return at once, so the test can press on the page
		// afterwards.
		return ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(),
					"com.talreren.sawplugin.ui.OptionPreferencePage", null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	@Test
	void theOptionsPageStoresWhatItsTabsSetRefusesALineCountOrOffsetThatIsNoNumberAndSaysWhenItCannotSave() throws Exception
	{
		start();
		dialogs.clear();
		// The current values are read first because the assertions compare against them, not fixed
		// defaults; keep is toggled by pressing its checkbox once below.
		boolean keep = options().isAlwaysKeepCheckout();
		int lines = options().getLinesInStatusWindow();
		String linesField = "&Number of lines displayed in Talreren SAW for VSS Message view:=";
		String offsetField = "Server-based &time zone offset:=";
		PreferenceDialog preferences = openOptions();
		// "12x" is not a number, so Apply is refused, the page shows the error, and the stored
		// line count stays unchanged.
		ui(() -> press(preferences.getShell(), "Always &keep files checked out", linesField + "12x", "&Apply"));
		assertEquals("Please input a valid number!", ((PreferencePage)preferences.getSelectedPage()).getErrorMessage());
		assertEquals(lines, options().getLinesInStatusWindow());

		// A bad offset is refused in the same way, even when the line count is valid.
		ui(() -> press(preferences.getShell(), offsetField + "x", linesField + "123", "&Apply"));
		assertEquals("Please input a valid number!", ((PreferencePage)preferences.getSelectedPage()).getErrorMessage());

		Locale locale = Locale.getDefault();
		// Under a German default locale, the offset "0" and the padded " 123 " are still accepted;
		// finally restores the old locale so later tests are unaffected.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			ui(() -> press(preferences.getShell(), offsetField + "0", linesField + " 123 ", "&Apply", "Cancel"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
		// The checkbox toggled at the first press is saved with the valid Apply, along with 123
		// lines.
		assertEquals(!keep, options().isAlwaysKeepCheckout());
		assertEquals(123, options().getLinesInStatusWindow());
		// The two refused Applies each show as "&Apply disabled".
		assertEquals(List.of("&Apply disabled", "&Apply disabled"), dialogs);

		// a directory in the place of the options file makes the save fail
		java.nio.file.Path ini = java.nio.file.Path.of(AppConfig.getDataDirectory(), "SAW_Option.ini");
		// The options file's bytes are kept so finally can put it back; a directory at its path
		// makes the save fail.
		byte[] saved = Files.readAllBytes(ini);
		Files.delete(ini);
		Files.createDirectory(ini);
		try
		{
			PreferenceDialog failing = openOptions();
			ui(() -> press(failing.getShell(), "&Apply"));
			assertEquals("The options could not be saved.", ((PreferencePage)failing.getSelectedPage()).getErrorMessage());
			ui(() -> press(failing.getShell(), "Cancel"));
		}
		finally
		{
			Files.delete(ini);
			Files.write(ini, saved);
		}
	}

	@Test
	void aDisposedMenuActionIsNoLongerUpdated() throws Exception
	{
		// After dispose, item is disabled by hand and an update is fired; it stays disabled, so
		// the disposed menu no longer updates it.
		Action item = new Action() {};
		ui(() -> {
			MenuAddAction menu = new MenuAddAction();
			menu.init(PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
			menu.selectionChanged(item, null);
			menu.dispose();
			item.setEnabled(false);
			ActionAdaptor.fireStateUpdated();
			return null;
		});
		assertFalse(item.isEnabled());
	}

	@Test
	void activationAddsTheTeamIgnores()
	{
		// Only enabled ignores count; the full list is printed if the check fails.
		List<String> enabled = Arrays.stream(Team.getAllIgnores()).filter(IIgnoreInfo::getEnabled)
				.map(IIgnoreInfo::getPattern).toList();
		assertTrue(enabled.containsAll(List.of("*.class", "*.scc", ".project", ".classpath")), enabled.toString());
	}
}
