/*
 * Restricts an ArrayList to ProjectState elements: both add overloads and set silently ignore any
 * other value, null included, instead of throwing. Only these overrides check the type.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The list of projects, used internally.
 *
 */
class ProjectStateList extends ArrayList {
    /* (non-Javadoc)
     * @see java.util.ArrayList#add(int, java.lang.Object)
     */
    public void add(int index, Object o) {
        if(!(o instanceof ProjectState))
            return;
        super.add(index, o);
    }
    
    /* (non-Javadoc)
     * @see java.util.ArrayList#add(java.lang.Object)
     */
    public boolean add(Object o) {
        // Returning false lets a caller tell a rejected value from a stored one.
        if(!(o instanceof ProjectState))
            return false;
        return super.add(o);
    }
    
    public Object set(int index, Object element) {
        // On rejection this returns null and leaves the element at index unchanged.
        if(!(element instanceof ProjectState))
            return null;
        return super.set(index, element);
    }

}
