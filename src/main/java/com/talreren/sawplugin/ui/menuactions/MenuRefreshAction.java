package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;
import com.talreren.sawplugin.ui.actions.RefreshAction;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for RefreshAction. The string is the disabled-template id passed to
 * ActionAdaptor.
 */
public class MenuRefreshAction extends BaseMenuAction {
    
    protected IEnableActionDelegate createDelegate() {
        return new RefreshAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.refresh", window, this); //$NON-NLS-1$
    }
}
