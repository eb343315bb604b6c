/*
 * Shared base for the plugin's team actions. It decides enablement from the current selection,
 * checks that the selection maps to a single provider, and routes TeamAction's execute to each
 * action's run. Subclasses refine enablement per resource through isEnabled(resource, provider),
 * which also lets them keep that provider for run.
 */
package com.talreren.sawplugin.ui.actions;

import com.talreren.sawplugin.core.SAWPluginProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.IAction;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.internal.ui.actions.TeamAction;

public abstract class BaseAction extends TeamAction
{

    public BaseAction()
    {

    }

    /**
     * Counts the provider keys of the selection and stops at the second one, returning true only
     * for exactly one. Example: files from two shared projects give two keys and false, while a
     * selection with no provider gives none and also false. Any exception yields false too.
     */
    public boolean isSelectedUniqueProject()
    {
        try
        {
            Map map = getProviderMapping(super.getSelectedResources());
            Set set = map.keySet();
            int i = 0;
            for (Iterator iterator = set.iterator(); iterator.hasNext();)
            {
                iterator.next();

                i++;
                if(i > 1)
                    return false;
            }

            if(i != 1)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Every selected resource must not be ignored, must have a provider and must pass the subclass
     * check. An empty selection disables the action, and on a TeamException the result is left to
     * TeamAction.isEnabledForException.
     */
    public boolean isEnabled()
    {
        IResource resources[] = getSelectedResources();
        if(resources.length == 0)
            return false;

        for(int i = 0; i < resources.length; i++)
        {
            IResource resource = resources[i];
            if(SAWPluginProvider.isIgnoredFile(resource))
                return false;

            SAWPluginProvider provider = SAWPluginProvider.getProvider(resource);
            if(provider == null)
                return false;

            try
            {
                if(!isEnabled(resource, provider))
                    return false;
            }
            catch (TeamException e)
            {
                return isEnabledForException(e);
            }
        }
        return true;
    }

    /**
     * TeamAction runs the action through execute; the job itself stays in each action's run.
     */
    protected void execute(IAction action)
    {
        run(action);
    }

    /**
     * Default accepts every resource.
     */
    protected boolean isEnabled(IResource resource, SAWPluginProvider pluginprovider) throws TeamException {
        return true;
    }

    protected IResource[] getSelectedResources()
    {
        return super.getSelectedResources();
    }
}
