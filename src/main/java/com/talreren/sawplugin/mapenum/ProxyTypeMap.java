/*
 * Pairs the codes 0 to 3 with the same indexes in a static four-column table that map() fills, and
 * findValue and findKey search it in either direction.
 */
package com.talreren.sawplugin.mapenum;

public class ProxyTypeMap {
	// Row 0 holds the registered codes, row 1 the index each code maps to.
	public static int[][] map = new int[2][4];

	/**
	 * Any code outside 0 to 3 is ignored. Each known code writes only its own column.
	 */
	public static void register(int key) {
		if (key == 0) {
			map[0][0] = key;
			map[1][0] = 0;
		} else {
			if (key == 1) {
				map[0][1] = key;
				map[1][1] = 1;
			} else {
				if (key == 2) {
					map[0][2] = key;
					map[1][2] = 2;
				} else {
					if (key == 3) {
						map[0][3] = key;
						map[1][3] = 3;
					}
				}
			}
		}
	}

	/**
	 * The scan covers all four columns and returns -1 on a miss. Before map() runs, a key of 0
	 * matches column 0 and returns 0.
	 */
	public static int findValue(int key) {
		for (int i = 0; i < 4; i++) {
			if (key == map[0][i])
				return map[1][i];
		}

		return -1;
	}

	public static int findKey(int value) {
		for (int i = 0; i < 4; i++) {
			if (value == map[1][i])
				return map[0][i];
		}

		return -1;
	}

	public static void map() {
		register(0);
		register(1);
		register(2);
		register(3);
	}
}
