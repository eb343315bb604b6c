/*
 * Keeps a menu action's enabled state in step with the active editor and the current workbench
 * selection. Each adaptor joins a static registry when it is built and leaves it on dispose.
 * fireStateUpdated re-checks every registered adaptor, and BaseMenuAction.run calls it after each
 * run. updateState gives the delegate the active editor's file if there is one, otherwise the last
 * recorded selection, and then copies the delegate's answer onto the IAction. Activating or
 * closing an editor part also triggers this re-check.
 */
package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.PageEventAction;

/**
 * Adaptor from a menu action to a page event action that follows the active editor
 */
public class ActionAdaptor extends PageEventAction {
    
    /**
     * Every adaptor created is added here until it is disposed. fireStateUpdated walks all of them.
     */
    private static final Collection REGISTRED_ACTION_ADAPTORS = new ArrayList(9);

    /**
     * Holds the menu action whose delegate, selection and IAction are read and updated; if it is
     * null, updateState does nothing.
     */
    private final BaseMenuAction m_menuAction;
    
    /**
     * With no delegate, the item is enabled. With an editor file, the delegate sees only that
     * file. With no file but a selection, the delegate sees the selection. With neither, the item
     * is enabled. A TeamException disables it.
     */
    protected void updateState() {
        if (this.m_menuAction == null) {
            return;
        }
        boolean enabled;
        try {
            IEnableActionDelegate delegate = this.m_menuAction.getDelegate();
            if (delegate != null) {
                IFile file = this.m_menuAction.getActiveFile();
                if (file != null) {
                    //reset the selection because if the foucs is in the editor the
                    // selection is not up to date!
                    delegate.selectionChanged(this.m_menuAction.getAdaptor(), new StructuredSelection(file));
                    enabled = delegate.isEnabled();
                } else {
                    // Uses the selection last stored by BaseMenuAction.selectionChanged.
                    if (this.m_menuAction.getSelection() != null) {
                        delegate.selectionChanged(this.m_menuAction.getAdaptor(), this.m_menuAction.getSelection());
                        enabled = delegate.isEnabled();
                    }else {
                        enabled = true;
                    }
                }
            } else {
                enabled = true;
            }
        } catch (TeamException e) {
            // A TeamException raised by the delegate's selectionChanged or isEnabled disables the
            // item.
            enabled = false;
        }
        // This has no effect until BaseMenuAction has remembered an IAction through setAction.
        this.m_menuAction.setActionEnabled(enabled);
    }
    
    public IEditorPart getActiveEditor() {
        // Returns null when no page is active, which getActiveFile treats as having no editor
        // file.
        return getActivePage() == null ? null : getActivePage().getActiveEditor();
    }

    public void partActivated(IWorkbenchPart part) {
        super.partActivated(part);
        // Only editor parts change getActiveFile, so activating a view does not trigger a
        // re-check.
        if (part instanceof IEditorPart) {
            updateState();
        }
    }

    public void partClosed(IWorkbenchPart part) {
        super.partClosed(part);
        if (part instanceof IEditorPart) {
            updateState();
        }
    }

    public void dispose() {
        // Leaves the registry before the base class disposes, so fireStateUpdated stops reaching
        // this adaptor.
        REGISTRED_ACTION_ADAPTORS.remove(this);
        super.dispose();
    }

    public static void fireStateUpdated() {
        for (Iterator it = REGISTRED_ACTION_ADAPTORS.iterator(); it.hasNext();) {
            ((ActionAdaptor) it.next()).updateState();
        }
    }
    
    protected ActionAdaptor(String disabledTemplateID, IWorkbenchWindow window, BaseMenuAction action) {
        super(disabledTemplateID, window);
        this.m_menuAction = action;
        // The adaptor is registered as soon as it is built, before init attaches it to the page
        // and part service.
        REGISTRED_ACTION_ADAPTORS.add(this);
    }
}
