/*
 * Checks how CmdLineParams reads name=value arguments after a start index. Names match regardless
 * of case, a value is split at the first equals sign, a later duplicate wins, and a non-numeric
 * integer falls back to its default.
 */
package com.callaria.coredb.cmdtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CmdLineParamsTest {

	@Test
	public void parsesNameValuePairs() {
		// "noequals" has no equals sign and so gives no value. "COUNT=3" overrides "count=1", and
		// "size=x" is not a number, so the default 7 comes back.
		CmdLineParams p = new CmdLineParams(new String[] { "query", "TemplateCode=PC",
				"noequals", "expr=a=b", "count=1", "COUNT=3", "size=x" }, 1);
		assertEquals("PC", p.getString("templatecode"));
		assertEquals("PC", p.checkString("TEMPLATECODE"));
		assertNull(p.getString("noequals"));
		assertEquals("a=b", p.getString("expr"));
		assertEquals(3, p.getInteger("count", 1));
		assertEquals(7, p.getInteger("size", 7));
	}

	@Test(expected = IllegalArgumentException.class)
	public void missingRequiredParameterIsACommandLineError() {
		// checkString throws IllegalArgumentException when the name is absent.
		new CmdLineParams(new String[] { "query" }, 1).checkString("templateCode");
	}
}
