/*
 * Provides literal text replacement, of every occurrence or of the first only, without regular
 * expressions.
 */
package com.talreren.sourceanywhere;

public class StringUtils
{
	public static String replaceAll(String text, String searchString, String replacement)
	{
		// An empty search string returns the text unchanged. String.replace with an empty target
		// would instead insert the replacement between every character.
		if (searchString.length() == 0)
			return text;

		return text.replace(searchString, replacement);
	}

	public static String replaceOnce(String text, String searchString, String replacement)
	{
		// Only the first match is replaced. Example: "a.b.c" with "." and "/" gives "a/b.c". An
		// empty search string matches at index 0, so the replacement is put in front.
		if (text.indexOf(searchString) == -1)
		{
			return text;
		}
		int index = text.indexOf(searchString);
		int length = searchString.length();
		StringBuffer stringBuffer = new StringBuffer(text.substring(0, index));
		stringBuffer.append(replacement);
		stringBuffer.append(text.substring(index + length));
		
		return stringBuffer.toString();
	}
}
