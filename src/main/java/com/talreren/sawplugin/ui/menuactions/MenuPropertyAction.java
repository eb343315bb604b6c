package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;
import com.talreren.sawplugin.ui.actions.PropertyAction;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * 
 * configuration property action
 *
 */
public class MenuPropertyAction extends BaseMenuAction {

    /**
     * This delegate backs the configuration menu entry. The adaptor string is the
     * disabled-template id passed to ActionAdaptor.
     */
    protected IEnableActionDelegate createDelegate() {
        return new PropertyAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.property", window, this); //$NON-NLS-1$
    }
}
