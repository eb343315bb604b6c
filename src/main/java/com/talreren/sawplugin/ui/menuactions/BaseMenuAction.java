package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Menu delegate that hands the work to an IEnableActionDelegate. Its ActionAdaptor follows the
 * active editor so the menu item can be enabled or disabled.
 */
public abstract class BaseMenuAction implements IWorkbenchWindowActionDelegate {

    private IEnableActionDelegate delegate;
    private IAction action = null;
    private ISelection selection = null;
    private ActionAdaptor adaptor;
    
    /**
     * The active editor's file takes priority over the selection. Only the first element of a
     * structured selection is used. Returns null if neither gives a resource.
     */
    protected IResource getResource() {
        IFile file = getActiveFile();
        if (file != null) {
            return file;
        }
        
        if( selection != null ) {
            if( selection instanceof IStructuredSelection ) {
                IStructuredSelection ss = (IStructuredSelection) selection;
                Object element = ss.getFirstElement();
    			if (element instanceof IResource) {
    				return (IResource) element;
                }
            } 
        }
        
        return null;
    }
    
    protected abstract IEnableActionDelegate createDelegate();

    
    /**
     * Creates the adaptor instance. Called once during the call to <code>init</code>.
     * 
     * @param window
     * @return the adaptor
     */
    protected abstract ActionAdaptor createAdaptor(IWorkbenchWindow window);

    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
     */
    public void init(IWorkbenchWindow window) {
        // init must run before selectionChanged, because selectionChanged calls
        // adaptor.updateState without a null check.
        this.adaptor = createAdaptor(window);
        // Seed the adaptor with the current page first, so the active editor is known before any
        // part event arrives.
        adaptor.pageActivated(window.getActivePage());
        IPartService partService = window.getPartService();
        partService.addPartListener(this.adaptor);
    }

    /**
     * createDelegate runs from this constructor, before any subclass field is set. Overrides must
     * not depend on subclass state.
     */
    public BaseMenuAction() {
        delegate = createDelegate();
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {
        setAction(action);
        // This uses the same order as updateState: editor file first, then selection. If neither
        // exists, nothing runs, but states are still refreshed.
        IFile file = getActiveFile();
        if (file != null) {
            //reset the selection because if the foucs is in the editor the
            // selection is not up to date!
            delegate.selectionChanged(adaptor, new StructuredSelection(file));
            delegate.run(adaptor);
        }else if (selection != null){
            delegate.selectionChanged(adaptor, selection);
            delegate.run(adaptor);
        }
        // Refresh every registered adaptor, because the command may change file state that other
        // menu items depend on.
        ActionAdaptor.fireStateUpdated();
    }
    
    /**
     * Returns the file of the active editor, or null if there is none
     */
    public final IFile getActiveFile() {
        if (adaptor == null) {
            return null;
        }
        IEditorPart editor = adaptor.getActiveEditor();
        if (editor != null) {
            IEditorInput input = editor.getEditorInput();
            if (input instanceof IFileEditorInput) {
                return ((IFileEditorInput) input).getFile();
            }
        }
        return null;
    } 
    /**
     * Remembers the first action this delegate is called with
     */
    public final void setAction(IAction action) {
        // Only the first IAction is kept. setActionEnabled always targets that one.
        if (this.action != null) {
            return;
        }
        this.action = action;
    }
    
    /**
     * Turn on/off a menu item
     */
    public final void setActionEnabled(boolean enable) {
        // Before any run or selectionChanged call, no action is known, so the request is dropped.
        if (action == null) {
            return;
        }
        this.action.setEnabled(enable);
    }

    
    /* (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    public final void selectionChanged(IAction action, ISelection selection) {
        setAction(action);
        this.selection = selection;
        adaptor.updateState();
    }
    
    // This may be overriden to do cleanup when the action is disposed; overrides call it too:
    // the adaptor stops listening to the window and leaves the registered adaptors
    public void dispose() {
        if (adaptor != null) {
            adaptor.dispose();
        }
    }
    
    public final ActionAdaptor getAdaptor() {
        return adaptor;
    }

	public final IEnableActionDelegate getDelegate() {
		return delegate;
	}

	public final ISelection getSelection() {
		return selection;
	}
}
