/*
 * Shows a modal SWT window listing one repository file's revision history and lets the user view,
 * fetch, inspect or compare revisions. setHistory copies the entries into the dialog's own list,
 * and showHistory then builds the shell, fills the table through populateTable and runs an event
 * loop until the shell is disposed, so setHistory must come first for any rows to appear.
 * widgetSelected routes every table and button event by its source, enabling buttons by selection
 * count or running the view, details, get and diff paths. The view and compare paths fetch
 * revisions through exportVersion into a temp directory, copy them into the provider's project and
 * hand those resources to a viewer or compare dialog, refusing any copy larger than 5 MB. Each
 * construction stores itself in a static field read by getInstance.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sourceanywhere.AppConfig;
import com.talreren.sourceanywhere.COption;
import com.talreren.sourceanywhere.FileHistoryEntry;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.FileHistoryList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table row i always shows history entry i, because populateTable adds exactly one row per entry
 * in list order; every handler relies on this when it turns a selection index into a history
 * lookup.
 */
public class HistoryExplorer extends Dialog implements SelectionListener, MouseListener {

	/**
	 * Created by showHistory and null until then; disposing it ends showHistory's event loop.
	 */
	private Shell shell;
	private Table historyTable;
	private Button viewButton;
	private Button getButton;
	private Button diffButton;
	private Button detailsButton;
	private Button closeButton;
	private Label countLabel;

	private TableColumn userColumn;
	private TableColumn dateColumn;
	private TableColumn versionColumn;
	private TableColumn actionColumn;
	private TableColumn commentColumn;
	/**
	 * Supplies both the server connection used for fetching and the project that receives the
	 * temporary copies.
	 */
	SAWPluginProvider provider;
	/**
	 * Target of the Get path, and the file first proposed when comparing one revision against a
	 * local file.
	 */
	String localPath = "";
	/**
	 * Repository path of the file: split into parent and last segment for server calls, and shown
	 * in window titles and compare labels.
	 */
	String fileName = "";
	/**
	 * The dialog's own list, filled by setHistory; it stays null until then, and populateTable
	 * then adds no rows.
	 */
	FileHistoryList history;

	/**
	 * Overwritten by each constructor call and never cleared here, so it holds the most recently
	 * built dialog even after its window has closed.
	 */
	private static HistoryExplorer instance;

	/**
	 * Default selection does nothing; double-clicks on the table reach mouseDoubleClick instead.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {

	}

	/**
	 * One listener serves the table and all five buttons; the event source picks the branch, and
	 * each branch returns, so at most one runs.
	 */
	public void widgetSelected(SelectionEvent e) {

		// Enable Buttons
		if (e.getSource() == historyTable) {
			// Two rows allow only Diff, since compareSelected needs exactly two revisions; more
			// than two allow nothing.
			int numItem = historyTable.getSelectionCount();
			if (numItem == 2) {
				detailsButton.setEnabled(false);
				getButton.setEnabled(false);
				viewButton.setEnabled(false);
				diffButton.setEnabled(true);
				return;
			}

			if (numItem > 2) {
				detailsButton.setEnabled(false);
				getButton.setEnabled(false);
				viewButton.setEnabled(false);
				diffButton.setEnabled(false);
				return;
			}

			// One row enables all four actions; with one row, Diff compares the revision against a
			// file the user picks.
			if (numItem == 1) {
				detailsButton.setEnabled(true);
				getButton.setEnabled(true);
				viewButton.setEnabled(true);
				diffButton.setEnabled(true);
				return;
			}

			// A selection event that leaves no row selected disables every button.
			Assert.isTrue(numItem == 0, "DialogHistoryExplorer 252:67");
			detailsButton.setEnabled(false);
			getButton.setEnabled(false);
			viewButton.setEnabled(false);
			diffButton.setEnabled(false);
			return;
		}

		// Close Button Handler
		if (e.getSource() == closeButton) {
			// Disposing the shell makes showHistory's loop exit and return to its caller.
			shell.dispose();
			return;
		}

		// View Button handler
		if (e.getSource() == viewButton) {
			// getSelectionIndex returns -1 when no row is selected; the bound check also rejects a
			// row with no history entry. Assert.isTrue(false, ...) throws an
			// AssertionFailedException, so a bad index ends the handler there.
			int index = historyTable.getSelectionIndex();
			if (index < 0 || index > history.size() - 1) {
				Assert.isTrue(false, "Dialoghistoryexplorer 268:65");
				return;
			}

			int nSelectCount = historyTable.getSelectionCount();
			if (nSelectCount != 1) {
				Assert.isTrue(false, "Dialoghistoryexplorer 273:66");
				return;
			}

			IFile file = null;
			{
				// The temp directory comes from the options, or when that option is empty, from
				// the data directory plus "Temp", adding a separator only when one is missing:
				// "/data" and "/data/" both give "/data/Temp".
				String tempPath = "";
				COption coption = new COption();
				coption.load();
				tempPath = coption.getTempDirectory();

				if (0 == tempPath.compareToIgnoreCase("")) {
					tempPath = AppConfig.getDataDirectory();

					if (tempPath.endsWith(File.separator)) {
						tempPath += "Temp";
					} else {
						tempPath += File.separator + "Temp";
					}
				}

				String tmpfilePath = "";
				String tmpfileName = "";

				{
					// The name joins milliseconds, thread name and a marker, so 123 and "main"
					// give "123main~_~_~_.tmp", a layout distinct from the two compare name
					// patterns.
					StringBuffer temp = new StringBuffer();
					temp.append(String.valueOf(System.currentTimeMillis()));
					temp.append(Thread.currentThread().getName());
					temp.append("~_~_~_");
					temp.append(".tmp");

					String newFile = temp.toString();
					tmpfileName = newFile;

					// Only tmpfileName is reused as the project-relative name, so the project copy
					// sits at the project root under the same name.
					tmpfilePath = tempPath + File.separator + newFile;

					// Makes sure the temp directory exists; a plain file occupying that path is
					// deleted and a directory created in its place.
					File localTempPath = new File(tempPath);
					if (!localTempPath.exists()) {
						localTempPath.mkdirs();
					} else {
						if (!localTempPath.isDirectory()) {
							localTempPath.delete();
							localTempPath.mkdirs();
						}
					}
				}

				// exportVersion writes the selected revision to tmpfilePath; a false result ends
				// the handler before any project file is created.
				boolean fetch_result = exportVersion(tmpfilePath, index);
				if (!fetch_result) {
					return;
				}

				// The temp file is deleted once copied; the viewer deletes the project copy.
				try (FileInputStream source = new FileInputStream(tmpfilePath)) {
					// The resource is created only when absent, so an existing project file with
					// this name is used as it is; create is called without force and without a
					// progress monitor.
					file = provider.getProject().getFile(tmpfileName);

					if (!file.exists())
						file.create(source, false, null);

				} catch (IOException ex) {
					// On either failure the stack trace is printed and nothing is shown; the
					// finally block still deletes the temp file.
					ex.printStackTrace();
					return;
				} catch (CoreException ex) {
					ex.printStackTrace();
					return;
				} finally {
					// try-with-resources closes the stream before finally runs, so the temp file
					// is no longer open when it is deleted.
					new File(tmpfilePath).delete();
				}
			}
			// The viewer receives the project resource, while the size check reads the same file
			// through its filesystem location.
			ViewHistoryDialog viewDialog = new ViewHistoryDialog(shell, null);
			viewDialog.setResource(file);
			File localCheckingFile = new File(file.getLocation().toOSString());
			if (localCheckingFile == null) {
				return;
			}

			if (localCheckingFile.exists()) {
				// judge file size
				if (localCheckingFile.length() > 5 * 1024 * 1024) {
					// The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a larger copy is removed
					// from the project without force and is never shown.
					MessageDialog.openInformation(shell, "Example Source Control",
							"Please view files with file sizes less than 5MB.");
					try {
						if (file != null)
							file.delete(false, null);
					} catch (CoreException ex) {
						ex.printStackTrace();
					}
					return;
				}
				// The viewer opens only when the copy exists on disk.
				viewDialog.open();
			}
			return;
		}

		// Details button handler
		if (e.getSource() == detailsButton) {
			// Uses the same index and single-selection checks as the View path before any dialog
			// is built.
			int index = historyTable.getSelectionIndex();
			if (index < 0 || index > history.size() - 1) {
				Assert.isTrue(false, "Dialoghistoryexplorer 340:66");
				return;
			}

			int nSelectCount = historyTable.getSelectionCount();
			if (nSelectCount != 1) {
				Assert.isTrue(false, "Dialoghistoryexplorer 345:66");
				return;
			}

			HistoryDetailsDialog detailDlg = new HistoryDetailsDialog(getParent());
			detailDlg.setEntries(history);
			detailDlg.setCurrentIndex(index);
			detailDlg.setFileName(fileName);

			// Next is disabled on the first row and Previous on the last, so Next moves toward
			// lower indices; with 3 rows, index 0 disables Next and index 2 disables Previous, and
			// a single row disables both.
			if (index == 0) {
				detailDlg.setNextEnabled(false);
			} else {
				detailDlg.setNextEnabled(true);
			}

			int numItems = historyTable.getItemCount();
			if (index == numItems - 1) {
				detailDlg.setPreviousEnabled(false);
			} else
				detailDlg.setPreviousEnabled(true);

			detailDlg.showDetailsShell();

			return;
		}

		// Get Button Handler
		if (e.getSource() == getButton) {
			// getVersion writes the selected revision straight to localPath, with no temp file or
			// project copy.
			getVersion();
			return;
		}
		// Diff Button Handler
		if (e.getSource() == diffButton) {

			// With one row the user first chooses a local file, proposed as localPath, to compare
			// against the revision.
			if (historyTable.getSelectionCount() == 1) {
				FileDiffDialog fDialog = new FileDiffDialog(getParent());

				// Setup dialog
				fDialog.setCompareFile(fileName);
				fDialog.setToFile(localPath);

				// Only return code 0 goes on to the compare; any other code ends the handler.
				int code = fDialog.open();
				if (code != 0) {
					return;
				}

				// Get selected file and call Compare API
				String file = fDialog.getToFile();
				compareWithFile(file);
				return;
			}

			int selectCount = historyTable.getSelectionCount();
			// Two rows compare the two revisions with each other.
			if (selectCount == 2) {
				compareSelected();
				return;
			}
			Assert.isTrue(false, "dialoghistoryexplorer 394:66");
			return;
		}
	}

	/**
	 * Checks the chosen file's existence and size before any fetch, so a missing file does nothing
	 * and an oversized one only shows a message; the selected revision is then fetched, both sides
	 * are copied into the project and CompareDialog opens.
	 */
	private void compareWithFile(String file) {
		File localFilePath = new File(file);
		if (localFilePath == null) {
			return;
		}
		if (!localFilePath.exists()) {
			return;
		}
		// judge file size
		if (localFilePath.length() > 5 * 1024 * 1024) {
			// Same 5,242,880-byte limit as the View path, applied to the chosen file.
			MessageDialog.openInformation(shell, "Example Source Control",
					"Please compare files with file sizes less than 5MB.");
			return;
		}

		// The selection is read again and must still be exactly one row, since the revision index
		// comes from it.
		int index = historyTable.getSelectionIndex();
		if (index < 0 || index > history.size() - 1) {
			Assert.isTrue(false, "Dialoghistoryexplorer 415:63");
			return;
		}

		int nSelectCount = historyTable.getSelectionCount();
		if (nSelectCount != 1) {
			Assert.isTrue(false, "Dialoghistoryexplorer 420:60");
			return;
		}

		IFile versionCopy = null;
		IFile chosenCopy = null;

		{
			// Same temp directory rule as the View path: the option, else the data directory plus
			// "Temp".
			String tempPath = "";
			COption coption = new COption();
			coption.load();
			tempPath = coption.getTempDirectory();

			if (0 == tempPath.compareToIgnoreCase("")) {
				tempPath = AppConfig.getDataDirectory();

				if (tempPath.endsWith(File.separator)) {
					tempPath += "Temp";
				} else {
					tempPath += File.separator + "Temp";
				}
			}

			// Only the revision gets a temp file on disk; chosenTempName just names the project
			// copy, because the chosen file is read from its own path.
			String versionTempPath = "";
			String versionTempName = "";
			String chosenTempName = "";

			{
				// The "~_" groups are placed differently than in the chosen file's name below. Both
				// names can share the same millisecond and thread, and the placement keeps them
				// distinct. For example, 123 and "main" give "123~_~_main~_.tmp" here and
				// "123~_main~_~_.tmp" below.
				StringBuffer temp = new StringBuffer();
				temp.append(String.valueOf(System.currentTimeMillis()));
				temp.append("~_~_");
				temp.append(Thread.currentThread().getName());
				temp.append("~_");
				temp.append(".tmp");

				String newFile = temp.toString();
				versionTempName = newFile;

				versionTempPath = tempPath + File.separator + newFile;

				File localTempPath = new File(tempPath);
				if (!localTempPath.exists()) {
					localTempPath.mkdirs();
				} else {
					if (!localTempPath.isDirectory()) {
						localTempPath.delete();
						localTempPath.mkdirs();
					}
				}
			}

			{
				StringBuffer temp = new StringBuffer();
				temp.append(String.valueOf(System.currentTimeMillis()));
				temp.append("~_");
				temp.append(Thread.currentThread().getName());
				temp.append("~_~_");
				temp.append(".tmp");

				String newFile = temp.toString();

				chosenTempName = newFile;
			}

			// Fetching happens only after both names exist; a failure returns before any project
			// file is created.
			boolean fetch_result = exportVersion(versionTempPath, index);
			if (!fetch_result) {
				return;
			}

			// The chosen file is also copied into the project, under its own temp name, so both
			// compare sides are workspace resources. The temp file is deleted once copied; the
			// compare dialog deletes the project copies.
			try (FileInputStream versionSource = new FileInputStream(versionTempPath);
					FileInputStream chosenSource = new FileInputStream(file)) {
				// Both copies are placed at the project root under their generated names, and each
				// is created only when no resource of that name exists.
				versionCopy = provider.getProject().getFile(versionTempName);
				chosenCopy = provider.getProject().getFile(chosenTempName);

				if (!versionCopy.exists())
					versionCopy.create(versionSource, false, null);
				if (!chosenCopy.exists())
					chosenCopy.create(chosenSource, false, null);

			} catch (IOException e) {
				// A failure opening either stream or creating either resource prints the trace and
				// opens no compare.
				e.printStackTrace();
				return;
			} catch (CoreException e) {
				e.printStackTrace();
				return;
			} finally {
				// Only the revision's temp file is deleted; the chosen file is only read.
				new File(versionTempPath).delete();
			}
		}

		// The compare opens only when both project copies were obtained and exist.
		if (versionCopy == null || chosenCopy == null) {
			return;
		}

		if (!versionCopy.exists()) {
			return;
		}

		if (!chosenCopy.exists()) {
			return;
		}

		// The titles are the repository file name for the revision side and the chosen path for
		// the other side.
		CompareDialog compare_dialog = new CompareDialog(shell, null, fileName, file);
		compare_dialog.setResources(versionCopy, chosenCopy);
		compare_dialog.setCompareWithLocal(true);
		// Only the revision copy is checked here, since the chosen file was checked before
		// fetching.
		File localCheckingFile = new File(versionCopy.getLocation().toOSString());
		if (localCheckingFile == null) {
			return;
		}

		if (localCheckingFile.exists()) {
			// judge file size
			if (localCheckingFile.length() > 5 * 1024 * 1024) {
				// Past the limit, both project copies are removed without force and the compare is
				// not opened.
				MessageDialog.openInformation(shell, "Example Source Control",
						"Please compare file which size is less than 5M.");

				try {
					if (null != versionCopy)
						versionCopy.delete(false, null);
					if (null != chosenCopy)
						chosenCopy.delete(false, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				return;
			}
			compare_dialog.open();
		}
		return;
	}

	/**
	 * Fetches the two selected revisions into two temp files, copies both into the project and
	 * compares them, labeling each side with its version number.
	 */
	private void compareSelected() {
		// selected[0] becomes the first compare side and selected[1] the second, both in fetching
		// and in the labels.
		int[] selected = historyTable.getSelectionIndices();

		if (selected.length != 2) {
			Assert.isTrue(false, "503:40");
			return;
		}

		String tempPath = "";
		COption coption = new COption();
		coption.load();
		tempPath = coption.getTempDirectory();

		if (0 == tempPath.compareToIgnoreCase("")) {
			tempPath = AppConfig.getDataDirectory();

			if (tempPath.endsWith(File.separator)) {
				tempPath += "Temp";
			} else {
				tempPath += File.separator + "Temp";
			}
		}

		String firstversiontmpfile = "";
		String secondversiontmpfile = "";
		String firstversionname = "";
		String secondversionname = "";

		{
			// These are the same two name patterns compareWithFile uses, so the names differ even
			// when both clock reads return the same millisecond.
			StringBuffer temp = new StringBuffer();
			temp.append(String.valueOf(System.currentTimeMillis()));
			temp.append("~_~_");
			temp.append(Thread.currentThread().getName());
			temp.append("~_");
			temp.append(".tmp");

			String newFile1 = temp.toString();

			StringBuffer temp2 = new StringBuffer();
			temp2.append(String.valueOf(System.currentTimeMillis()));
			temp2.append("~_");
			temp2.append(Thread.currentThread().getName());
			temp2.append("~_~_");
			temp2.append(".tmp");

			String newFile2 = temp2.toString();

			File localTempPath = new File(tempPath);
			if (!localTempPath.exists()) {
				localTempPath.mkdirs();
			} else {
				if (!localTempPath.isDirectory()) {
					localTempPath.delete();
					localTempPath.mkdirs();
				}
			}

			firstversionname = newFile1;
			secondversionname = newFile2;
			firstversiontmpfile = tempPath + File.separator + newFile1;
			secondversiontmpfile = tempPath + File.separator + newFile2;
		}

		// The || short-circuits: when the first export fails the second is never tried, and either
		// failure ends the method before any project file exists.
		if (!exportVersion(firstversiontmpfile, selected[0]) || !exportVersion(secondversiontmpfile, selected[1])) {
			return;
		}

		IFile ver1 = null;
		IFile ver2 = null;

		// The temp files are deleted once copied; the compare dialog deletes the project copies.
		try (FileInputStream source1 = new FileInputStream(firstversiontmpfile);
				FileInputStream source2 = new FileInputStream(secondversiontmpfile)) {
			// If the second stream fails to open, try-with-resources closes the first one and the
			// IOException branch returns.
			ver1 = provider.getProject().getFile(firstversionname);
			ver2 = provider.getProject().getFile(secondversionname);

			if (!ver1.exists())
				ver1.create(source1, false, null);

			if (!ver2.exists())
				ver2.create(source2, false, null);

		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		} finally {
			// Both temp files are deleted in every outcome, after the streams are closed.
			new File(firstversiontmpfile).delete();
			new File(secondversiontmpfile).delete();
		}

		if (ver1 == null || ver2 == null) {
			return;
		}
		if (!ver1.exists()) {
			return;
		}
		if (!ver2.exists()) {
			return;
		}
		// Here FileHistoryEntry.version holds the version number. exportVersion passes it to getOldVersionFile
		// and the Version column shows it.
		int firstVersion = ((FileHistoryEntry) history.get(selected[0])).version;
		int secondVersion = ((FileHistoryEntry) history.get(selected[1])).version;

		// For fileName "src/a.c" and version 7 this gives "src/a.c Version:7".
		String firstLabel = new StringBuffer(fileName).append(" Version:").append(String.valueOf(firstVersion)).toString();
		String secondLabel = new StringBuffer(fileName).append(" Version:").append(String.valueOf(secondVersion)).toString();

		// Compare dlg
		CompareDialog compare_dialog = new CompareDialog(shell, null, firstLabel, secondLabel);
		compare_dialog.setResources(ver1, ver2);
		compare_dialog.setCompareWithLocal(true);

		// Both copies must exist on disk; if either is larger than 5,242,880 bytes, for example
		// 6,000,000, both project copies are removed and no compare opens.
		File localCheckingFile1 = new File(ver1.getLocation().toOSString());
		File localCheckingFile2 = new File(ver2.getLocation().toOSString());
		if (localCheckingFile1 == null || !localCheckingFile1.exists()) {
			return;
		}
		if (localCheckingFile2 == null) {
			return;
		}
		if (localCheckingFile2.exists()) {
			// judge file size
			if (localCheckingFile1.length() > 5 * 1024 * 1024 || localCheckingFile2.length() > 5 * 1024 * 1024) {
				MessageDialog.openInformation(shell, "Example Source Control",
						"Please compare file which size is less than 5M.");

				try {
					if (null != ver1)
						ver1.delete(false, null);
					if (null != ver2)
						ver2.delete(false, null);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				return;
			}
			compare_dialog.open();
		}
		return;
	}

	/*
	 * Builds the history shell and runs its event loop until it is disposed.
	 */
	public void showHistory() {
		try {
			Shell parent = getParent();

			// APPLICATION_MODAL blocks input to the other windows of the application while the
			// history window is open.
			shell = new Shell(parent, SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);

			// The icon is looked up from the bundle root; the image is disposed together with the
			// shell because SWT images hold system resources that garbage collection does not
			// free.
			URL bundle_url = SAWPlugin.getSharedInstance().getBundleRoot();
			if (bundle_url != null) {
				URL url = new URL(bundle_url, "icons/SourceAnyWhere.gif");
				ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
				if (descriptor != null) {
					Image image = descriptor.createImage();
					shell.setImage(image);
					shell.addListener(SWT.Dispose, event -> image.dispose());
				}
			}

			SAWPluginCommonFunction.centerShell(shell);

			shell.setSize(700, 400);
			shell.setText(new StringBuffer("History of ").append(fileName).toString());

			// Three columns: the first row holds the label, the item count and Close; the table
			// then spans two columns and five rows, and View, Details, Get and Diff stack in the
			// third column beside it.
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 3;
			shell.setLayout(gridLayout);

			// History label
			Label historyLabel = new Label(shell, SWT.NONE);
			historyLabel.setText("History: ");

			// Its text is set below, once the history size is known.
			countLabel = new Label(shell, SWT.NONE);

			// Close Button
			closeButton = new Button(shell, SWT.PUSH);
			closeButton.setText("Close");
			// Close is right-aligned in the third column with a fixed width of 65 pixels.
			GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
			gd.horizontalSpan = 1;
			gd.widthHint = 65;
			closeButton.setLayoutData(gd);
			closeButton.addSelectionListener(this);

			// Table Control
			historyTable = new Table(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
			// The table is created with SWT.MULTI, which lets two rows be selected for the
			// two-revision diff; FULL_SELECTION highlights whole rows.
			historyTable.setHeaderVisible(true);
			GridData gdt = new GridData(GridData.FILL_BOTH);
			gdt.horizontalSpan = 2;
			gdt.verticalSpan = 5;
			historyTable.setLayoutData(gdt);
			historyTable.addSelectionListener(this);

			// View Button
			viewButton = new Button(shell, SWT.PUSH);
			// The "&" marks a mnemonic letter: V, D, G and F for the four buttons.
			viewButton.setText("&View");
			gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
			gd.widthHint = 65;
			viewButton.setLayoutData(gd);
			viewButton.addSelectionListener(this);

			// Details Button
			detailsButton = new Button(shell, SWT.PUSH);
			detailsButton.setText("&Details");
			gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
			gd.widthHint = 65;
			detailsButton.setLayoutData(gd);
			detailsButton.addSelectionListener(this);

			// Get Button
			getButton = new Button(shell, SWT.PUSH);
			getButton.setText("&Get");
			gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
			gd.widthHint = 65;
			getButton.setLayoutData(gd);
			getButton.addSelectionListener(this);

			// Diff Button
			diffButton = new Button(shell, SWT.PUSH);
			diffButton.setText("Di&ff");
			gd = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
			gd.widthHint = 65;
			diffButton.setLayoutData(gd);
			diffButton.addSelectionListener(this);

			// Column order must match the five-element arrays built in populateTable.
			userColumn = new TableColumn(historyTable, SWT.NONE);
			userColumn.setText("User");
			userColumn.setWidth(70);

			dateColumn = new TableColumn(historyTable, SWT.NONE);
			dateColumn.setText("Date");
			dateColumn.setWidth(120);

			versionColumn = new TableColumn(historyTable, SWT.NONE);
			versionColumn.setText("Version");
			versionColumn.setWidth(55);

			actionColumn = new TableColumn(historyTable, SWT.NONE);
			actionColumn.setText("Action");
			actionColumn.setWidth(170);

			commentColumn = new TableColumn(historyTable, SWT.NONE);
			commentColumn.setText("Comment");
			commentColumn.setWidth(190);

			// With entries, all four buttons start enabled and row 0 is selected below, matching
			// the one-row state of widgetSelected; setSelection sends no selection event, so the
			// button state has to be set here directly.
			if (history != null && history.size() > 0) {
				countLabel.setText(String.valueOf(history.size()) + " items");
				detailsButton.setEnabled(true);
				diffButton.setEnabled(true);
				getButton.setEnabled(true);
				viewButton.setEnabled(true);
			} else {
				countLabel.setText("0 items");
				detailsButton.setEnabled(false);
				diffButton.setEnabled(false);
				getButton.setEnabled(false);
				viewButton.setEnabled(false);
			}
			// Runs after the columns exist, so each row's five strings land in their columns.
			populateTable();

			if (history != null && history.size() > 0)
				historyTable.setSelection(0);

			// Make it dbl-clickable
			historyTable.addMouseListener(this);

			// Open and enter event loop
			shell.open();

			Display display = shell.getDisplay();
			// Blocks the caller until the shell is disposed, by Close or by closing the window.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			// Catches failures while building the shell, such as a malformed icon URL, and prints
			// them.
			e.printStackTrace();
			// A shell left by a failure is disposed, since no event loop keeps it any more.
			if (shell != null && !shell.isDisposed())
				shell.dispose();
		}
	}

	/**
	 * Opens the same details dialog as the Details button, with the same index checks and
	 * Next/Previous rule.
	 */
	public void mouseDoubleClick(MouseEvent event) {

		// A double-click leaving no row selected gives index -1 and fails the assertion.
		int index = historyTable.getSelectionIndex();
		if (index < 0 || index > history.size() - 1) {
			Assert.isTrue(false, "Dialoghistoryexplorer 340:66");
			return;
		}

		int selectCount = historyTable.getSelectionCount();
		if (selectCount != 1) {
			Assert.isTrue(false, "Dialoghistoryexplorer 345:66");
			return;
		}

		HistoryDetailsDialog detailDlg = new HistoryDetailsDialog(getParent());
		detailDlg.setEntries(history);
		detailDlg.setCurrentIndex(index);
		detailDlg.setFileName(fileName);

		if (index == 0) {
			detailDlg.setNextEnabled(false);
		} else {
			detailDlg.setNextEnabled(true);
		}

		if (index == historyTable.getItemCount() - 1) {
			detailDlg.setPreviousEnabled(false);
		} else {
			detailDlg.setPreviousEnabled(true);
		}
		detailDlg.showDetailsShell();

		return;

	}

	public void mouseDown(MouseEvent e) {

	}

	public void mouseUp(MouseEvent e) {

	}

	/**
	 * Appends one row per history entry in list order and does nothing when history is null.
	 */
	public void populateTable() {
		if (history == null)
			return;

		// An entry shows a blank Version only when its action starts with "Labeled" and isLabel is
		// true; with either condition missing, the version number is shown.
		for (int i = 0; i < history.size(); i++) {
			final FileHistoryEntry file = (FileHistoryEntry) history.get(i);
			// The columns are filled from FileHistoryEntry fields by position: user goes under User,
			// date under Date, version under Version, action under Action and comment under
			// Comment. Labeled link entries leave Version blank.
			if (file.action.startsWith("Labeled") && file.isLabel == true) {
				TableItem newItem = new TableItem(historyTable, SWT.NONE);
				newItem.setText(new String[] { file.user, SAWPluginCommonFunction.formatDate(file.date), "",
						file.action, file.comment });
			} else {
				TableItem newItem = new TableItem(historyTable, SWT.NONE);
				newItem.setText(new String[] { file.user, SAWPluginCommonFunction.formatDate(file.date),
						String.valueOf(file.version), file.action, file.comment });
			}
		}
		return;
	}

	/**
	 * Fetches the selected revision directly to localPath using the current options.
	 */
	private void getVersion() {
		int numItem = historyTable.getSelectionCount();
		if (numItem != 1) {
			Assert.isTrue(false, "625:40");
			return;
		}

		int index = historyTable.getSelectionIndex();
		if (index < 0 || index > history.size() - 1) {
			Assert.isTrue(false, "631:40");
			return;
		}

		COption coption = new COption();
		coption.load();

		// The repository path is split into parent path and last segment, the form
		// getOldVersionFile takes.
		String parentPath = SAWPluginCommonFunction.getParentPath(this.fileName);
		String name = SAWPluginCommonFunction.getLastSegment(this.fileName);
		FileHistoryEntry entry = (FileHistoryEntry) history.get(index);
		int version = entry.version;

		// writable is the negation of isReadOnlyFlagForNotCheckout, the same as in exportVersion.
		boolean writable = !coption.isReadOnlyFlagForNotCheckout();
		// A replace setting of 4 is passed on as 2 here, while exportVersion passes the option
		// unchanged.
		int replaceWritable = coption.getReplaceWritable();
		if (replaceWritable == 4)
			replaceWritable = 2;
		int eol = coption.getEOL();
		int setLocalFileTime = coption.getSetLocalFileTime();

		TransferSettings ts_pre = new TransferSettings();
		TransferSettings ts_post = new TransferSettings();
		// The boolean result of getOldVersionFile is not used here, unlike in exportVersion.
		provider.connect().getOldVersionFile(parentPath, name, version, localPath, writable, replaceWritable, eol, setLocalFileTime, ts_pre, ts_post, shell);

	}

	/**
	 * Copies the given entries into the dialog's own list, reusing it after clear, so a second
	 * call replaces the earlier entries; the table is not refreshed, since rows are read only when
	 * showHistory runs.
	 */
	public void setHistory(FileHistoryList history) {

		// A null list fails this assertion before the dialog's own list is touched.
		Assert.isNotNull(history, "Dialoghistoryexplorer 207:73");

		if (this.history == null)
			this.history = new FileHistoryList();
		else
			this.history.clear();

		for (int i = 0; i < history.size(); i++) {
			this.history.add(history.get(i));
		}
	}

	/**
	 * Fetches the version at index into tempfile. It returns getOldVersionFile's result, and every
	 * caller stops when it is false.
	 */
	private boolean exportVersion(String tempfile, int index) {
		// The options are loaded on every call, so each export uses their current values.
		COption coption = new COption();
		coption.load();

		String parentPath = SAWPluginCommonFunction.getParentPath(this.fileName);
		String name = SAWPluginCommonFunction.getLastSegment(this.fileName);
		FileHistoryEntry entry = (FileHistoryEntry) history.get(index);
		int version = entry.version;

		// writable holds the negated option, matching getVersion's writable.
		boolean writable = !coption.isReadOnlyFlagForNotCheckout();
		int replaceWritable = coption.getReplaceWritable();
		int eol = coption.getEOL();
		int setLocalFileTime = coption.getSetLocalFileTime();

		TransferSettings ts_pre = new TransferSettings();
		TransferSettings ts_post = new TransferSettings();
		// A connection is requested on each export, and its boolean result is what callers test.
		return provider.connect().getOldVersionFile(parentPath, name, version, tempfile, writable, replaceWritable, eol, setLocalFileTime, ts_pre, ts_post, shell);
	}

	/*
	 * Constructor for HistoryExplorer
	 */
	public HistoryExplorer(Shell parent, SAWPluginProvider provider, String localPath, String fileName) {
		// SWT.NULL is style 0; parent.layout(true) lays out the parent's children again.
		super(parent, SWT.NULL);
		this.provider = provider;
		this.localPath = localPath;
		this.fileName = fileName;
		// The last constructed dialog replaces any earlier one as the value getInstance returns.
		instance = this;
		parent.layout(true);
	}

	/**
	 * @return the historyTable
	 */
	public Table getHistoryTable() {
		// Null until showHistory builds the table, and disposed once the shell closes.
		return historyTable;
	}

	/**
	 * Returns null until some HistoryExplorer has been constructed.
	 */
	public static HistoryExplorer getInstance() {
		return instance;
	}
}
