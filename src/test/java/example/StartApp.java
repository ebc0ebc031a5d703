package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import apiserver.ApiServer;

import com.galreza.brilliance.MainActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.Splash;
import com.galreza.brilliance.px.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: the host's part only. It starts the API stand-in, points the app at
 * it, launches the launcher under Robolectric, lets StartupTask open the home screen and prints
 * the users that the today grid shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("brilliance.api", server.getBaseUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		while (!splash.isFinishing()) {
			idle();
		}
		Intent intent = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		while (grid.getAdapter().getCount() == 0) {
			idle();
		}
		System.out.println("Home screen, today grid:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			User user = (User) grid.getAdapter().getItem(i);
			System.out.println("  " + user.getUsername() + " - " + user.getFullname() + ", " + user.getCity());
		}
		server.stop();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}
}
