/*
 * Pairs the codes 1, 3 and 2 with the indexes 0, 1 and 2 in a static two-row table that map()
 * fills, and findValue and findKey search that table in either direction.
 */
package com.talreren.sawplugin.mapenum;

public class CheckInUnchangedMap {
	// Row 0 holds the registered codes, row 1 the index each code maps to.
	public static int[][] map = new int[2][3];

	public static void register(int key) {
		if (key == 1) {
			map[0][0] = key;
			map[1][0] = 0;
		} else {
			if (key == 3) {
				map[0][1] = key;
				map[1][1] = 1;
			} else {
				if (key == 2) {
					map[0][2] = key;
					map[1][2] = 2;
				}
			}
		}
	}

	/**
	 * Before map() runs, both rows are zero, so a key of 0 returns 0. After it runs, findValue(3)
	 * returns 1, and an unregistered key returns -1.
	 */
	public static int findValue(int key) {
		for (int i = 0; i < 3; i++) {
			if (key == map[0][i])
				return map[1][i];
		}

		return -1;
	}

	public static int findKey(int value) {
		for (int i = 0; i < 3; i++) {
			if (value == map[1][i])
				return map[0][i];
		}

		return -1;
	}

	public static void map() {
		register(1);
		register(3);
		register(2);
	}
}
