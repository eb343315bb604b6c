/*
 * A menu entry for undo-checkout that can ask the user to confirm before running. The
 * "confirmUndoCheckout" preference is read in the constructor and cached in confirmEnabled, and a
 * property listener keeps that value current. run opens a confirmation dialog only when the flag
 * is set, and hands over to the base run only if the user confirms. dispose removes the listener
 * before the base class disposes the adaptor.
 */
package com.talreren.sawplugin.ui.menuactions;

import com.talreren.sawplugin.SAWPlugin;
import com.talreren.sawplugin.ui.actions.IEnableActionDelegate;
import com.talreren.sawplugin.ui.actions.UndoCheckOutAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbenchWindow;

public class MenuUndoCheckOutAction extends BaseMenuAction {

    /**
     * This mirrors the "confirmUndoCheckout" preference and is kept current by the listener added
     * in the constructor and removed in dispose.
     */
    protected boolean confirmEnabled;
    
    /**
     * The listener is kept in a field so dispose can remove the same instance it added.
     */
    private IPropertyChangeListener listener;
    
    public void run(IAction action) {
        boolean ok = false;
        if (confirmEnabled) {
            // Prompt the user
            ok = MessageDialog.openConfirm(SAWPlugin.getSharedInstance().getActiveShell2(),
                    "undo.checkout.meny.title", "undo.checkout.meny.message");
            // On cancel, neither the delegate nor fireStateUpdated runs.
            if (!ok)
                return;
        }
        
        super.run(action);
    }
    
    /**
     * The base constructor runs first and calls createDelegate, so createDelegate must not depend
     * on anything set here.
     */
    public MenuUndoCheckOutAction() {
        //read the setting
        IPreferenceStore store = SAWPlugin.getSharedInstance().getPreferenceStore();
        this.confirmEnabled = store.getBoolean("confirmUndoCheckout");
        
        listener = new IPropertyChangeListener() {
            
            public void propertyChange(PropertyChangeEvent event) {
                String name = event.getProperty();
                // The store notifies about every property, and this listener ignores all of them
                // except this one.
                if (!name.equals("confirmUndoCheckout"))
                    return;
                
                IPreferenceStore store = SAWPlugin.getSharedInstance().getPreferenceStore();
                // Reads the value again from the store instead of converting the event's new
                // value.
                confirmEnabled = store.getBoolean("confirmUndoCheckout");
            }
        };
        store.addPropertyChangeListener(listener);
    }
    
    public void dispose() {
        SAWPlugin.getSharedInstance().getPreferenceStore().removePropertyChangeListener(listener);
        super.dispose();
    }
    
    protected IEnableActionDelegate createDelegate() {
        return new UndoCheckOutAction();
    }
    
    protected ActionAdaptor createAdaptor(IWorkbenchWindow window) {
        return new ActionAdaptor("com.talreren.sawplugin.ui.menuaction.undocheckout", window, this); //$NON-NLS-1$
    }
}
