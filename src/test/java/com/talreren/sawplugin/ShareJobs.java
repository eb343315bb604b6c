/*
 * Drives the ConfigurationWizard page by page on a new project for each test. openTheWizard
 * creates and opens project sharedN, clears dialogs and prompts, and opens the wizard without
 * blocking. closeTheWizard presses Cancel only if the wizard is still open. page presses the given
 * entries on the wizard shell on the UI thread. Page errors are read from prompts and dialog
 * titles from dialogs.
 */
package com.talreren.sawplugin;

import static com.talreren.sawplugin.Workbench.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.ConfigurationWizard;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sourceanywhere.TransferSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The share wizard, in the workbench, as Team > Share Project opens it for a new project: its server, login and
 * mapping pages, and the change of an expired or expiring password that the login leads to.
 */
class ShareJobs
{
	/**
	 * Static so it keeps counting across the instances JUnit creates for each test; no test
	 * creates a project name that an earlier test in the same run made.
	 */
	private static int count;
	IProject project;
	WizardDialog wizard;

	@BeforeEach
	void openTheWizard() throws Exception
	{
		start();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("shared" + (++count));
		project.create(null);
		project.open(null);
		dialogs.clear();
		prompts.clear();
		wizard = ui(() -> {
			ConfigurationWizard share = new ConfigurationWizard();
			share.init(PlatformUI.getWorkbench(), project);
			WizardDialog dialog = new WizardDialog(shell(), share);
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog;
		});
	}

	@AfterEach
	void closeTheWizard() throws Exception
	{
		// A finished or cancelled wizard has a null shell, so Cancel is pressed only when the test
		// left it open.
		if (wizard.getShell() != null)
			page("Cancel");
	}

	private void page(String... entries) throws Exception
	{
		ui(() -> press(wizard.getShell(), entries));
	}

	@Test
	void theWizardConnectsLogsInAndMapsTheProjectToARepositoryProjectMadeInIt() throws Exception
	{
		// An empty server is refused with "The server name cannot be empty." and the wrong
		// password with "Invalid user name or password"; each page then takes the corrected entry.
		page("&Server: =", "&Next >");
		page("&Server: =127.0.0.1", "&Port: =" + port, "&Next >");
		page("&User Name: =admin", "Pass&word: =wrong", "&Next >");
		page("Pass&word: =admin", "&Next >");
		// The two answers are taken in order by the dialogs that Browse leads to: one creates
		// $/sharedN and one names the project.
		answers.add(new String[] {"&Create", "Project Name:=$/" + project.getName(), "OK"});
		answers.add(new String[] {"Please input a project name=" + project.getName(), "OK"});
		page("Bro&wse...");
		page("&Finish");
		assertEquals(List.of("The server name cannot be empty.", "Invalid user name or password"), prompts);
		// Finish closes the wizard, so its shell is null; the dialogs list is printed if it is
		// not.
		assertEquals(null, wizard.getShell(), dialogs.toString());
		SAWPluginProvider provider = SAWPluginProvider.getProvider((IResource)project);
		assertSame(provider, RepositoryProvider.getProvider(project, SAWPluginProvider.PROVIDER_ID));
		assertEquals("$/" + project.getName(), UiUtils.getRemoteMountPoint(provider));
		TransferSettings exists = ts();
		// bob's separate session sees the project created through the wizard.
		session("bob").getProjectInfo("$/" + project.getName(), exists, ts(), ts());
		assertTrue(exists.getBoolValue());
	}

	@Test
	void anExpiredOrExpiringPasswordIsChangedBeforeTheWizardGoesOn() throws Exception
	{
		// Adds carol and dave to the users file in the home db folder; carol's 3 matches the
		// prompt about expiry in 3 days, and dave's 0 the expired prompt.
		Files.writeString(Path.of(System.getProperty("user.home"), "db", "users.txt"), "carol=carol 3\ndave=dave 0\n",
				StandardOpenOption.APPEND);
		page("&Server: =127.0.0.1", "&Port: =" + port, "&Next >");
		// OK on dave's expired notice, then Close on the change dialog, so the wizard stays on the
		// login page.
		answers.add(new String[] {"OK"});
		answers.add(new String[] {"Close"});
		page("&User Name: =dave", "Pass&word: =dave", "&Next >");
		assertSame(ConfigurationWizard.getLoginPage(), wizard.getCurrentPage());

		// For carol, Yes accepts the change; the change dialog then gets a wrong old password, a
		// mismatched verify, and finally a valid change, which gives the prompts checked at the
		// end.
		answers.add(new String[] {"&Yes"});
		answers.add(new String[] {"&Old: =wrong", "&New: =new", "&Verify: =new", "OK", "&Old: =carol",
				"&Verify: =other", "OK", "&Verify: =new", "OK"});
		page("&User Name: =carol", "Pass&word: =carol", "&Next >");
		assertSame(ConfigurationWizard.getMappingPage(), wizard.getCurrentPage());
		// After going back, the old password "carol" fails now that it has been changed; "new"
		// then passes.
		page("< &Back", "Pass&word: =carol", "&Next >");
		page("Pass&word: =new", "&Next >");
		assertSame(ConfigurationWizard.getMappingPage(), wizard.getCurrentPage());
		assertEquals(List.of("Your password has expired. Please change it.",
				"Your password will be expired in 3 days. Do you want to change it now?", "Invalid old password",
				"The passwords don't match", "Invalid user name or password"), prompts);
	}
}
