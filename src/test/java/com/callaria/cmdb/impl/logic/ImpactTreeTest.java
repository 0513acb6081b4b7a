/*
 * Checks that ImpactTree.Node.add accepts a CI reached again on a sibling branch but throws
 * ImpactCircuitException when a node repeats one of its own ancestors.
 */
package com.callaria.cmdb.impl.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.callaria.cmdb.api.error.ImpactCircuitException;

import org.junit.Test;

public class ImpactTreeTest {

	@Test
	public void walkStopsAtACycleWithItsPath() {
		ImpactTree.Node b = new ImpactTree("a").getRoot().add("b");
		// a sibling branch may reach a CI seen on another branch
		assertEquals("c", b.add("c").getId());
		assertEquals("c", b.add("d").add("c").getId());
		try {
			// The path from the root is a, b, c; adding a again closes the loop.
			b.add("c").add("a");
			fail("a cycle must end the walk");
		} catch (ImpactCircuitException e) {
			// The reported path ends with the repeated id, so it has four entries for three
			// distinct CIs.
			assertArrayEquals(new String[] { "a", "b", "c", "a" }, e.getInstanceIds());
			assertEquals("模型中存在影响环路[a -> b -> c -> a]", e.getMessage());
		}
	}
}
