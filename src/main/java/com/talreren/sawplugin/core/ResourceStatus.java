/*
 * Keeps a mutable dirty flag and label for one workspace resource. Equality and hashing come from
 * the resource alone, so statuses can serve as keys that ignore their changing state.
 */
package com.talreren.sawplugin.core;

import com.talreren.sawplugin.ui.UiUtils;

import org.eclipse.core.resources.IResource;

/**
 * This class {@link ResourceStatus} holds information regarding to the team
 * status of a given resource. More specifically, it is a wrapper to wrap a
 * dirty state and a label
 */
public final class ResourceStatus
{
    private boolean dirty = false;
    /**
     * Starts empty, so hasLabel is false until setLabel gives a non-empty text.
     */
    private String label = "";

    protected final IResource resource;

    public ResourceStatus( final IResource resource )
    {
        this.resource = resource;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel( final String label )
    {
        this.label = label;
    }

    public void setDirty( final boolean dirty )
    {
        this.dirty = dirty;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public IResource getResource()
    {
        return resource;
    }

    @Override
    public int hashCode()
    {
        return resource.hashCode();
    }

    @Override
    public boolean equals( final Object other )
    {
        if( other instanceof ResourceStatus == false )
            return false;

        return resource.equals( ( ( ResourceStatus ) other ).resource );
    }

    public boolean hasLabel()
    {
        return label.compareToIgnoreCase( "" ) != 0;
    }

    /**
     * Compares case-insensitively with the provider's user name as given by UiUtils.getUsername:
     * for user ann, the labels ANN and Ann... match, while ann. or an empty label do not.
     */
    public boolean matchesProviderLabel( final SAWPluginProvider provider )
    {
        if( label.compareToIgnoreCase( "" ) == 0 )
            return false;

        final String username = UiUtils.getUsername( provider );
        if( label.compareToIgnoreCase( username ) == 0 )
            return true;

        if( label.compareToIgnoreCase( username + "..." ) == 0 )
            return true;

        return false;
    }
}
