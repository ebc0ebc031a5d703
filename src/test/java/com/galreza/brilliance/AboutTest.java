/*
 * Checks the About screen as a user sees it. Each list row is rendered and read back as "label:
 * value", and the four rows must show the version name, version code, package and homepage in that
 * order. Tapping the version row must start nothing, while tapping the homepage row must open a
 * view of its address.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppTestBase {

	@Test
	public void showsVersionAndPackageAndOpensTheHomepage() throws Exception {
		About about = Robolectric.buildActivity(About.class).setup().get();
		ListView list = about.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Passing null as the convert view makes the adapter build a fresh row for each
			// position, so the text read is what it binds there.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.first)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.second)).getText());
		}
		assertEquals(Arrays.asList(about.getString(R.string.versionname) + ": 1.0",
				about.getString(R.string.versioncode) + ": 1",
				about.getString(R.string.packagename) + ": com.galreza.brilliance",
				about.getString(R.string.homepage) + ": http://homepage.example/"), rows);

		// Robolectric records started intents instead of launching them, so a null next intent
		// means this tap started nothing.
		list.performItemClick(null, 0, 0);
		assertNull(shadowOf(about).getNextStartedActivity());
		list.performItemClick(null, 3, 3);
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://homepage.example/"), intent.getData());
	}
}
