/*
 * Three int mode constants; the private constructor stops instances.
 */
package com.talreren.sourceanywhere;

public class Modes {
	public static final int MODE_NONE = 0;
	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	private Modes() {}
}
