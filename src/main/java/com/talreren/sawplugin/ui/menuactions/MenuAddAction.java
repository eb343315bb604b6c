package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.AddAction;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for AddAction. The string is the disabled-template id passed to ActionAdaptor.
 */
public class MenuAddAction extends BaseMenuAction {

    protected IEnableActionDelegate createDelegate() {
        return new AddAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.add", window, this); //$NON-NLS-1$
    }
}
