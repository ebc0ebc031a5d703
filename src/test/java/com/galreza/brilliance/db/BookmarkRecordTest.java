/*
 * Checks BookmarkRecord.getEnglishName. For the feature ids -2 to -5, a name whose first part is
 * that id's own feature label and which has three or four comma parts becomes a phrase: "in" the
 * second part, "without" the third, "sorted by" the fourth, with All and None dropped. Any other
 * id, label or part count is expected back unchanged.
 */
package com.galreza.brilliance.db;

import static com.galreza.brilliance.db.BookmarkRecord.getEnglishName;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarkRecordTest {

	@Test
	public void englishNameRewritesOnlyFeatureTermsWithTheirParts() {
		assertEquals("Popular in Nature", getEnglishName(-2, "Popular, Nature, None"));
		assertEquals("Upcoming without People", getEnglishName(-3, "Upcoming, All, People"));
		assertEquals("Editors' Choice in Nature without People sorted by Votes",
				getEnglishName(-4, "Editors' Choice, Nature, People, votes_count"));
		assertEquals("Newest sorted by Rating", getEnglishName(-5, "Newest, All, None, rating"));

		// left as they are: a plain feature, too few parts, another feature's label, no feature
		assertEquals("Popular", getEnglishName(-2, "Popular"));
		assertEquals("Popular, Nature", getEnglishName(-2, "Popular, Nature"));
		assertEquals("Upcoming, Nature, None", getEnglishName(-2, "Upcoming, Nature, None"));
		assertEquals("Smiles", getEnglishName(-1, "Smiles"));
		assertEquals("Popular, Nature, None", getEnglishName(-100, "Popular, Nature, None"));
		assertEquals("Popular, Nature, None", getEnglishName(3, "Popular, Nature, None"));
	}
}
