/*
 * Checks that a role's name field keeps the value assigned to it.
 */
package de.evbenia.admin.access.entities;

import org.junit.Assert;
import org.junit.Test;

public class TestRole {
	@Test
	public void testGetName() {
		Role r = new Role();
		r.name = "aaa";
		Assert.assertEquals("aaa", r.name);
	}
}
