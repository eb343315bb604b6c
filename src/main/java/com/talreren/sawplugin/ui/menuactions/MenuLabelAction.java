package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;
import com.talreren.sawplugin.ui.actions.LabelAction;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Menu entry for LabelAction. The string is the disabled-template id passed to ActionAdaptor.
 */
public class MenuLabelAction extends BaseMenuAction {
    
    protected IEnableActionDelegate createDelegate() {
        return new LabelAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.label", window, this); //$NON-NLS-1$
    }
}
