package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The paths whose source control status is asked for.
 */
public class PathStatusList extends ArrayList {
    /* (non-Javadoc)
     * @see java.util.ArrayList#add(int, java.lang.Object)
     */
    public void add(int index, Object o) {
        // Anything but a PathStatus, null included, is ignored without an exception.
        if(!(o instanceof PathStatus))
            return;
        super.add(index, o);
    }
    
    /* (non-Javadoc)
     * @see java.util.ArrayList#add(java.lang.Object)
     */
    public boolean add(Object o) {
        if(!(o instanceof PathStatus))
            return false;
        return super.add(o);
    }
    
    public Object set(int index, Object element) {
        // A rejected element leaves the slot unchanged and null is returned.
        if(!(element instanceof PathStatus))
            return null;
        return super.set(index, element);
    }
}
