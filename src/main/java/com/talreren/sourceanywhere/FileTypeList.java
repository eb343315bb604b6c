package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * Customized list, store only FileType.
 *
 */
class FileTypeList extends ArrayList {
    /* (non-Javadoc)
     * @see java.util.ArrayList#add(int, java.lang.Object)
     */
    public void add(int index, Object o) {
        // Anything but a FileType, null included, is ignored without an exception.
        if(!(o instanceof FileType))
            return;
        super.add(index, o);
    }
    
    /* (non-Javadoc)
     * @see java.util.ArrayList#add(java.lang.Object)
     */
    public boolean add(Object o) {
        if(!(o instanceof FileType))
            return false;
        return super.add(o);
    }
    
    public Object set(int index, Object element) {
        // A rejected element leaves the slot unchanged and null is returned.
        if(!(element instanceof FileType))
            return null;
        return super.set(index, element);
    }
}
