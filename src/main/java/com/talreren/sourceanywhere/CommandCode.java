package com.talreren.sourceanywhere;

class CommandCode
{
	public static final byte CODE_1  = 1;
	public static final byte CODE_2  = 2;
	public static final byte CODE_3  = 3;
	public static final byte CODE_4  = 4;
	public static final byte CODE_5  = 5;
	public static final byte CODE_6  = 6;
	public static final byte CODE_7  = 7;
	public static final byte CODE_8  = 8;
	public static final byte CODE_9  = 9;
	public static final byte CODE_16 = 16;
	public static final byte CODE_17 = 17;
	public static final byte CODE_18 = 18;
	public static final byte CODE_19 = 19;
	public static final byte CODE_20 = 20;
	public static final byte CODE_21 = 21;
	public static final byte CODE_22 = 22;
	public static final byte CODE_23 = 23;
	public static final byte CODE_24 = 24;
	public static final byte CODE_25 = 25;
	public static final byte CODE_32 = 32;
	public static final byte CODE_33 = 33;
	public static final byte CODE_34 = 34;
	public static final byte CODE_35 = 35;
	public static final byte CODE_36 = 36;
	public static final byte CODE_37 = 37;
	public static final byte CODE_38 = 38;
	public static final byte CODE_39 = 39;
	public static final byte CODE_40 = 40;
	public static final byte CODE_42 = 42;
	public static final byte CODE_43 = 43;
	public static final byte CODE_44 = 44;
	public static final byte CODE_48 = 48;
	public static final byte CODE_49 = 49;
	public static final byte CODE_50 = 50;
	public static final byte CODE_51 = 51;
	public static final byte CODE_52 = 52;
	public static final byte CODE_53 = 53;
	public static final byte CODE_54 = 54;
	public static final byte CODE_56 = 56;
	public static final byte CODE_58 = 58;
	public static final byte CODE_59 = 59;
	public static final byte CODE_60 = 60;
	public static final byte CODE_61 = 61;
	public static final byte CODE_62 = 62;
	public static final byte CODE_64 = 64;
	public static final byte CODE_65 = 65;
	public static final byte CODE_66 = 66;
	public static final byte CODE_67 = 67;
	public static final byte CODE_68 = 68;
	public static final byte CODE_69 = 69;
	public static final byte CODE_70 = 70;
	public static final byte CODE_71 = 71;
	public static final byte CODE_72 = 72;
	public static final byte CODE_73 = 73;
	public static final byte CODE_80 = 80;
	public static final byte CODE_81 = 81;
	public static final byte CODE_96 = 96;
	public static final byte CODE_97 = 97;
		
	private CommandCode()
	{
		
	}
}
