/*
 * Pairs the codes 2, 0 and 1 with the indexes 0, 1 and 2 in a static two-row table that map()
 * fills, and lookups search it in either direction.
 */
package com.talreren.sawplugin.mapenum;

public class LineTerminatorMap {
	// Row 0 holds the registered codes, row 1 the index each code maps to.
	public static int[][] map = new int[2][3];

	public static void register(int key) {
		if (key == 2) {
			map[0][0] = key;
			map[1][0] = 0;
		} else {
			if (key == 0) {
				map[0][1] = key;
				map[1][1] = 1;
			} else {
				if (key == 1) {
					map[0][2] = key;
					map[1][2] = 2;
				}
			}
		}
	}

	/**
	 * After map(), findValue(0) returns 1 and findValue(2) returns 0. Before map(), every cell is
	 * zero, so findValue(0) returns 0.
	 */
	public static int findValue(int key) {
		for (int i = 0; i < 3; i++) {
			if (key == map[0][i])
				return map[1][i];
		}

		return -1;
	}

	/**
	 * After map(), findKey(2) returns 1 and findKey(0) returns 2.
	 */
	public static int findKey(int value) {
		for (int i = 0; i < 3; i++) {
			if (value == map[1][i])
				return map[0][i];
		}

		return -1;
	}

	public static void map() {
		register(2);
		register(0);
		register(1);
	}
}
