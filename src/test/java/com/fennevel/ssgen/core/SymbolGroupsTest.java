/*
 * On first use SymbolGroupManager seeds two groups, with the index list chosen by locale. The test
 * then adds, renames, reorders and deletes groups, changes the default, and reloads the manager
 * each time so every check reads stored data.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroup;
import com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;

/** The first run seeds the default groups; add, rename, reorder, delete, the default. */
public class SymbolGroupsTest extends CoreTestBase {

	/**
	 * Drops the singleton so that getInstance rebuilds the groups from storage.
	 */
	private SymbolGroupManager reload() throws Exception {
		setStatic("com.fennevel.ssgen.commonobjc.domain.SymbolGroupManager", "instance", null);
		return SymbolGroupManager.getInstance();
	}

	@Test
	public void firstRunSeedsGroupsThatAreThenEditedAndKept() throws Exception {
		// With telephony lookup turned off, the Canadian locale decides the seeded indices, which
		// is why the TSX index comes first. The After step restores the US locale.
		Locale.setDefault(Locale.CANADA);
		AppProperties.setBoolean("SymbolGroups.useTelephonyToGetCountry", false);
		SymbolGroupManager m = SymbolGroupManager.getInstance();
		assertEquals(2, m.getGroups().size());
		SymbolGroup markets = m.getGroups().get(0);
		assertEquals("Markets", markets.getName());
		assertEquals(Arrays.asList("^GSPTSE", "^GSPC", "^DJI", "^IXIC", "^FTSE", "^N225"), markets.getSymbols());
		assertEquals("Default Group", m.getDefaultGroup().getName());
		// Seeding also adds symbols to the repository, TSLA among them.
		assertTrue(SymbolRepository.getInstance().containsSymbolName("TSLA"));

		SymbolGroup mine = new SymbolGroup();
		mine.setName("Mine");
		mine.setSequence(0);
		mine.addSymbols(Collections.singletonList("IBM"));
		mine.save();
		markets.setName("Indices");
		markets.setSequence(5);
		markets.save();
		m.setDefaultGroup(mine);

		m = reload();
		assertEquals("Mine", m.getGroups().get(0).getName());
		assertEquals("Default Group", m.getGroups().get(1).getName());
		// Sequence 0 puts Mine first and 5 puts Indices last, with the seeded default group in
		// between.
		assertEquals("Indices", m.getGroups().get(2).getName());
		assertEquals(mine.getGroupId(), m.getDefaultGroup().getGroupId());
		assertTrue(m.getGroups().get(0).isDefaultGroup());

		// Removes Mine, which is the current default, and the seeded default group.
		SymbolGroup.deleteGroups(m.getGroups().subList(0, 2));
		m = reload();
		assertEquals(1, m.getGroups().size());
		// the one group left becomes the default
		assertEquals("Indices", m.getDefaultGroup().getName());
	}
}
