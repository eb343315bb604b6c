/*
 * Runs each source-control server operation (adding, checking in and out, fetching, deleting,
 * pinning, labelling, logging in and connecting) on its own worker thread while the calling UI
 * thread shows a progress dialog. Every operation method follows the same order: reject a null
 * shell, store the shell and message view, start the worker, open the dialog, clear the dialog
 * field, then return the success flag. Workers report progress and result items through
 * reportProgress and onOperateResultSend, which hop onto the SWT display thread. They ask the user
 * about conflicts through the on* handlers, which open modal dialogs there. They store their
 * outcome with the setResultCallbacks* setters.
 */
package com.talreren.sawplugin.core;

import com.talreren.sawplugin.ui.SAWMessageView;
import com.talreren.sawplugin.ui.UiUtils;
import com.talreren.sawplugin.ui.dialog.ConflictDialog;
import com.talreren.sawplugin.ui.dialog.ProgressDialog;
import com.talreren.sawplugin.ui.dialog.ReplaceMergeDialog;
import com.talreren.sourceanywhere.CertEntryList;
import com.talreren.sourceanywhere.PathStatusList;
import com.talreren.sourceanywhere.JobStatusList;
import com.talreren.sourceanywhere.JobStatus;
import com.talreren.sourceanywhere.SAWIDELevel;
import com.talreren.sourceanywhere.SelectionIndexList;
import com.talreren.sourceanywhere.StringList;
import com.talreren.sourceanywhere.CheckOutRecordList;
import com.talreren.sourceanywhere.OperationResultList;
import com.talreren.sourceanywhere.TransferSettings;
import com.talreren.sourceanywhere.FileHistoryList;

import java.util.Calendar;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs each server operation on a worker thread while the calling thread shows a progress dialog.
 * Workers report back through the on* callbacks and the setResultCallbacks* setters. The operation
 * method returns the stored success flag once the dialog's open() returns.
 */
public class SAWPluginController extends SAWIDELevel {

	/**
	 * Set only between an operation's dialog creation and the return of its open() call, and null
	 * otherwise; reportProgress and onOperateResultSend check it before touching the dialog.
	 */
	protected ProgressDialog progressDialog = null;
	/**
	 * Starts true and is changed only by the setResultCallbacks* setters. No operation method
	 * resets it before starting a worker, so each returns whatever the most recent setter call
	 * stored.
	 */
	boolean succeeded = true;
	/**
	 * This holder and the three below are outcome holders handed back by a worker through the
	 * setters. Each keeps its last value until another setter call replaces it.
	 */
	TransferSettings primaryCallback;
	TransferSettings secondaryCallback;
	JobStatus resultHolder;
	JobStatusList sessionHolder;
	public String message = null;
	/**
	 * Written only by setForceFlag and read only by login, after its dialog returns, to set the
	 * provider's auto-sync. It starts false and login does not reset it, so a value set once
	 * carries over to later logins.
	 */
	private boolean forceFlag = false;
	/**
	 * Shell passed to the most recent operation call; the conflict and merge dialogs opened from
	 * worker callbacks use it as their parent.
	 */
	Shell shell;
	/**
	 * Fetched at construction and again at the start of every operation call, so callbacks use the
	 * view that was current when the last operation began.
	 */
	SAWMessageView messageView = UiUtils.getMessageView();

	/**
	 * Passes result items to the message view and the progress dialog.
	 */
	public void onOperateResultSend(OperationResultList aryOperateResult) {
		// A null or empty batch returns at once without scheduling any UI work.
		if (aryOperateResult == null || aryOperateResult.size() <= 0)
			return;
		// Without a message view the method returns before the runnable, so the progress dialog
		// gets no items either, even if it is open.
		if (messageView == null)
		{
			return;
		}
		// Final copy so the anonymous Runnable below can capture it.
		final OperationResultList aryFinalOperateResult = aryOperateResult;
		try
		{
			// syncExec runs the block on the display thread and blocks the calling worker until it
			// finishes, so the worker continues only after the records have been shown.
			Display.getDefault().syncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						// Checked again inside the runnable because an operation call can reassign
						// the field between the outer check and the moment the display thread runs
						// this block.
						if (messageView != null)
						{
							messageView.appendRecords(aryFinalOperateResult);
						}
						// Null before the operation method has created its dialog and after open()
						// has returned; in those cases the items reach only the message view.
						if (progressDialog != null)
						{
							progressDialog.showItems(aryFinalOperateResult);
						}
					}
					catch (Exception ex)
					{
						// Catching here keeps a display failure from propagating out of syncExec
						// back into the worker.
						System.out.println("176:56");
						ex.printStackTrace();
					}
				}
			});
		}
		catch (Exception ex)
		{
			// Covers failures raised by the syncExec call itself rather than by the block it runs.
			System.out.println("185:37");
			ex.printStackTrace();
		}
	}
	
	/**
	 *  Add files
	 *  
	 * @return failure or success
	 */
	public boolean addFiles(StringList aryLocalPath, StringList aryServerPath,
			SelectionIndexList aryItemState, boolean bReadOnly,
			boolean bKeepCheckedOut, int iFileType, int iEol,
			String sComment, final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback,
			 Shell shell) {
		// A null shell returns false without starting a worker and without touching succeeded;
		// every operation method begins with this same guard.
		if (shell == null)
			return false;
		// The shell and view are stored before the worker starts, so callbacks the worker makes
		// right away already find them.
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Empty list given to the worker, which can hand it back through
		// setResultCallbacksWithSession.
		JobStatusList aryRemoteRecords = new JobStatusList();
		AddFilesThread add = new AddFilesThread(this, aryLocalPath, aryServerPath, aryItemState,
				bReadOnly, bKeepCheckedOut, iFileType, iEol,
				sComment, o1PrimaryCallback, o2SecondaryCallback,
				aryRemoteRecords);
		// The worker starts before the dialog is created, so progress reported in that gap finds
		// progressDialog null and is dropped.
		add.start();
		this.progressDialog = new ProgressDialog(this, shell, "Add files ...");
		// The success flag is read only after this call returns.
		this.progressDialog.open();
		// Cleared so callbacks arriving after open() returns no longer try to update this dialog.
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean getFileHistory(String sFilePath, TransferSettings o1IsBinary,
			FileHistoryList aryHistory, String sUser, Calendar cFrom, Calendar cTo,
			final TransferSettings o2PrimaryCallback, final TransferSettings o3SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// The caller's history list and binary-flag holder go straight to the worker; the method
		// itself only returns the flag.
		GetFileHistoryThread getFileHistory = new GetFileHistoryThread(this, sFilePath, o1IsBinary,
				aryHistory, sUser, cFrom, cTo, o2PrimaryCallback, o3SecondaryCallback);
		getFileHistory.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get file's history ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean refreshProjectTree(String sProjectName,
			TransferSettings o1PrimaryCallback,
			final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Only the project name and the two holders reach the worker; no record list is created
		// for this operation.
		RefreshProjectTreeThread refresh = new RefreshProjectTreeThread(this, sProjectName, o1PrimaryCallback, o2SecondaryCallback);
		refresh.start();
		this.progressDialog = new ProgressDialog(this, shell, "Refresh project tree ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean createProject(String sParentPath, String sProjectName,
			String sFolderDescription,
			 TransferSettings o1PrimaryCallback,
			 Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Unlike most operations, only one callback holder is passed to this worker.
		CreateProjectThread createProject = new CreateProjectThread(this, sParentPath, sProjectName, sFolderDescription, o1PrimaryCallback);
		createProject.start();
		this.progressDialog = new ProgressDialog(this, shell, "Create project ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	/**
	 *  Get latest files (Get Latest Version) for projects
	 *  
	 * @return true/false Get Latest Version action status: successful/failed
	 */
	public boolean getLatestProjects(StringList aryServerPath,
			StringList aryLocalPath, boolean bRecursive, boolean bWritable,
			int iReplaceWritable, int iEol, int iFileTime,
			final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Same record-list pattern as addFiles, for recursive or non-recursive fetches of whole
		// projects.
		JobStatusList aryRemoteRecords = new JobStatusList();
		GetLatestProjectsThread getLatestProjects = new GetLatestProjectsThread(this, aryServerPath, aryLocalPath, bRecursive, bWritable,
				iReplaceWritable, iEol, iFileTime, o1PrimaryCallback,
				o2SecondaryCallback, aryRemoteRecords);
		getLatestProjects.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get latest projects ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}
	/**
	 *  Get latest files (Get Latest Version) for files
	 *  
	 * @return true/false Get Latest Version action status: successful/failed
	 */
	public boolean getLatestFiles(StringList aryServerPath,
			StringList aryLocalPath, boolean bWritable, int iReplaceWritable,
			int iEol, int iFileTime,
			final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		JobStatusList aryRemoteRecords = new JobStatusList();
		GetLatestFilesThread getLatestFiles = new GetLatestFilesThread(this, aryServerPath, aryLocalPath, bWritable,
				iReplaceWritable, iEol, iFileTime, o1PrimaryCallback,
				o2SecondaryCallback, aryRemoteRecords);
		getLatestFiles.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get latest files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean getOldVersionFile(String sFolder, String sName,
			int iVersion, String sLocalPath, boolean bWritable,
			int iReplaceWritable, int iEol, int iFileTime,
			final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Single JobStatus rather than a list, matching the holder that
		// setResultCallbacksWithHolder stores.
		JobStatus aryResult = new JobStatus();
		GetOldVersionFileThread getOldVersionFile = new GetOldVersionFileThread(this, sFolder, sName,
				iVersion, sLocalPath, bWritable, iReplaceWritable,
				iEol, iFileTime, o1PrimaryCallback,
				o2SecondaryCallback, aryResult);
		getOldVersionFile.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get old version file ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	/**
	 *  Check out files
	 *  
	 * @return failure or success
	 */
	public boolean checkOutFiles(StringList aryServerPath,
			StringList aryLocalPath, String sComment, int iReplaceWritable,
			int iEol, int iFileTime, final TransferSettings o1PrimaryCallback,
			final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		JobStatusList aryRemoteRecords = new JobStatusList();
		// The worker gets its own record list; conflicts it meets are answered through the on*
		// handlers, which reuse the shell stored above.
		CheckOutFilesThread checkOut = new CheckOutFilesThread(this, aryServerPath, aryLocalPath,
				sComment, iReplaceWritable, iEol, iFileTime,
				o1PrimaryCallback, o2SecondaryCallback, aryRemoteRecords);
		checkOut.start();
		this.progressDialog = new ProgressDialog(this, shell, "Check out files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	/**
	 *  Check in files
	 * 
	 * @return failure or success
	 */
	public boolean checkInFiles(StringList aryServerPath,
			StringList aryLocalPath, boolean bKeepCheckedOut, String sComment,
			int iEol, int iFileTime, int iUnchangedFiles,
			boolean bReadOnly, boolean bRemoveLocal, final TransferSettings o1PrimaryCallback,
			final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		JobStatusList aryRemoteRecords = new JobStatusList();
		// As with check-out, the worker may call onCheckInUnchangedFile while this dialog is open,
		// which opens a conflict dialog over the same shell.
		CheckInFilesThread checkIn = new CheckInFilesThread(this, aryServerPath, aryLocalPath,
				bKeepCheckedOut, sComment, iEol, iFileTime, iUnchangedFiles,
				bReadOnly, bRemoveLocal, o1PrimaryCallback,
				o2SecondaryCallback, aryRemoteRecords);
		checkIn.start();
		this.progressDialog = new ProgressDialog(this, shell, "Check in files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	/**
	 *  Label items
	 * 
	 * @return failure or success
	 */
	public boolean labelItem(String sServerPath, String sLabelName,
			String sDescription, final TransferSettings o1PrimaryCallback,
			final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// No record list is created for labelling; only the two holders reach the worker.
		LabelItemThread labelItem = new LabelItemThread(this, sServerPath, sLabelName, sDescription,
				o1PrimaryCallback, o2SecondaryCallback);
		labelItem.start();
		this.progressDialog = new ProgressDialog(this, shell, "Label item ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	public boolean login(SAWPluginProvider source, String sUser, String sPassword, String sAlias, byte[] baKey,
			TransferSettings o3KeyChanged, TransferSettings o4KeyIndex,
			TransferSettings o5Cancelled, TransferSettings o6Message,
			TransferSettings o7DatabaseOpenFailed, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// The key bytes and the five holders pass to the worker unchanged, and the worker reports
		// through them and the setters.
		LoginThread login = new LoginThread(this, sUser, sPassword, sAlias, baKey, o3KeyChanged,
				o4KeyIndex, o5Cancelled, o6Message, o7DatabaseOpenFailed);
		login.start();
		this.progressDialog = new ProgressDialog(this, shell, "Login ...");
		this.progressDialog.open();
		// forceFlag is read only after the dialog returns, so a setForceFlag call made by the
		// worker during login affects the auto-sync setting passed here.
		source.setAutoSync(this.forceFlag);
		this.progressDialog = null;
		return this.succeeded;
	}


	public boolean undoCheckOutFiles(StringList aryServerPath,
			StringList aryLocalPath, int iEol, int iFileTime,
			int iMode, int iChangedFiles, boolean bReadOnly, final TransferSettings o1PrimaryCallback,
			final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		JobStatusList aryRemoteRecords = new JobStatusList();
		// The worker may call onUndoCheckOutChangedFile for changed files while this dialog is
		// open.
		UndoCheckOutFilesThread undoCheckOut = new UndoCheckOutFilesThread(this, aryServerPath, aryLocalPath, iEol,
				iFileTime, iMode, iChangedFiles, bReadOnly,
				o1PrimaryCallback, o2SecondaryCallback, aryRemoteRecords);
		undoCheckOut.start();
		this.progressDialog = new ProgressDialog(this, shell, "Undo check out files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean getFileCheckOutInfo(PathStatusList aryItems,
			final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// The caller's path-status list is passed to the worker together with the two holders.
		GetFileCheckOutInfoThread getFileCheckOutInfo = new GetFileCheckOutInfoThread(this, aryItems, o1PrimaryCallback, o2SecondaryCallback);
		getFileCheckOutInfo.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get file check out info...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;		
	}

	public boolean getFileGeneralInfo(String sServerPath,
			TransferSettings o1FileType,
			final TransferSettings o2Version, Calendar cModified,
			final TransferSettings o4Size, final TransferSettings o5Comment, 
			final TransferSettings o6Cancelled, final TransferSettings o7Message, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// cModified is a caller-owned Calendar handed to the worker along with the holders for the
		// other file properties.
		GetFileGeneralInfoThread getFileGeneralInfo = new GetFileGeneralInfoThread(this, sServerPath, o1FileType, o2Version, cModified, o4Size,
				o5Comment, o6Cancelled, o7Message);
	
		getFileGeneralInfo.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get file general information on server...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	public boolean getServerCheckOutStatus(String sServerPath,
			CheckOutRecordList aryCheckOuts, 
			final TransferSettings o3Count, final TransferSettings o4WithLabels, TransferSettings o5Cancelled,
			final TransferSettings o6Message, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// The caller's check-out record list and count holders are handed to the worker.
		GetServerCheckOutStatusThread getServerCheckOutStatus = new GetServerCheckOutStatusThread(this, sServerPath, aryCheckOuts,
				o3Count, o4WithLabels, o5Cancelled, o6Message);
		getServerCheckOutStatus.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get file check out status on server...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;		
	}

	public boolean getSharingProjects(String sServerPath, StringList aryProjects,
			 final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		GetSharingProjectsThread getSharingProjects = new GetSharingProjectsThread(this, sServerPath, aryProjects,
				o1PrimaryCallback, o2SecondaryCallback);
		getSharingProjects.start();
		this.progressDialog = new ProgressDialog(this, shell, "Get file check out status on server...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	public boolean connectToServer(String sServerAddress, int iPort,
			CertEntryList aryEntries, TransferSettings o3Compression,
			final TransferSettings o4Timeout, TransferSettings o5RetryTimes,
			TransferSettings o6TimeToRetry, int iProtocol, String sHttpTunnel, int iDebugHow, boolean bUseSSL, String sProxyUser, String sProxyPass, final TransferSettings o7ConnectRetryRandom, final TransferSettings o8Error, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// All connection settings, including proxy credentials and the certificate entries, are
		// forwarded to the worker unchanged.
		ConnectToServerThread connectToServer = new ConnectToServerThread(this, sServerAddress,
				iPort, aryEntries, o3Compression, o4Timeout, o5RetryTimes,
				o6TimeToRetry, iProtocol, sHttpTunnel, iDebugHow, bUseSSL,
				sProxyUser, sProxyPass, o7ConnectRetryRandom, o8Error);
		connectToServer.start();
		this.progressDialog = new ProgressDialog(this, shell, "Connect to server...");
		this.progressDialog.open();
		TransferSettings primaryResult = primaryCallback;
		TransferSettings secondaryResult = secondaryCallback;
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean deleteProject(String sPath, boolean forceDelete,
			final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Single holder, matching setResultCallbacksWithHolder, as in getOldVersionFile.
		JobStatus aryRealServerPath = new JobStatus();
		DeleteProjectThread deleteProject = new DeleteProjectThread(this, sPath, forceDelete, o1PrimaryCallback,
				o2SecondaryCallback, aryRealServerPath);
		deleteProject.start();
		this.progressDialog = new ProgressDialog(this, shell, "Delele project ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean deleteFiles(StringList sNames, boolean forceDelete,
			final TransferSettings o1PrimaryCallback, final TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// List-based like the other multi-item operations; forceDelete is only forwarded to the
		// worker.
		JobStatusList aryRecords = new JobStatusList();
		DeleteFilesThread deleteFiles = new DeleteFilesThread(this, sNames, forceDelete, o1PrimaryCallback,
				o2SecondaryCallback, aryRecords);
		deleteFiles.start();
		this.progressDialog = new ProgressDialog(this, shell, "Delete files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}

	public boolean pinFiles(String sServerPath, int iVersion,
			TransferSettings o3PrimaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// Only one callback holder is passed, as in createProject and unpinFiles.
		PinFilesThread pinFiles = new PinFilesThread(this, sServerPath, iVersion, o3PrimaryCallback);
		pinFiles.start();
		this.progressDialog = new ProgressDialog(this, shell, "Pin files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}

	public boolean unpinFiles(String sServerPath,
			TransferSettings o3PrimaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		UnpinFilesThread unpinFiles = new UnpinFilesThread(this, sServerPath, o3PrimaryCallback);
		unpinFiles.start();
		this.progressDialog = new ProgressDialog(this, shell, "Unpin files ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;

	}


	public boolean setPassword(String password,
			TransferSettings o1PrimaryCallback,
			TransferSettings o2SecondaryCallback, Shell shell) {
		if (shell == null)
			return false;
		this.shell = shell;
		this.messageView = UiUtils.getMessageView();

		// The password is forwarded to the worker unchanged together with both holders.
		SetPasswordThread setPassword = new SetPasswordThread(this, password, o1PrimaryCallback,
				o2SecondaryCallback);
		setPassword.start();
		this.progressDialog = new ProgressDialog(this, shell, "Set password ...");
		this.progressDialog.open();
		this.progressDialog = null;
		return this.succeeded;
	}


	/**
	 * Called from a worker that needs the user's decision on a changed file during undo check-out.
	 * It blocks until the dialog is answered, then writes the choice as an int into the first
	 * holder and the apply-to-all flag into the second.
	 */
	protected void onUndoCheckOutChangedFile(
			TransferSettings o1PrimaryCallback,
			TransferSettings o2SecondaryCallback, String sFilePath) {
		// Local final holders are used because the anonymous Runnable can capture only final
		// locals, and the parameters are not final.
		final String strInformation = sFilePath;
		final TransferSettings undoCheckOutChangeHandling = new TransferSettings();
		final TransferSettings applyToAllItem = new TransferSettings();
		// syncExec blocks this worker thread until the dialog on the display thread has been
		// answered, so the holders are filled when the lines after it read them.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// In each handler the mode passed to ConflictDialog is paired with one choice
				// getter: 4 with getUndoCheckOutChoice, 0 with getDeletedCopyChoice, 1 with
				// getUnchangedFileChoice, 2 with getWritableFileChoice.
				ConflictDialog conflictDialog = new ConflictDialog(shell,
						strInformation, 4);
				conflictDialog.open();
				int undoCheckOutChangeNo =  conflictDialog.getUndoCheckOutChoice();
				undoCheckOutChangeHandling.setIntValue(undoCheckOutChangeNo);
				boolean bApplyToAll = conflictDialog.isApplyToAll(); 
				applyToAllItem.setBoolValue(bApplyToAll);
			}
		});
		
		// Copied back on the worker thread once syncExec has returned; the worker reads its answer
		// from these out-parameters.
		o1PrimaryCallback.setIntValue(undoCheckOutChangeHandling.getIntValue());
		o2SecondaryCallback.setBoolValue(applyToAllItem.getBoolValue());

	}

	/**
	 * Delegates unchanged to the SAWIDELevel implementation.
	 */
	public void setReadOnly(String sLocalPath, boolean bReadOnly) {
		super.setReadOnly(sLocalPath, bReadOnly);
	}

	/**
	 * Same flow as onUndoCheckOutChangedFile, with mode 0 and getDeletedCopyChoice.
	 */
	public void onAddDeletedCopy(TransferSettings o1PrimaryCallback, TransferSettings o2SecondaryCallback, String sFilePath) {
		final String strInformation = sFilePath;
		final TransferSettings addFileDeletedCopyHandling = new TransferSettings();
		final TransferSettings applyOnAllItems = new TransferSettings();
		// Blocking display-thread call, so the two local holders are set before being copied out
		// below.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				ConflictDialog conflictDialog = new ConflictDialog(shell,
						strInformation, 0);
				conflictDialog.open();
				int addFileDeletedCopyNo = conflictDialog.getDeletedCopyChoice();
				addFileDeletedCopyHandling.setIntValue(addFileDeletedCopyNo);
				boolean bApplyToAll = conflictDialog.isApplyToAll(); 
				applyOnAllItems.setBoolValue(bApplyToAll);
			}
		});
		o1PrimaryCallback.setIntValue(addFileDeletedCopyHandling.getIntValue());
		o2SecondaryCallback.setBoolValue(applyOnAllItems.getBoolValue());
	}

	/**
	 * Same flow as onUndoCheckOutChangedFile, with mode 1 and getUnchangedFileChoice.
	 */
	public void onCheckInUnchangedFile(TransferSettings o1PrimaryCallback,
			TransferSettings o2SecondaryCallback, String sFilePath) {
		final String strInformation = sFilePath;
		final TransferSettings checkinUnchangedFileHandling = new TransferSettings();
		final TransferSettings applyOnAllItems = new TransferSettings();
		// As in the other handlers, the worker waits here until the user answers the dialog.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				ConflictDialog conflictDialog = new ConflictDialog(shell,
						strInformation, 1);
				conflictDialog.open();
				int checkinUnchangedFileNo = conflictDialog.getUnchangedFileChoice();
				checkinUnchangedFileHandling.setIntValue(checkinUnchangedFileNo);
				boolean bApplyToAll = conflictDialog.isApplyToAll(); 
				applyOnAllItems.setBoolValue(bApplyToAll);
			}
		});
		o1PrimaryCallback.setIntValue(checkinUnchangedFileHandling.getIntValue());
		o2SecondaryCallback.setBoolValue(applyOnAllItems.getBoolValue());
	}

	/**
	 * Same flow as onUndoCheckOutChangedFile. When a merge button is needed, a ReplaceMergeDialog is shown and
	 * its action becomes the number out-parameter. Otherwise the conflict dialog is used with mode
	 * 2 and getWritableFileChoice. Both branches fill the same holders.
	 */
	public void onReplaceWritableFile(TransferSettings o1PrimaryCallback, TransferSettings o2SecondaryCallback, boolean bNeedMergeButton, String sFilePath) {
		// Final copies of the parameters so the Runnable can capture them.
		final boolean finalbNeedMergeButton = bNeedMergeButton;
		final String strInformation = sFilePath;
		final TransferSettings writableFileHandling = new TransferSettings();
		final TransferSettings applyOnAllItems = new TransferSettings();
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// The merge dialog reports its result through getAction rather than a
				// mode-specific choice getter.
				if (finalbNeedMergeButton)
				{
					ReplaceMergeDialog replaceMergeDialog = new ReplaceMergeDialog(shell, strInformation);
					replaceMergeDialog.open();
					int iWritableFileNo = replaceMergeDialog.getAction();				
					writableFileHandling.setIntValue(iWritableFileNo);
					boolean bApplyToAll = replaceMergeDialog.isApplyToAll(); 
					applyOnAllItems.setBoolValue(bApplyToAll);
				}
				else
				{
					ConflictDialog conflictDialog = new ConflictDialog(shell,
							strInformation, 2);
					conflictDialog.open();
					int iWritableFileNo = conflictDialog.getWritableFileChoice();				
					writableFileHandling.setIntValue(iWritableFileNo);
					boolean bApplyToAll = conflictDialog.isApplyToAll(); 
					applyOnAllItems.setBoolValue(bApplyToAll);
				}
			}
		});
		// Whichever dialog was shown, its answer lands in the same two holders, so the caller
		// reads one shape of result.
		o1PrimaryCallback.setIntValue(writableFileHandling.getIntValue());
		o2SecondaryCallback.setBoolValue(applyOnAllItems.getBoolValue());

	}

	/**
	 * Forwards a worker's percentage to the open progress dialog on the display thread; for
	 * example, 50 becomes setProgress(50) while an operation's dialog is showing and is dropped
	 * otherwise.
	 */
	public void reportProgress(int iPercentage) {
		final int progress = iPercentage;
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// Null before an operation creates its dialog and after open() returns, so reports
				// in those windows are ignored.
				if (progressDialog == null)
					return;
				// Covers the gap after the dialog's shell is disposed but before the operation
				// method clears the field, when setProgress would touch disposed widgets.
				if (progressDialog.getDialogShell().isDisposed())
					return;
				try
				{
					if (progressDialog == null)
						return;
					else
						progressDialog.setProgress(progress);				
				}
				catch (Exception ex)
				{
					// Failures are logged and kept inside the runnable so they do not reach the
					// reporting worker through syncExec.
					System.out.println("210:61");
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Called by a worker to hand back its outcome. The operation method returns the stored flag
	 * after its dialog closes.
	 */
	public void setResultCallbacks(boolean result, TransferSettings o1PrimaryCallback, TransferSettings o2SecondaryCallback) {
		// May be called from the worker thread. The values are read by the operation method on the
		// calling thread after open() returns, and a later call overwrites an earlier one.
		this.succeeded = result;
		this.primaryCallback = o1PrimaryCallback;
		this.secondaryCallback = o2SecondaryCallback;
	}

	/**
	 * Also stores the JobStatus that getOldVersionFile and deleteProject pass to their workers.
	 */
	public void setResultCallbacksWithHolder(boolean result, TransferSettings o1PrimaryCallback, TransferSettings o2SecondaryCallback, JobStatus aryResult) {
		// Same as setResultCallbacks, and additionally stores the single result holder.
		this.succeeded = result;
		this.primaryCallback = o1PrimaryCallback;
		this.secondaryCallback = o2SecondaryCallback;
		this.resultHolder = aryResult;
	}

	/**
	 * Also stores the record list that the list-based operations pass to their workers.
	 */
	public void setResultCallbacksWithSession(boolean result, TransferSettings o1PrimaryCallback, TransferSettings o2SecondaryCallback, JobStatusList aryRemoteRecords) {
		// Same as setResultCallbacks, and additionally stores the record list.
		this.succeeded = result;
		this.primaryCallback = o1PrimaryCallback;
		this.secondaryCallback = o2SecondaryCallback;
		this.sessionHolder = aryRemoteRecords;
	}

	/**
	 * Takes effect only when a later login reads the flag after its dialog returns; it is not
	 * reset afterwards.
	 */
	public void setForceFlag(boolean bForceFlag) {
		this.forceFlag = bForceFlag;
	}
}
