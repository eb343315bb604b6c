package com.talreren.sawplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sawplugin.ui.SAWMessageView;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.actions.BaseAction;
import com.talreren.sawplugin.ui.dialog.ProgressDialog;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.SelectionIndexList;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.OperationResultList;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.FileHistoryList;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SwtCallable;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.ui.PlatformUI;

import stubserver.ReplacementServer;

/**
 * What the job tests stand on: the replacement server in this program (database "db", users admin and bob, each
 * with his name as password), projects shared as the share wizard leaves them, library sessions that look at the
 * server as another client does, the UI thread, and the answers to the dialogs that a job raises.
 */
final class Workbench
{
	static int port;
	/**
	 * The titles of the dialogs shown; each one got the next queued answer, or was closed when there was none. The
	 * wizard and preference dialogs, which the tests open and drive with press, are left out.
	 */
	static final List<String> dialogs = new ArrayList<String>();
	/** The messages of the message dialogs shown. */
	static final List<String> prompts = new ArrayList<String>();
	/** The entries to press in the next dialogs (see press); unless the last entry is a push button, it is closed. */
	static final Deque<String[]> answers = new ArrayDeque<String[]>();
	private static int projects;

	static synchronized void start() throws Exception
	{
		if (port != 0)
			return;
		Path data = Path.of(System.getProperty("user.home"), "db");
		port = new ReplacementServer(data).start(0);
		Files.writeString(data.resolve("users.txt"), "admin=admin\nbob=bob\n");
		ui(() -> {
			PlatformUI.getWorkbench().getDisplay().addFilter(SWT.Show, Workbench::answer);
			return null;
		});
	}

	private static void answer(Event event)
	{
		Object window = event.widget.getData();
		if (!(event.widget instanceof Shell) || !(window instanceof Window) || window instanceof ProgressDialog
				|| window instanceof WizardDialog || window instanceof PreferenceDialog)
			return;
		Shell shell = (Shell)event.widget;
		dialogs.add(shell.getText());
		if (window instanceof MessageDialog)
			prompts.add(message((MessageDialog)window));
		String[] buttons = answers.isEmpty() ? new String[0] : answers.poll();
		shell.getDisplay().asyncExec(() -> {
			if (!press(shell, buttons) && !shell.isDisposed())
				shell.close();
		});
	}

	private static String message(MessageDialog dialog)
	{
		try
		{
			Field field = IconAndMessageDialog.class.getDeclaredField("message");
			field.setAccessible(true);
			return (String)field.get(dialog);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Answers the shell as a user does, entry by entry: "label=text" types the text into the field after the label,
	 * any other entry presses the push button or sets the radio button or check box of that text. True when the last
	 * entry pressed a push button; a missing or disabled control is added to dialogs and ends the answer.
	 */
	static boolean press(Shell shell, String... entries)
	{
		boolean pushed = false;
		for (String entry : entries)
		{
			int eq = entry.indexOf('=');
			Control control = find(shell, eq < 0 ? entry : entry.substring(0, eq));
			if (control == null || !control.isEnabled())
			{
				dialogs.add(entry + (control == null ? " missing" : " disabled"));
				return false;
			}
			pushed = control instanceof Button && (control.getStyle() & SWT.PUSH) != 0;
			if (control instanceof Text)
				((Text)control).setText(entry.substring(eq + 1));
			else if (control instanceof Combo)
				((Combo)control).setText(entry.substring(eq + 1));
			else if (pushed)
				control.notifyListeners(SWT.Selection, new Event());
			else
			{
				Button button = (Button)control;
				button.setSelection((button.getStyle() & SWT.RADIO) != 0 || !button.getSelection());
				if ((button.getStyle() & SWT.RADIO) != 0)
					for (Control other : button.getParent().getChildren())
						if (other != button && other instanceof Button)
							((Button)other).setSelection(false);
			}
		}
		return pushed;
	}

	/** The button of the text, or the first text field or combo after the label of the text. */
	static Control find(Composite parent, String text)
	{
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++)
		{
			if (children[i] instanceof Button && text.equals(((Button)children[i]).getText()))
				return children[i];
			if (children[i] instanceof Label && text.equals(((Label)children[i]).getText()))
				for (int j = i + 1; j < children.length; j++)
					if (children[j] instanceof Text || children[j] instanceof Combo)
						return children[j];
			Control control = children[i] instanceof Composite ? find((Composite)children[i], text) : null;
			if (control != null)
				return control;
		}
		return null;
	}

	/** Runs a job on the UI thread, as an action runs. */
	static <T> T ui(SwtCallable<T, Exception> job) throws Exception
	{
		return PlatformUI.getWorkbench().getDisplay().syncCall(job);
	}

	/** Runs the action on the resource as the SAW menu does, answering its dialogs with the buttons. */
	static void action(BaseAction action, IResource resource, String... buttons) throws Exception
	{
		answers.add(buttons);
		ui(() -> {
			action.init(PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
			action.selectionChanged(new Action() {}, new StructuredSelection(resource));
			action.run(null);
			return null;
		});
	}

	static Shell shell()
	{
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	static TransferSettings ts()
	{
		return new TransferSettings();
	}

	static StringList list(String... items)
	{
		StringList list = new StringList();
		for (String item : items)
			list.add(item);
		return list;
	}

	static String remote(SAWPluginProvider provider, IResource resource)
	{
		return UiUtils.resolveRemotePath(UiUtils.getRemoteMountPoint(provider), resource);
	}

	static StringList remotes(SAWPluginProvider provider, IResource... resources)
	{
		StringList list = new StringList();
		for (IResource resource : resources)
			list.add(remote(provider, resource));
		return list;
	}

	static StringList locals(IResource... resources)
	{
		StringList list = new StringList();
		for (IResource resource : resources)
			list.add(resource.getLocation().toOSString());
		return list;
	}

	static COption options()
	{
		COption options = new COption();
		options.load();
		return options;
	}

	interface Job
	{
		boolean run(SAWPluginController controller) throws Exception;
	}

	/**
	 * Runs a job as its action does: on the UI thread, through the controller that the provider connects, then the
	 * status update of the resources (UiUtils.updateResourcePaths, as the actions and the refresh job do).
	 */
	static boolean run(SAWPluginProvider provider, Job job, IResource... updated) throws Exception
	{
		return ui(() -> {
			boolean done = job.run(provider.connect());
			if (updated.length > 0)
				UiUtils.updateResourcePaths(provider, updated, remotes(provider, updated));
			return done;
		});
	}

	/** Adds the files as AddAction does: the project chain of a sub-folder, then addFiles. */
	static boolean add(SAWPluginProvider provider, IFile... files) throws Exception
	{
		COption options = options();
		SelectionIndexList indexes = new SelectionIndexList();
		for (IFile file : files)
			indexes.add(Integer.valueOf(0));
		return run(provider, controller -> {
			for (IFile file : files)
				if (file.getParent() != provider.getProject())
					controller.createFolders(remotes(provider, file.getParent()), "", ts(), ts());
			return controller.addFiles(locals(files), remotes(provider, files), indexes,
					options.isReadOnlyFlagForNotCheckout(), false, 1, options.getEOL(), "added", ts(), ts(), shell());
		}, files);
	}

	/** Checks the file out as CheckOutAction does. */
	static boolean checkOut(SAWPluginProvider provider, IFile file) throws Exception
	{
		COption options = options();
		return run(provider, controller -> controller.checkOutFiles(remotes(provider, file), locals(file), "",
				options.getReplaceWritable(), options.getEOL(), options.getSetLocalFileTime(), ts(), ts(), shell()), file);
	}

	static boolean readOnly(IFile file)
	{
		return file.getResourceAttributes().isReadOnly();
	}

	/** Another client of the user checks the file out into a folder of its own and, given a text, checks that in. */
	static void otherClient(String user, SAWPluginProvider provider, IFile file, String text) throws Exception
	{
		SAWIDELevel session = session(user);
		Path local = Files.createTempDirectory(user).resolve(file.getName());
		assertEquals(0, session.checkOutFileSet(remotes(provider, file), list(local.toString()), "", 1, 2, 0, ts(), ts(),
				new JobStatusList()));
		if (text == null)
			return;
		Files.writeString(local, text);
		assertEquals(0, session.checkInFileSet(remotes(provider, file), list(local.toString()), false, "", 2, 0, 2, true,
				false, ts(), ts(), new JobStatusList()));
	}

	/** The file's latest version on the server. */
	static int version(SAWPluginProvider provider, IFile file) throws Exception
	{
		TransferSettings version = ts();
		assertEquals(0, session("bob").getFileInfo(remote(provider, file), ts(), version, Calendar.getInstance(), ts(),
				ts(), ts(), ts()));
		return version.getIntValue();
	}

	/** The whole history of the server path, newest first, as another client sees it. */
	static FileHistoryList history(String path) throws Exception
	{
		Calendar from = Calendar.getInstance();
		from.set(1900, 0, 0, 0, 0, 0);
		Calendar to = Calendar.getInstance();
		to.set(2100, 0, 0, 0, 0, 0);
		FileHistoryList history = new FileHistoryList();
		session("bob").getHistory(path, ts(), history, "", from, to, ts(), ts());
		return history;
	}

	/** A new file of the project with the text. */
	static IFile file(SAWPluginProvider provider, String path, String text) throws Exception
	{
		IFile file = provider.getProject().getFile(path);
		Files.createDirectories(file.getLocation().toFile().toPath().getParent());
		Files.writeString(file.getLocation().toFile().toPath(), text);
		provider.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
		return file;
	}

	static String text(IFile file) throws Exception
	{
		return Files.readString(file.getLocation().toFile().toPath());
	}

	/** The lines the message view got since the last call, each failed (red) one marked "failed: "; clears the view. */
	static List<String> messages() throws Exception
	{
		return ui(() -> {
			Field field = SAWMessageView.class.getDeclaredField("messageText");
			field.setAccessible(true);
			StyledText text = (StyledText)field.get(UiUtils.getMessageView());
			List<String> lines = new ArrayList<String>();
			for (int i = 0; i < text.getLineCount() - 1; i++)
			{
				StyleRange style = text.getStyleRangeAtOffset(text.getOffsetAtLine(i));
				lines.add((style != null && style.foreground != null ? "failed: " : "") + text.getLine(i));
			}
			text.setText("");
			return lines;
		});
	}

	/** A library session of the user, connected and logged in as the plug-in's provider does it. */
	static SAWIDELevel session(String user) throws Exception
	{
		SAWIDELevel session = new SAWIDELevel()
		{
			public void onOperateResultSend(OperationResultList results)
			{
			}

			public void reportProgress(int percentage)
			{
			}

			protected void onUndoCheckOutChangedFile(TransferSettings choice, TransferSettings applyToAll, String info)
			{
			}

			public void onAddDeletedCopy(TransferSettings choice, TransferSettings applyToAll, String info)
			{
			}

			public void onCheckInUnchangedFile(TransferSettings choice, TransferSettings applyToAll, String info)
			{
			}

			public void onReplaceWritableFile(TransferSettings choice, TransferSettings applyToAll, boolean merge, String info)
			{
			}
		};
		session.setTempDirectory(Files.createDirectories(Path.of(AppConfig.getDataDirectory(), "Temp")).toString());
		assertEquals(0, session.connectToServer("127.0.0.1", port, ts(), ts(), ts(), ts(), 0, "", 0, false, "", "",
				ts(), ts()));
		assertEquals(0, session.login(user, user, "db", null, ts(), ts(), ts(), ts()));
		new SAWPluginCommonFunction().initDirectoryCache(session.directoryCache, ts(), ts());
		assertEquals(0, session.fetchProjectTree("$/", ts(), ts()));
		return session;
	}

	/**
	 * A new workspace project shared as the share wizard leaves it: its remote project made, mapped to the provider,
	 * the wizard's settings saved; and as the Project Explorer leaves it once it has decorated the project (provider
	 * not enabled), so that the decorator's first status query cannot run into a job's on the same session.
	 */
	static SAWPluginProvider share() throws Exception
	{
		start();
		String name = "p" + (++projects);
		assertEquals(0, session("admin").createFolders(list("$/" + name), "", ts(), ts()));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		RepositoryProvider.map(project, SAWPluginProvider.PROVIDER_ID);
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(SAWPluginProvider.DATABASE_ALIAS_KEY, "db");
		settings.put(SAWPluginProvider.SERVER_KEY, "127.0.0.1");
		settings.put(SAWPluginProvider.PORT_KEY, String.valueOf(port));
		settings.put(SAWPluginProvider.USERNAME_KEY, "admin");
		settings.put(SAWPluginProvider.PASSWORD_KEY, "admin");
		settings.put(SAWPluginProvider.REMOTE_MOUNT_POINT_KEY, "$/" + name);
		settings.put(SAWPluginProvider.LOCAL_MOUNT_POINT_KEY, project.getLocation().toOSString());
		ui(() -> {
			SAWPluginProvider.updateProjectState(project, settings);
			return null;
		});
		messages();
		dialogs.clear();
		prompts.clear();
		answers.clear();
		SAWPluginProvider provider = SAWPluginProvider.getProvider((IResource)project);
		provider.setEnabled(false);
		return provider;
	}
}
