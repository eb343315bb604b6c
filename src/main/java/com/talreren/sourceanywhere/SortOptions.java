/*
 * Integer codes, 0 to 3, choosing the sort key: name, user, date-time or checkout folder.
 */
package com.talreren.sourceanywhere;

public interface SortOptions {

    final static public int m_iSortByName = 0;
    final static public int m_iSortByUser = 1;
    final static public int m_iSortByDatatime = 2;
    final static public int m_iSortByCheckoutFolder = 3;
}
