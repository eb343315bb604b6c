/*
 * Decides whether a single resource qualifies for an action's operation.
 */
package com.talreren.sawplugin.ui.actions;

import org.eclipse.core.resources.IResource;

public interface ResourceFilter {
	public boolean isValid(IResource resource);
}
