package com.talreren.sawplugin.mapenum;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.IntUnaryOperator;

import org.junit.jupiter.api.Test;

class CodeMapTest
{
	/**
	 * The Options page adds each combo's items with findValue(code) as the position, in the order
	 * below, and saves findKey(selection). So each code must take the next position, and that
	 * position must give the same code back.
	 */
	@Test
	void eachComboCodeTakesTheNextPositionAndIsSavedBack()
	{
		CheckInUnchangedMap.map();
		ConnectionTypeMap.map();
		LineTerminatorMap.map();
		ProxyTypeMap.map();
		DateTimeSourceMap.map();
		ReplaceWritableMap.map();
		// check in unchanged files: Ask, Undo Check Out, Check In
		check(new int[] { 1, 3, 2 }, CheckInUnchangedMap::findValue, CheckInUnchangedMap::findKey);
		// connection type: Local, Broad Band, Narrow Band
		check(new int[] { 0, 1, 2 }, ConnectionTypeMap::findValue, ConnectionTypeMap::findKey);
		// end of line: Windows, Mac, Unix
		check(new int[] { 2, 0, 1 }, LineTerminatorMap::findValue, LineTerminatorMap::findKey);
		// proxy type: None, Socks4, Socks5, Http
		check(new int[] { 0, 1, 2, 3 }, ProxyTypeMap::findValue, ProxyTypeMap::findKey);
		// date/time of local files: Current, Modification, Check In
		check(new int[] { 0, 1, 2 }, DateTimeSourceMap::findValue, DateTimeSourceMap::findKey);
		// replace writable: Ask, Replace, Skip, Merge
		check(new int[] { 1, 2, 3, 4 }, ReplaceWritableMap::findValue, ReplaceWritableMap::findKey);
		// a stored code that no item has gives no position
		assertEquals(-1, ProxyTypeMap.findValue(4));
	}

	private static void check(int[] codes, IntUnaryOperator findValue, IntUnaryOperator findKey)
	{
		for (int i = 0; i < codes.length; i++)
		{
			assertEquals(i, findValue.applyAsInt(codes[i]));
			assertEquals(codes[i], findKey.applyAsInt(i));
		}
	}
}
