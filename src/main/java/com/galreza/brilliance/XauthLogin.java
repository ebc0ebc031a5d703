/*
 * Sign-in screen offering username and password login and Facebook login. onCreate closes any
 * active Facebook session and clears its token. It then wires the LoginButton so that an opened
 * session starts an FBLoginTask with its access token. The login button starts a LoginTask once
 * both fields are filled, and the create-account button fires a view intent for a sign-up address.
 * Both tasks call Service on a background thread, save the returned User in the app's own Session
 * and track an analytics event. Back on the main thread they either show the account and finish,
 * or show an error picked by exception type.
 */
package com.galreza.brilliance;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.util.AnalyticsUtils;

public class XauthLogin extends BasicActivity implements View.OnClickListener {

	private TextView	username;
	private TextView	password;
	private LoginTask	loginTask;
	private LoginButton loginButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.xauth);
		this.username = (TextView) this.findViewById(R.id.username);
		this.password = (TextView) this.findViewById(R.id.password);
		this.findViewById(R.id.login).setOnClickListener(this);
		this.findViewById(R.id.createaccount).setOnClickListener(this);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		this.loginButton = (LoginButton) this.findViewById(R.id.authButton);
		this.loginButton.setSessionStatusCallback(
		new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only an opened session starts a task; other states are ignored.
				if (session.isOpened()){
					FBLoginTask task = new FBLoginTask(session.getAccessToken());
					task.execute(new Void[0]);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to the active Facebook session so its login flow can complete and
        // reach the status callback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }
	
	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.login) {
			// A new login starts only when none is pending; onPostExecute clears loginTask, so
			// taps during a request do nothing.
			if (this.loginTask == null || this.loginTask.isCancelled()) {
				// If either field fails Strings.isNull, the nullusername message is shown and no
				// task starts.
				if (Strings.isNull(String.valueOf(this.username.getText())) || Strings.isNull(String.valueOf(this.password.getText()))) {
					showErrorMessage(this, this.getString(R.string.nullusername));
				} else {
					this.loginTask = new LoginTask();
					this.loginTask.execute(new Void[0]);
				}
			}
		} else if (view.getId() == R.id.createaccount) {
			final Uri uri = Uri.parse("https://500px.com/signup");
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
		}
	}

	class LoginTask extends AsyncTask<Void, Void, Exception> {

		@Override
		protected Exception doInBackground(final Void... params) {
			try {
				final String username = XauthLogin.this.username.getText().toString();
				final String password = XauthLogin.this.password.getText().toString();
				final User user = Service.instance.login(username, password);
				// The user is saved before tracking, and an exception from save or tracking is
				// returned like a failed login.
				com.galreza.brilliance.net.Session.save(XauthLogin.this, user);
				AnalyticsUtils.getInstance(XauthLogin.this).trackEvent("500px", "Login", user.getUsername(), 1L);
			} catch (final Exception e) {
				Log.e(this.getClass().getName(), "background", e);
				return e;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			XauthLogin.this.setBackgroundActivity(true);
		}

		@Override
		protected void onPostExecute(final Exception result) {
			XauthLogin.this.setBackgroundActivity(false);
			if (result == null) {
				XauthLogin.this.showAccount();
				XauthLogin.this.finish();
			} else if (result instanceof IllegalArgumentException) {
				XauthLogin.showErrorMessage(XauthLogin.this, R.string.errxauthcreds);
			} else {
				XauthLogin.showErrorMessage(XauthLogin.this, R.string.errxauth);
			}
			// Clearing the field lets the next tap on login start a new task.
			XauthLogin.this.loginTask = null;
		}

	}
	
	class FBLoginTask extends AsyncTask<Void, Void, Exception> {
		
		/**
		 * Access token of the opened Facebook session, passed to Service.fblogin.
		 */
		String fbToken;
		
		public FBLoginTask(String fbToken) {
			this.fbToken = fbToken;
		}

		@Override
		protected Exception doInBackground(final Void... params) {
			try {
				final User user = Service.instance.fblogin(this.fbToken);
				com.galreza.brilliance.net.Session.save(XauthLogin.this, user);
				AnalyticsUtils.getInstance(XauthLogin.this).trackEvent("500px", "Login", user.getUsername(), 1L);
			} catch (final Exception e) {
				Log.e(this.getClass().getName(), "background", e);
				return e;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			XauthLogin.this.setBackgroundActivity(true);
		}

		@Override
		protected void onPostExecute(final Exception result) {
			XauthLogin.this.setBackgroundActivity(false);
			if (result == null) {
				XauthLogin.this.showAccount();
				XauthLogin.this.finish();
			} else if (result instanceof IllegalArgumentException) {
				XauthLogin.showErrorMessage(XauthLogin.this, R.string.errxauthcreds);
			} else {
				XauthLogin.showErrorMessage(XauthLogin.this, R.string.errxauth);
			}
			XauthLogin.this.loginTask = null;
		}

	}
}
