package com.talreren.sawplugin.ui.actions;

import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IEditorActionDelegate;

/**
 * This is a interface for the dynamic enablement of actions.
 */

public interface IEnableActionDelegate extends IActionDelegate, IEditorActionDelegate{
	
	/**
	 * Returns whether the receiver's action should be enabled or disabled.
	 * @return True if actions are to be enabled, false otherwise.
	 */	
	public boolean isEnabled() throws TeamException; 	
}
