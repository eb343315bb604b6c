package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.HistoryAction;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for HistoryAction. The string is the disabled-template id passed to
 * ActionAdaptor.
 */
public class MenuHistoryAction extends BaseMenuAction {
    
    protected IEnableActionDelegate createDelegate() {
        return new HistoryAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.history", window, this); //$NON-NLS-1$
    }
}
