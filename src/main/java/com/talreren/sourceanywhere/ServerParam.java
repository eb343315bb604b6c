package com.talreren.sourceanywhere;

/**
 * A named parameter sent with a check-in.
 */
class ServerParam
{
	String name = "";
	int value;
}
