/*
 * Carries an item name, a comment and three change flags. The name starts as "$/", the comment
 * empty and every flag false.
 */
package com.talreren.sourceanywhere;

public class RemoteItem
{
	public String name;

	public boolean isContentChanged;
	public boolean isReadOnly;
	public boolean isChanged;
	
	public String comment;

	public RemoteItem()
	{
		name             = "$/";
		comment          = "";

		isContentChanged = false;
		isReadOnly       = false;
		isChanged        = false;
	}
}
