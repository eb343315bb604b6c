package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.CheckInAction;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for CheckInAction. The string is the disabled-template id passed to
 * ActionAdaptor.
 */
public class MenuCheckInAction extends BaseMenuAction {
    
    protected IEnableActionDelegate createDelegate() {
        return new CheckInAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.checkin", window, this); //$NON-NLS-1$
    }
}
