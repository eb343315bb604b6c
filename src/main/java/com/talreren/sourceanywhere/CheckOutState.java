package com.talreren.sourceanywhere;

/**
 * One file of a check-out state query (command 68): path is the server path. The reply fills
 * exists, checkedOutByMe (checked out by this user), latestVersion and checkedOutVersion.
 */
class CheckOutState
{
	String path = "";

	boolean exists;
	boolean checkedOutByMe;
	int latestVersion;
	int checkedOutVersion;
}
