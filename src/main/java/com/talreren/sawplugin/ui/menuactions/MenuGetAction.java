package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.GetAction;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for GetAction. The string is the disabled-template id passed to ActionAdaptor.
 */
public class MenuGetAction extends BaseMenuAction {

    protected IEnableActionDelegate createDelegate() {
        return new GetAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.get", window, this); //$NON-NLS-1$
    }
}
