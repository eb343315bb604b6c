/*
 * Three integer mode codes, 0 to 2, held in a class that cannot be instantiated.
 */
package com.talreren.sourceanywhere;

public class ModeOption {
    public final static int FirstMode = 0;
    public final static int SecondMode = 1;
    public final static int ThirdMode = 2;

    private ModeOption() {
    }
}
