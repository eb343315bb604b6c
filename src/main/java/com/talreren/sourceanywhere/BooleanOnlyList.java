/*
 * Keeps a list of Booleans by silently dropping anything else: indexed insert does nothing, append
 * returns false, and set returns null without changing the list.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * only Boolean Object allowed.
 */
public class BooleanOnlyList extends ArrayList {

    @Override
    public void add(int index, Object element) {
        if (!(element instanceof Boolean)) {
            return;
        }
        super.add(index, element);
    }

    public boolean add(Object e) {
        if (!(e instanceof Boolean)) {
            return false;
        }
        return super.add(e);
    }

    public Object set(int index, Object element) {
        if (!(element instanceof Boolean)) {
            return null;
        }

        return (Boolean) super.set(index, element);
    }

}
