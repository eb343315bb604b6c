/*
 * Holds a key string and a value string in package-private fields that the constructor leaves
 * null.
 */
package com.talreren.sourceanywhere;

public class StringPair
{
	public StringPair()
	{
		
	}
	
	String key;
	String value;
}
