package com.talreren.sawplugin.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * This class caches the {@link ResourceStatus} of resources so that a status
 * is created only once per resource.
 */
public final class ResourceStatusCache
{

    final Map cache = new HashMap();

    /**
     * Synchronized so that concurrent callers get the same status object for a resource instead of
     * two.
     */
    public synchronized ResourceStatus getStatus( final IResource resource )
    {
        ResourceStatus status = ( ResourceStatus ) cache.get( resource );
        if( status != null )
            return status;

        status = new ResourceStatus( resource );

        cache.put( resource, status );
        return status;
    }

    /**
     * Removes the resource and, because visit returns true, all of its descendants. Synchronized
     * like getStatus, since both change the same map.
     */
    public synchronized void removeTree( final IResource resource )
    {
        try
        {
            resource.accept( new IResourceVisitor()
            {

                public boolean visit( final IResource resource ) throws CoreException
                {
                    cache.remove( resource );
                    return true;
                }

            } );
        }
        catch( final CoreException ce )
        {
            // On failure the error is printed, and entries already visited stay removed.
            ce.printStackTrace();
        }
    }

}
