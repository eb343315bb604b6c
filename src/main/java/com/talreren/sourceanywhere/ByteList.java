/*
 * Restricts an ArrayList to Byte elements: add and set drop any other value, null included,
 * without throwing.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

public class ByteList extends ArrayList {
    public void add(int index, Object o) {
        if (!(o instanceof Byte))
            return;
        super.add(index, o);
    }

    public boolean add(Object o) {
        if (!(o instanceof Byte))
            return false;
        return super.add(o);
    }

    public Object set(int index, Object element) {
        // A rejected element returns null and leaves the slot unchanged.
        if (!(element instanceof Byte))
            return null;
        return (Byte) super.set(index, element);
    }
}
