package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.CheckOutAction;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for CheckOutAction. The string is the disabled-template id passed to
 * ActionAdaptor.
 */
public class MenuCheckOutAction extends BaseMenuAction {
    
    protected IEnableActionDelegate createDelegate() {
        return new CheckOutAction();
    }
        
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.checkout", window, this); //$NON-NLS-1$
    }
}
