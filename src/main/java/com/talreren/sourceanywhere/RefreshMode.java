/*
 * Integer codes for when automatic refresh happens: only the first time, every time, or never.
 */
package com.talreren.sourceanywhere;

public class RefreshMode {
    public final static int AutoRefreshOnlyFirstTime = 0;
    public final static int AutoRefreshEveryTime = 1;
    public final static int NeverRefresh = 2;
}
