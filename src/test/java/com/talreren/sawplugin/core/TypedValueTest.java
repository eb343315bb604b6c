/*
 * Checks that set gives a TypedValue the kind and fields passed to it, not the ones its
 * constructor got.
 */
package com.talreren.sawplugin.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TypedValueTest
{
	@Test
	void aNewKindGetsTheFieldsGivenWithIt()
	{
		TypedValue value = new TypedValue(TypedValue.PairKind, "a", "b", "c", "d");
		value.set(TypedValue.TripleKind, "e", "f", "g", "h");
		assertEquals("efgh", value.getFirst() + value.getSecond() + value.getThird() + value.getFourth());

		value = new TypedValue(TypedValue.EmptyKind, null, null, null, null);
		// The four getters join to "ij" here, so with SingleKind the third and fourth fields add
		// no text.
		value.set(TypedValue.SingleKind, "i", "j", "k", "l");
		assertTrue(value.isAssigned());
		assertEquals("ij", value.getFirst() + value.getSecond() + value.getThird() + value.getFourth());
	}
}
