package com.galreza.brilliance;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void launcherRunsStartupAndOpensHome() throws Exception {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(() -> splash.isFinishing());
		MainActivity main = next(splash, MainActivity.class);
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		System.out.println(grid.getAdapter().getCount());
	}
}
