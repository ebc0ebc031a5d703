/*
 * Exercises SimpleDAO through BookmarkRecord's DAO. get takes either a bare column name or a where
 * clause with a ? placeholder, and a quoted value must match the stored text exactly, so "a" does
 * not find "an". deleteAll(false) is expected to hide rows from records, get and find while
 * findChanges(-1) still returns them; deleteAll(true) is expected to remove them.
 */
package com.galreza.brilliance.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleDAOTest {

	private SimpleDAO<BookmarkRecord> dao;

	@Before
	public void open() {
		// Taken afresh before each test from that test's Robolectric application.
		dao = BookmarkRecord.getDao(RuntimeEnvironment.getApplication());
	}

	@Test
	public void quotedAndBareValuesMatchTheStoredOnes() {
		add(0, "an");
		add(3, "Tomas Varga");
		add(-1, "Smiles");
		assertEquals("an", dao.get("name", "\"an\"").getName());
		assertNull(dao.get("name", "\"a\""));
		assertEquals("Tomas Varga", dao.get("user_id", "3").getName());
		assertEquals("Smiles", dao.get("user_id = -1 and name = ?", "\"Smiles\"").getName());
		assertNull(dao.get("user_id = 0 and name = ?", "\"Smiles\""));
	}

	@Test
	public void deleteAllWithoutPurgeHidesRowsUntilPurged() {
		add(0, "an");
		add(3, "Tomas Varga");
		dao.deleteAll(false);
		assertTrue(dao.records().isEmpty());
		assertNull(dao.get("name", "\"an\""));
		assertEquals(2, count(dao.findChanges(-1)));

		// bookmarking the same term again gives a live row beside the deleted one
		add(0, "an");
		assertEquals(1, dao.records().size());
		assertEquals(1, count(dao.find(null)));
		dao.deleteAll(true);
		assertEquals(0, count(dao.findChanges(-1)));
	}

	private void add(int userId, String name) {
		BookmarkRecord b = new BookmarkRecord();
		b.setUserId(userId);
		b.setName(name);
		b.setAvatarUrl("");
		dao.save(b);
	}

	private static int count(Cursor c) {
		// The cursor is closed even when getCount throws.
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
