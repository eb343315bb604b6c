/*
 * Names a set of integer status values from 7 down to -29. Each name simply carries its own
 * number, and the private constructor prevents instances.
 */
package com.talreren.sourceanywhere;

class StatusCodes
{
	/**
	 * The declaration order differs from the numeric order, with 0 first and then 7 down to 1.
	 * Only the values matter, so the order has no effect.
	 */
	public static final int STATUS_0  = 0;
	public static final int STATUS_7  = 7;
	public static final int STATUS_6  = 6;
	public static final int STATUS_5  = 5;
	public static final int STATUS_4  = 4;
	public static final int STATUS_3  = 3;
	public static final int STATUS_2  = 2;
	public static final int STATUS_1  = 1;
	/**
	 * The negative values run without gaps from -1 to -29, so a new negative code would continue
	 * at -30.
	 */
	public static final int STATUS_NEG_1  = -1;
	public static final int STATUS_NEG_2  = -2;
	public static final int STATUS_NEG_3  = -3;
	public static final int STATUS_NEG_4  = -4;
	public static final int STATUS_NEG_5  = -5;
	public static final int STATUS_NEG_6  = -6;
	public static final int STATUS_NEG_7  = -7;
	public static final int STATUS_NEG_8  = -8;
	public static final int STATUS_NEG_9  = -9;
	public static final int STATUS_NEG_10 = -10;
	public static final int STATUS_NEG_11 = -11;
	public static final int STATUS_NEG_12 = -12;
	public static final int STATUS_NEG_13 = -13;
	public static final int STATUS_NEG_14 = -14;
	public static final int STATUS_NEG_15 = -15;
	public static final int STATUS_NEG_16 = -16;
	public static final int STATUS_NEG_17 = -17;
	public static final int STATUS_NEG_18 = -18;
	public static final int STATUS_NEG_19 = -19;
	public static final int STATUS_NEG_20 = -20;
	public static final int STATUS_NEG_21 = -21;
	public static final int STATUS_NEG_22 = -22;
	public static final int STATUS_NEG_23 = -23;
	public static final int STATUS_NEG_24 = -24;
	public static final int STATUS_NEG_25 = -25;
	public static final int STATUS_NEG_26 = -26;
	public static final int STATUS_NEG_27 = -27;
	public static final int STATUS_NEG_28 = -28;
	public static final int STATUS_NEG_29 = -29;
		
	private StatusCodes()
	{
		
	}
}
