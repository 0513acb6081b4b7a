package com.callaria.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextUtilTest {

	@Test
	public void replaceHolderAndSplitFollowCallerRules() {
		// Names other than "name" are returned as the original placeholder.
		TextUtil.HolderHandler handler = new TextUtil.HolderHandler() {
			@Override
			public String dealHolder(String holder) {
				// like IbatisInstanceDao: an unknown holder is given back unchanged
				return "name".equals(holder) ? "R1" : "${" + holder + "}";
			}
		};
		// replaced text is not scanned again; an unclosed "${" is kept as it is
		assertEquals("R1-${ip}/x ${open", TextUtil.replaceHolder("${name}-${ip}/x ${open", "${", "}", handler));

		// delimiters are literal, not regex; empty items are dropped
		assertArrayEquals(new String[] { "a$^$1", "b$^$2" }, TextUtil.split("a$^$1$?$b$^$2$?$", "$?$"));
		// The last item needs no trailing delimiter.
		assertArrayEquals(new String[] { "b", "2" }, TextUtil.split("b$^$2", "$^$"));
		// "++" leaves an empty item between the two, and it is dropped like the trailing one.
		assertArrayEquals(new String[] { "x", "y" }, TextUtil.split("x++y+", "+"));
	}
}
