/*
 * Lets the user pick or create a remote project path in a tree that mirrors the controller's
 * directory cache. createDialogArea builds the widgets and syncs the root once if the provider
 * asks for auto sync. It then fills the tree with loadChildren and expands it down to the preset
 * projectPath. Selecting or expanding an item fetches a directory only when its cache entry is not
 * yet marked changed, while Refresh always fetches; each then marks the entry and rebuilds that
 * subtree from the cache. OK validates the typed path into projectPath and sets projectCreated,
 * and the headless flag picks shell-free controller calls.
 */
package com.talreren.sawplugin.ui.dialog;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.common.SAWPluginCommonFunction;
import com.talreren.sawplugin.core.SAWPluginController;
import com.talreren.sawplugin.core.SAWPluginProvider;
import com.talreren.sourceanywhere.DirectoryCache;
import com.talreren.sourceanywhere.RemoteItem;
import com.talreren.sourceanywhere.RemoteItemList;
import com.talreren.sourceanywhere.TransferSettings;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 
 * 项目选择对话框
 * 
 */
public class ProjectSelectionDialog extends Dialog implements
		SelectionListener, TreeListener {
	/**
	 * Root of every path: getItemPath prefixes it, the root tree item shows it, and
	 * findSelectedItem compares against it.
	 */
	private final String rootPath = "$/";
	private Text pathText;
	private Label pathLabel;
	private Button okButton, cancelButton, createButton, refreshButton;
	private Shell shell;
	private Tree projectTree;
	/**
	 * previousItem is the item whose icon was switched to the open image, so the next selection
	 * can switch it back to the closed one.
	 */
	private TreeItem rootItem, selectedItem, previousItem = null;
	/**
	 * Starts at the root. Calling setProjectPath before the dialog opens presets the item to
	 * expand to, and OK overwrites it with the typed text.
	 */
	private String projectPath = rootPath;
	private TreeItem lastItem;
	private SAWPluginProvider provider;
	private SAWPluginController sourceControl;
	private final ImageRegistry imageRegistry = SAWPlugin
			.getSharedInstance().getImageRegistry();
	/**
	 * Cleared while createDialogArea reveals the preset project, so that treeExpanded events
	 * raised meanwhile return at once.
	 */
	private boolean expansionEnabled = true;

	/**
	 * True only after OK passes validation and false after Cancel; callers read it after the
	 * dialog closes to learn whether projectPath holds an accepted choice.
	 */
	public boolean projectCreated = false;

	/**
	 * True when the dialog was created without a parent shell.
	 */
	private boolean headless = false;

	public ProjectSelectionDialog(Shell shell, SAWPluginProvider provider,
			SAWPluginController sourceControlSystem) {
		super(shell);
		this.provider = provider;
		this.sourceControl = sourceControlSystem;
		// With no parent shell, the shell-free calls are used: fetchProjectTree and
		// createSubProject.
		this.headless = shell == null;
	}

	/**
	 * One handler for the tree and all four buttons, dispatched by event source.
	 */
	public void widgetSelected(SelectionEvent event) {
		if (event.getSource() == projectTree) { // Selected changed in tree
			// Change icon to indicate focus
			if (previousItem != null) { // previousItem == null the first time
				previousItem.setImage(imageRegistry.get("projectclosed_obj"));
			}
			selectedItem = (TreeItem) event.item;
			// Change icon to indicate focus
			if (imageRegistry != null)
				selectedItem.setImage(imageRegistry.get("project_obj"));
			previousItem = selectedItem;
			// get selected path
			String path = getItemPath(selectedItem);
			// Only directories whose cache entry is not yet marked changed are fetched; after
			// markChanged, later selections of the same path reuse the cached subtree.
			if (sourceControl.directoryCache.getDirInfo(path).isChanged == false) {
				boolean success;
				TransferSettings settings = new TransferSettings();
				TransferSettings msg = new TransferSettings();
				if (headless) {
					// fetchProjectTree reports success as 0.
					success = sourceControl.fetchProjectTree(path, settings, msg) == 0;
				} else {
					// Sync project and load
					success = sourceControl.refreshProjectTree(path, settings,
							msg, shell);
				}
				if (!success) {
					// On a failed fetch the message from msg is shown and the path fields keep the
					// previous selection.
					MessageDialog.openInformation(shell,"Talreren SourceAnywhere for VSS",msg.getStringValue());
					return;
				}
				sourceControl.directoryCache.markChanged(path); // Tell tree the
																// current
																// selection
																// has changed
				// Load children
				loadChildren(path, selectedItem);
			} // end loading children

			// Scrolls so the first child is visible, which also shows that the item has children.
			if (selectedItem.getItems().length > 0)
				projectTree.showItem(selectedItem.getItems()[0]);
			// Set text field to new path
			pathLabel.setText(path);
			// pathLabel holds the selected tree path while pathText may be edited; Create later
			// reads pathLabel as the parent directory.
			pathText.setText(path);
		} else if (event.getSource() == okButton) {
			projectPath = pathText.getText();
			SAWPluginCommonFunction sawCommonFunction = new SAWPluginCommonFunction();
			TransferSettings status = new TransferSettings();
			// The dialog closes only when the typed path passes isValidProjectFullName; otherwise
			// the reason from status is shown and the dialog stays open.
			if (projectPath != null
					&& sawCommonFunction.isValidProjectFullName(projectPath,
							status)) {
				projectCreated = true;
				// Disposing the shell directly closes the dialog, since createButtonBar supplies
				// no standard OK and Cancel buttons.
				shell.dispose();
			}
			else {
				MessageDialog.openInformation(shell,"Talreren SourceAnywhere for VSS",status.getStringValue());
			}

		} else if (event.getSource() == cancelButton) {
			projectCreated = false;
			shell.dispose();

		} else if (event.getSource() == createButton) {
			InputDialog inputDlg = new InputDialog(shell, "Create Project",
					"Please input a project name", "", null);
			if (inputDlg.open() == InputDialog.OK) {
				// Get project name
				String projectName = inputDlg.getValue().trim();
				// Get selected item
				selectedItem = projectTree.getSelection()[0];
				// Get absolute path
				String path = getItemPath(selectedItem) + "/" + projectName;
				SAWPluginCommonFunction sawCommonFunction = new SAWPluginCommonFunction();
				TransferSettings status = new TransferSettings();
				// Both limits count bytes in the default charset, not characters; for example, a
				// 100-character name of characters that each encode to 3 bytes counts as 300 and
				// is refused.
				if (projectName.getBytes().length > 255) {
					MessageDialog
					.openInformation(shell,"Talreren SourceAnywhere for VSS","The length of project name cannot be larger than 255.");
					return;
				}
				// The full path includes the '$/' prefix and the separator, so a name under '$/A'
				// adds 4 bytes to its own length.
				if (path.getBytes().length > 259) {
					MessageDialog
					.openInformation(shell,"Talreren SourceAnywhere for VSS","The length of project full path cannot be larger than 259.");
					return;
				}
				if (!sawCommonFunction
						.isValidProjectName(projectName, status)) {
					MessageDialog.openInformation(shell,"Talreren SourceAnywhere for VSS",status.getStringValue());
					return;
				}
				// Do not allow duplicate project names
				for (int i = 0; i < selectedItem.getItems().length; i++)
					if (projectName.equalsIgnoreCase(selectedItem.getItems()[i]
							.getText().trim())) {
						// Matching is case-insensitive against trimmed child texts, so 'Src'
						// clashes with an existing 'src'.
						MessageDialog.openInformation(shell,"Talreren SourceAnywhere for VSS","Project already exsits");
						return;
					}
				TransferSettings msg = new TransferSettings();
				// Get the directory
				path = pathLabel.getText();
				// path is now the parent directory taken from pathLabel. If the trimmed name is
				// empty, no project is created, but the cache entry is still marked and the
				// subtree reloaded.
				if (inputDlg.getValue().trim().compareToIgnoreCase("") != 0) {
					if (headless) {
						sourceControl
								.createSubProject(path, projectName, "",
										msg);
					} else {
						sourceControl.createProject(path, projectName, "", msg,
								shell);
					}
				}
				sourceControl.directoryCache.markChanged(path); // Tell tree the
																// current
																// selection has
																// changed
				loadChildren(path, selectedItem);
				// Nothing to reveal when the parent still has no children.
				if (selectedItem.getItems().length <= 0) {
					return;
				}
				projectTree.showItem(selectedItem.getItems()[0]);
			}
		} else if (event.getSource() == refreshButton) { // refresh
			// Unlike selection, refresh fetches regardless of the cache entry's changed flag.
			selectedItem = projectTree.getSelection()[0];
			// get selected path
			String path = getItemPath(selectedItem);
			TransferSettings settings = new TransferSettings();
			TransferSettings msg = new TransferSettings();

			boolean success;
			if (headless) {
				success = sourceControl.fetchProjectTree(path, settings, msg) == 0;
			} else {
				// Sync project and load
				success = sourceControl.refreshProjectTree(path, settings, msg,
						shell);
			}
			if (!success) {
				MessageDialog.openInformation(shell,"Talreren SourceAnywhere for VSS",msg.getStringValue());
				return;
			}

			sourceControl.directoryCache.markChanged(path); // Tell tree the
															// current
															// selection
															// has
															// changed
			// Load children
			loadChildren(path, selectedItem);
			if (selectedItem.getItems().length <= 0) {
				return;
			}
			projectTree.showItem(selectedItem.getItems()[0]);
		}
	}

	public void widgetDefaultSelected(SelectionEvent event) {

	}

	/**
	 * No standard button bar; OK and Cancel are ordinary buttons in the dialog area handled by
	 * widgetSelected.
	 */
	protected Control createButtonBar(Composite parent) {
		return null;
	}

	/**
	 * Set up a simple TreeView to select a project.
	 */
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		shell = area.getShell();
		GridLayout dlgBaseLayout = new GridLayout();
		// Three-column grid filled in creation order, so the order of widgets below sets the rows.
		// The tree spans two columns, and the two-column Refresh button wraps onto the row below
		// it.
		dlgBaseLayout.numColumns = 3;
		area.setLayout(dlgBaseLayout);

		/**
		 * set the dialog icon
		 */
		java.net.URL installURL = SAWPlugin.getSharedInstance()
		        .getBundleRoot();
		
		if (installURL != null) {
			
			ImageDescriptor id = null;
			try {
				// The icon URL is resolved against the bundle root; on a malformed URL the shell
				// simply gets no icon.
				id = ImageDescriptor.createFromURL(new URL(installURL,"icons/SourceAnyWhere.gif"));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			if (id != null) {
				Image image = id.createImage();
				shell.setImage(image);
				// The image is created here, so it is disposed together with the shell.
				shell.addListener(SWT.Dispose, event -> image.dispose());
			}
			
		}
		
		// to centralize the dialog
		SAWPluginCommonFunction.centerShell(shell);

		Label projectNameLabel = new Label(area, SWT.NONE);
		projectNameLabel.setText("Project Name:");

		okButton = new Button(area, SWT.PUSH);
		okButton.setText("OK");
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalSpan = 2;
		gd.widthHint = 65;
		okButton.setLayoutData(gd);

		pathText = new Text(area, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 2;
		pathText.setLayoutData(gd);
		pathText.setText(projectPath);

		cancelButton = new Button(area, SWT.PUSH);
		cancelButton.setText("Cancel");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.widthHint = 65;
		cancelButton.setLayoutData(gd);

		pathLabel = new Label(area, SWT.NONE);

		gd = new GridData();
		gd.widthHint = 308;
		gd.heightHint = 20;
		pathLabel.setLayoutData(gd);
		pathLabel.setText(projectPath);
		
		createButton = new Button(area, SWT.PUSH);
		createButton.setText("&Create");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gd.horizontalSpan = 2;
		gd.widthHint = 65;
		createButton.setLayoutData(gd);

		projectTree = new Tree(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		rootItem = new TreeItem(projectTree, SWT.NONE);
		rootItem.setText(rootPath);
		rootItem.setChecked(true);
		if (imageRegistry != null) {
			rootItem.setImage(imageRegistry.get("projectclosed_obj"));
		}
		selectedItem = rootItem;
		lastItem = rootItem;
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		projectTree.setLayoutData(gd);
		
		refreshButton = new Button(area,SWT.PUSH);
		refreshButton.setText("&Refresh Project Tree");
		gd = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		gd.horizontalSpan=2;
		refreshButton.setLayoutData(gd);
		
		addListeners();
		TransferSettings settings = new TransferSettings();
		TransferSettings msg = new TransferSettings();
		// Auto sync runs once: clearing the flag on the provider lets later dialogs reuse the
		// cache.
		if (provider.getAutoSync()) {
			if (headless) {
				sourceControl.fetchProjectTree(rootPath, settings, msg);
			}
			else {
				// Sync project and load
				sourceControl.refreshProjectTree(rootPath,
						settings, msg, shell);
					
			}
			sourceControl.directoryCache.markChanged(rootPath);
			provider.setAutoSync(false);
		}
		// Builds the whole cached depth recursively, so anything already cached appears without a
		// server call.
		loadChildren(rootPath, rootItem);
		// Make the selected project open and show it in the Tree, and set the
		// path text and label
		TreeItem selected = this.findSelectedItem();
		// If the cache has no such project, the root is selected and shown instead.
		if (selected == null) {
			projectTree.setSelection(new TreeItem[] { rootItem });
			pathText.setText(rootPath);
			pathLabel.setText(rootPath);
		} else {
			// Disable treeExpanded event since it will load more trees
			expansionEnabled = false; 
			TreeItem trace = selected;

			// tracePath[0] is the selected item and each later slot holds its parent, up to the
			// root item; for example, '$/A/B' gives [B, A, $/] with i ending at 2.
			TreeItem[] tracePath = new TreeItem[256]; //256 is maximal depth
			TreeItem[] path = new TreeItem[] { selected };
			int i = 0;
			tracePath[i] = selected;
			while (trace.getText().equalsIgnoreCase(rootPath) == false) {
				i++;
				tracePath[i] = trace.getParentItem();
				trace = trace.getParentItem();
			}
			// expand all nodes in the path
			for (; i >= 0; i--) { 
				// Shows items from the root downward, so each ancestor is expanded before its
				// child.
				projectTree.showItem(tracePath[i]);
			}
			// set selection
			projectTree.setSelection(path); 
			selectedItem = path[0];
			projectTree.showSelection();
			pathText.setText(projectPath);
			pathLabel.setText(projectPath);

			expansionEnabled = true;

		}

		return area;
	}

	/**
	 * 
	 * @return TreeItem if the selected project exists
	 */
	private TreeItem findSelectedItem() {
		// Splits projectPath on '/' and walks child names from the root item; for example, '$/A/B'
		// gives parts ['$', 'A', 'B'], and part 0 is skipped because rootItem stands for it.
		DirectoryCache dirCache = sourceControl.directoryCache;

		// Only paths the cache knows are searched, since the tree was loaded from that cache.
		if (dirCache.exists(projectPath) == false) {
			return null;
		}
		char[] path = projectPath.toCharArray();
		String[] pathPart = new String[256];
		int i = 0;
		if (projectPath.compareToIgnoreCase(rootPath) == 0)
			return rootItem;
		int j = 0;
		for (int k = 0; k < path.length; k++) {
			if (path[k] == '/') {
				pathPart[i] = String.valueOf(path, j, k - j);
				i++;
				j = k + 1;
			}
		}
		pathPart[i] = String.valueOf(path, j, path.length - j);
		i++;
		TreeItem item = rootItem;

		int k = 0;
		TreeItem[] items = null;
		for (k = 1; k < i; k++) {
			items = item.getItems();
			for (int h = 0; h < items.length; h++) {
				// Unlike the root comparison, child names match case-sensitively; when a part has
				// no matching child, the walk stays on the deepest match.
				if (items[h].getText().equals(pathPart[k])) {
					item = items[h];
					break;
				}
			}
		}
		return item;
	}

	/**
	 * Loads children of the specified item from remote.
	 */
	public void loadChildren(String directory, TreeItem root) {
		// Existing children are disposed first, so reloading replaces the subtree instead of
		// appending duplicates.
		if (root.getItems().length != 0) {
			disposeItems(root.getItems());
		}
		RemoteItemList list = new RemoteItemList();
		// Reads only the local cache, with no server call, so callers fetch first when they want
		// fresh data.
		sourceControl.directoryCache.listDirectories(directory, list);

		for (int j = 0; j < list.size(); j++) {
			String dirItem = ((RemoteItem) list.get(j)).name;
			String subProjectPrefix = null;
			// Avoids a double slash below the root: '$/' plus 'A' gives '$/A', while '$/A' plus
			// '/' plus 'B' gives '$/A/B'.
			if (directory.endsWith("/")) {
				subProjectPrefix = directory + dirItem;
			} else {
				subProjectPrefix = directory + "/" + dirItem;
			}
			lastItem = new TreeItem(root, SWT.NONE);
			lastItem.setText(dirItem);
			lastItem.setImage(imageRegistry.get("projectclosed_obj"));
			loadChildren(subProjectPrefix, lastItem);
		}
	}

	/**
	 * Disposes depth-first, children before their parent.
	 */
	public void disposeItems(TreeItem[] treeItems) {
		if (treeItems == null)
			return;
		for (int index = 0; index < treeItems.length; index++) {
			if (treeItems[index].getItemCount() > 0)
				disposeItems(treeItems[index].getItems());
			treeItems[index].dispose();
		}
	}

	/**
	 * Climbs from item to rootItem, prepending each text with '/', then adds the root text; for
	 * example, B under A gives '$/' + 'A/B' = '$/A/B', and rootItem itself yields '$/'.
	 */
	private String getItemPath(TreeItem item) {
		String path = "";
		TreeItem tmpNode = item;
		while (tmpNode != rootItem) {
			if (path.compareToIgnoreCase("") == 0) {
				path = tmpNode.getText();
			} else {
				path = tmpNode.getText() + "/" + path;
			}
			tmpNode = tmpNode.getParentItem();
		}
		// There is always a /prefix
		return rootItem.getText() + path;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// Set Title
		newShell.setText("Add to SourceSafe Project");
		newShell.setSize(410, 350);
	}

	/**
	 * Replaces the default sizing and placement, so the size from configureShell and the earlier
	 * centering are kept and only a layout is done.
	 */
	protected void initializeBounds() {
		getShell().layout(true);
	}

	/**
	 * Called only after every widget exists, since it registers this dialog on each of them.
	 */
	private void addListeners() {
		createButton.addSelectionListener(this);
		projectTree.addSelectionListener(this);
		projectTree.addTreeListener(this);
		okButton.addSelectionListener(this);
		cancelButton.addSelectionListener(this);
		refreshButton.addSelectionListener(this);
	}

	/**
	 * Same fetch-once logic as selection, except that a failed fetch is not reported and the
	 * children are still reloaded from the cache.
	 */
	public void treeExpanded(TreeEvent event) {
		if (expansionEnabled == false)
			return;
		TreeItem item = (TreeItem) event.item;
		String path = getItemPath(item);
		if (sourceControl.directoryCache.getDirInfo(path).isChanged == false) {
			// Sync project and load
			TransferSettings settings = new TransferSettings();
			TransferSettings msg = new TransferSettings();
			if (headless)
				sourceControl.fetchProjectTree(path, settings, msg);
			else
				sourceControl.refreshProjectTree(path, settings, msg, shell);

			sourceControl.directoryCache.markChanged(path); // Tell tree the
															// current selection
															// has changed
			// Load children
			loadChildren(path, item);
		}
	}

	public void treeCollapsed(TreeEvent event) {
	}

	public String getProjectPath() {
		return projectPath;
	}

	/**
	 * Call before open so createDialogArea expands to this path; if the cache lacks it, the root
	 * is selected instead.
	 */
	public void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
	}

}
