package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;
import com.talreren.sawplugin.ui.actions.ReplaceCompareAction;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for ReplaceCompareAction. The string is the disabled-template id passed to
 * ActionAdaptor.
 */
public class MenuCompareAction extends BaseMenuAction {

    protected IEnableActionDelegate createDelegate() {
        return new ReplaceCompareAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.compare", window, this); //$NON-NLS-1$
    }
}
