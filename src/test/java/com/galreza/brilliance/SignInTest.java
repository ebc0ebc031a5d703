/*
 * Walks through both sign-in screens against the test server. AccountLogin hosts the sign-in page
 * in a web view; XauthLogin posts a username and password or uses a Facebook session. Each test
 * starts with both Session and the Facebook session cleared. The web test plays the browser's part
 * itself: it fetches the page the web view was told to load, posts its form and hands the redirect
 * target to the web view client. Toast counts are used to wait for messages that arrive in the
 * background, and lastError reads the newest one.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.brilliance.net.Session;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

	private Application app;

	@Before
	public void signedOut() {
		app = RuntimeEnvironment.getApplication();
		// Clears both sign-ins, so the screens below open with no user.
		Session.logout(app);
		com.facebook.Session.setActiveSession(null);
	}

	@Test
	public void webSignInReachesTheAccount() throws Exception {
		Transfers transfers = Robolectric.buildActivity(Transfers.class).setup().get();
		select(transfers, R.id.myaccount);
		Intent intent = shadowOf(transfers).getNextStartedActivity();
		// The login screen is started without history, so it does not stay on the back stack.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
		AccountLogin login = Robolectric.buildActivity(AccountLogin.class, intent).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);

		// the browser's part: show the page, post its form, take the redirect
		URL page = new URL(shadowOf(web).getLastLoadedUrl());
		// The \A delimiter makes Scanner return the whole response as one token.
		String html = new Scanner(page.openStream(), "UTF-8").useDelimiter("\\A").next();
		// The form's action may be relative, so it is resolved against the page URL.
		HttpURLConnection post = (HttpURLConnection) new URL(page, find(html, "action=\"([^\"]+)\"")).openConnection();
		// Redirects are not followed, so the 302 and its Location, the callback URL, can be read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		// The page's oauth_token field is sent back URL-encoded along with the fixture
		// credentials.
		out.write(("oauth_token=" + URLEncoder.encode(find(html, "name=\"oauth_token\" value=\"([^\"]+)\""), "UTF-8")
				+ "&username=demo&password=demo-pass").getBytes("UTF-8"));
		out.close();
		assertEquals(302, post.getResponseCode());
		String callback = post.getHeaderField("Location");

		// Returning true means the client handles the callback itself instead of letting the web
		// view load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
		waitFor(() -> login.isFinishing());
		Account account = next(login, Account.class);
		assertEquals("demo", ((TextView) account.findViewById(R.id.title)).getText().toString());
		assertEquals("demo", Session.getUser(app).getUsername());
	}

	@Test
	public void webSignInFollowsOtherLinksAndTellsOfABadCallback() throws Exception {
		AccountLogin login = Robolectric.buildActivity(AccountLogin.class).setup().get();
		WebView web = (WebView) login.findViewById(R.id.webview);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String other = server.getBaseUrl() + "/help";
		// A link that is not the callback is taken over too, but it is loaded in the same web
		// view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
		assertEquals(other, shadowOf(web).getLastLoadedUrl());

		// A callback with a token and verifier the server does not know must fail with the oauth
		// error toast and keep the screen open.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback://login.example?oauth_token=x&oauth_verifier=y");
		// Exactly one toast means the failure has been reported.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.erroauth), lastError());
		assertFalse(login.isFinishing());
		assertFalse(Session.loggedIn(app));
	}

	@Test
	public void passwordSignInChosenBySettingReachesTheAccount() throws Exception {
		// With login.xauth on, My account opens the password screen instead of the web one.
		Session.getSettings(app).edit().putBoolean("login.xauth", true).commit();
		Transfers transfers = Robolectric.buildActivity(Transfers.class).setup().get();
		select(transfers, R.id.myaccount);
		XauthLogin login = next(transfers, XauthLogin.class);
		signIn(login, "demo", "demo-pass");
		waitFor(() -> login.isFinishing());
		Account account = next(login, Account.class);
		assertEquals("demo", ((TextView) account.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void passwordSignInTellsOfEmptyFieldsAndWrongPassword() throws Exception {
		XauthLogin login = Robolectric.buildActivity(XauthLogin.class).setup().get();
		// An empty password gives the same nullusername message as a missing username. Both checks
		// show their toast at once, with no wait.
		signIn(login, "demo", "");
		assertEquals(app.getString(R.string.nullusername), lastError());
		// A username of only spaces counts as empty.
		signIn(login, "  ", "demo-pass");
		assertEquals(app.getString(R.string.nullusername), lastError());

		signIn(login, "demo", "wrong-pass");
		// The two validation toasts came first, so the server's answer is the third.
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(app.getString(R.string.errxauthcreds), lastError());
		assertFalse(login.isFinishing());
		assertFalse(Session.loggedIn(app));
	}

	@Test
	public void facebookButtonSignsIn() throws Exception {
		XauthLogin login = Robolectric.buildActivity(XauthLogin.class).setup().get();
		// With a Facebook session already active and holding a token, the button signs in without
		// a password.
		com.facebook.Session.setActiveSession(new com.facebook.Session("fb-token-priya"));
		login.findViewById(R.id.authButton).performClick();
		waitFor(() -> login.isFinishing());
		Account account = next(login, Account.class);
		assertEquals("priya_s", ((TextView) account.findViewById(R.id.title)).getText().toString());
	}

	private static void signIn(XauthLogin login, String username, String password) {
		((TextView) login.findViewById(R.id.username)).setText(username);
		((TextView) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	private static String lastError() {
		// Toasts here use a custom view, so the message is read from its R.id.text field.
		Toast toast = ShadowToast.getLatestToast();
		return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// The regex is the failure message, so a missing form field is named.
		assertTrue(regex, m.find());
		// Group 1 is the part the pattern captures, for example the quoted action value.
		return m.group(1);
	}

}
