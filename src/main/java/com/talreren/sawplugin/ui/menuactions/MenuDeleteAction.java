package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.DeleteAction;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for DeleteAction. The string is the disabled-template id passed to
 * ActionAdaptor.
 */
public class MenuDeleteAction extends BaseMenuAction {
    
    protected IEnableActionDelegate createDelegate() {
        return new DeleteAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.delete", window, this); //$NON-NLS-1$
    }
}
