/*
 * Guards StringUtils.replaceAll against never-ending loops when the replacement contains the
 * search or the search is empty.
 */
package com.talreren.sourceanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class StringUtilsTest
{
	@Test
	void replaceAllEndsWhenTheReplacementHoldsTheSearchOrTheSearchIsEmpty()
	{
		// The preemptive timeout fails a hung call instead of stalling the build.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertEquals("a..b..c", StringUtils.replaceAll("a.b.c", ".", ".."));
			assertEquals("abc", StringUtils.replaceAll("abc", "", "x"));
		});
	}
}
