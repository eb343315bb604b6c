/*
 * Defines result codes as interface constants, so any class that implements ErrorCodes can use the
 * names unqualified.
 */
package com.talreren.sourceanywhere;

public interface ErrorCodes
{
	/**
	 * Zero means success, which matches the resultCode 0 that the reply record classes use for
	 * success.
	 */
	public static final int ESAW_SUCCESS = 0;
	/**
	 * The logical codes start one above this base. The first real code is 30002, and the next free
	 * value after the list is 30027. The 30000 range stays apart from the 11000 values of
	 * ResponseStatus and the 11300 values of ProtocolCodes.
	 */
	public static final int ESAW_LOGICAL_BASE = 30001;

	public static final int ESAW_FILEORPROJECTNOTFOUND = 30002;
	public static final int ESAW_LOCALDIRECTORYNOTFOUND = 30003;
	public static final int ESAW_LOCALFILENOTFOUND = 30004;
	public static final int ESAW_LOCALPATHTOOLONG = 30005;
	public static final int ESAW_CREATEPROJECTFAILED = 30006;
	public static final int ESAW_CREATELOCALDIRECTORYFAILED = 30007;
	public static final int ESAW_MERGEFILEFAILED = 30008;
	public static final int ESAW_GETLOCALFILETIMEFAILED = 30009;
	public static final int ESAW_GETCHECKSUMFAILED = 30010;
	public static final int ESAW_FILEORPROJECTEXISTS = 30011;
	public static final int ESAW_LOCALDIRECTORYEXISTS = 30012;
	public static final int ESAW_CANNOTRENAMEROOT = 30013;
	public static final int ESAW_CANNOTMOVEROOT = 30014;
	public static final int ESAW_TEMPDIRECTORYNOTAVAILABLE = 30015;
	public static final int ESAW_CANCELED = 30016;
	public static final int ESAW_LOCALDIRECTORYCANNOTBEADDED = 30017;
	public static final int ESAW_FILETYPEEXCLUDEDBYSERVER = 30018;
	public static final int ESAW_CHECKINFILENOTCHECKEDOUTBYYOU = 30019;
	public static final int ESAW_FILEALREADYCHECKEDOUT = 30020;
	public static final int ESAW_CHECKOUTPINNEDFILE = 30021;
	public static final int ESAW_SYSBUSY = 30022;
	public static final int ESAW_SHAREPROJECTDESCENDANT = 30023;
	public static final int ESAW_PROJECTNAMEINVALID = 30024;
	public static final int ESAW_READLOCALCACHEFILEFAILED = 30025;
	public static final int ESAW_WRITELOCALCACHEFILEFAILED = 30026;
}
