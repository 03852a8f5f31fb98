/*
 * Covers settings round trips through AppProperties, with the cache cleared so reads hit storage,
 * including removal and non-numeric fallback. It also covers symbol insertion, duplicate
 * rejection, reloading of the repository singleton, and removal, confirmed with a count query on
 * the symbol table.
 */
package com.fennevel.ssgen.core;

import static org.junit.Assert.*;

import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.DatabaseManager;
import com.fennevel.ssgen.commonobjc.domain.Symbol;
import com.fennevel.ssgen.commonobjc.domain.SymbolRepository;
import com.fennevel.ssgen.commonobjc.utils.database.CursorReader;

import org.junit.Test;

/** Settings in ssProperties; the database and the symbol repository. */
public class SettingsAndSymbolsTest extends CoreTestBase {

	@Test
	public void settingsAreStoredReadBackAndRemoved() throws Exception {
		AppProperties.storeProperty("refresh", "42");
		AppProperties.setBoolean("sounds", true);
		// Dropping the cache forces both reads below to go to storage.
		setStatic("com.fennevel.ssgen.commonobjc.domain.AppProperties", "cache", null);
		assertEquals("42", AppProperties.getString("refresh", "x"));
		assertEquals(42, AppProperties.getInt("refresh", 0));
		assertTrue(AppProperties.getBoolean("sounds", false));
		AppProperties.removeProperty("refresh");
		// A removed key yields the given default.
		assertEquals(7, AppProperties.getInt("refresh", 7));
		AppProperties.storeProperty("refresh", "not a number");
		// A value that cannot be read as an int also yields the default, not an exception.
		assertEquals(7, AppProperties.getInt("refresh", 7));
	}

	@Test
	public void symbolsAreAddedToAndRemovedFromTheDatabase() {
		SymbolRepository repo = SymbolRepository.getInstance();
		Symbol ibm = new Symbol();
		ibm.setTicker("IBM");
		// A new ticker is added at index 0. A second Symbol with the same ticker gets -1 and is
		// not added.
		assertEquals(0, repo.addSymbolFirst(ibm));
		Symbol again = new Symbol();
		again.setTicker("IBM");
		assertEquals(-1, repo.addSymbolFirst(again));
		// A positive id shows that the first symbol was written to the database.
		assertTrue(ibm.getId() > 0);

		// Dropping the singleton makes the next getInstance rebuild the repository from the
		// database.
		setStatic2();
		SymbolRepository reloaded = SymbolRepository.getInstance();
		assertTrue(reloaded.containsSymbolName("IBM"));
		reloaded.removeSymbol(reloaded.getSymbolByName("IBM"));
		assertFalse(reloaded.containsSymbolName("IBM"));
		// The count query confirms that the row is gone from the database, not just from the
		// repository.
		CursorReader c = DatabaseManager.getInstance().getDb().query("select count(*) n from symbol where symbol=?", "IBM");
		assertTrue(c.next());
		assertEquals(0, c.getInt("n"));
		c.close();
	}

	/**
	 * Wraps the checked exception, because the calling test declares no throws clause.
	 */
	private void setStatic2() {
		try {
			setStatic("com.fennevel.ssgen.commonobjc.domain.SymbolRepository", "instance", null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
