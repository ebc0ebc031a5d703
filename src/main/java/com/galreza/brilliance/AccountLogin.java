/*
 * Runs the sign-in screen, where an embedded browser shows the service's authorization page and
 * the app catches the redirect back to finish sign-in. WebTask fetches the authorization URL off
 * the UI thread, sets up the WebView and loads that URL, or reports the failure. SimpleViewClient
 * drives the loading indicator and watches each navigation. When the callback address appears, a
 * second background task exchanges the verifier, saves the signed-in user into Session and moves
 * on to the account screen. The activity's onClick only closes the screen from the error dialog's
 * close button.
 */
package com.galreza.brilliance;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.util.AnalyticsUtils;

import oauth.signpost.exception.OAuthException;

public class AccountLogin
    extends BasicActivity
    implements View.OnClickListener
{
    WebView webView;
    WebTask task;
    private Dialog dialog;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The task field stays set once started, so later resumes neither fetch the authorization
        // URL again nor reload the page.
        if ( task == null ) {
            task = new WebTask();
            task.execute();
        }
    }

    class WebTask
        extends AsyncTask<Void, Void, Exception>
    {
        String authURL;

        @Override
        protected Exception doInBackground( Void... arg )
        {
            // Failures are handed back as the result rather than thrown, so onPostExecute on the
            // UI thread can choose how to report them.
            Exception result = null;
            try {
                authURL = Service.instance.getAuthURL();
            }
            catch ( Exception e ) {
                result = e;
                Log.e( getClass().getName(), "background", result );
            }
            return result;
        }

        /**
         * Runs on the UI thread before doInBackground, so the WebView exists by the time
         * onPostExecute loads the URL into it.
         */
        protected void onPreExecute()
        {
            setContentView( R.layout.accountlogin );
            webView = (WebView) findViewById( R.id.webview );
            webView.setWebViewClient( new SimpleViewClient() );
            webView.getSettings().setSupportZoom( true );
            webView.getSettings().setBuiltInZoomControls( true );
            webView.getSettings().setJavaScriptEnabled( true );
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
            CookieSyncManager.createInstance( AccountLogin.this );
            CookieManager cookieManager = CookieManager.getInstance();
            // Clearing every cookie makes the authorization page start without any earlier browser
            // sign-in.
            cookieManager.removeAllCookie();
        }

        protected void onPostExecute( Exception result )
        {
            try {
                // The page loads only when there was no exception and a URL came back; an
                // OAuthException gets the detailed dialog, and anything else, a null URL included,
                // gets the generic error toast.
                if ( result == null && authURL != null ) {
                    webView.loadUrl( authURL );
                }
                else if ( result instanceof OAuthException ) {
                    dialog = new Dialog( AccountLogin.this );
                    dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                    dialog.setContentView( R.layout.intro_dialog );
                    ( (TextView) dialog.findViewById( R.id.maintitle ) ).setText( "Communication Issue" );
                    TextView text = (TextView) dialog.findViewById( R.id.text );
                    text.setText( getString( R.string.oauthtime ) + "\n\n" + "Details:\n" + result.getMessage() );
                    Button close = (Button) dialog.findViewById( R.id.close );
                    // The activity is the listener, so pressing close reaches onClick and finishes
                    // the screen.
                    close.setOnClickListener( AccountLogin.this );
                    dialog.show();
                }
                else {
                    showErrorMessage( AccountLogin.this, R.string.erroauth );
                }
            }
            catch ( Exception e ) {
                showErrorMessage( AccountLogin.this, e.getMessage() );
            }
        }
    }

    @Override
    protected void onPause()
    {
        // Dismissed here so the dialog's window is not left showing once the activity pauses.
        if ( dialog != null ) {
            dialog.dismiss();
        }
        super.onPause();
    }

    public void onClick( View v )
    {
        // Only the error dialog's close button is wired to this listener.
        if ( v.getId() == R.id.close ) {
            finish();
        }
    }

    private class SimpleViewClient
        extends WebViewClient
    {

        @Override
        public void onPageFinished( WebView view, String url )
        {
            // Toggles the shared activityIndicator view; BasicActivity makes this a no-op when the
            // layout lacks one.
            setBackgroundActivity( false );
            super.onPageFinished( view, url );
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon )
        {
            setBackgroundActivity( true );
            super.onPageStarted( view, url, favicon );
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, final String url )
        {
            // Any URL starting with the callback address ends sign-in here and is never loaded
            // into the WebView.
            if ( url.startsWith( "callback://login.example" ) ) {
                new AsyncTask<Void, Void, Exception>()
                {
                    @Override
                    protected Exception doInBackground( Void... params )
                    {
                        Exception result = null;
                        try {
                            Uri uri = Uri.parse( url );
                            // The oauth_verifier query parameter is turned into the session token,
                            // which must happen before getUser can fetch the signed-in user.
                            String verifier = uri.getQueryParameter( "oauth_verifier" );
                            Service.instance.parseToken( verifier );
                            User user = Service.instance.getUser();
                            Session.save( AccountLogin.this, user );
                            // The event is labelled with the user's name and carries the value 1.
                            AnalyticsUtils.getInstance( AccountLogin.this ).trackEvent( "500px", "Login", user.getUsername(),
                                                                                        1L );
                        }
                        catch ( Exception e ) {
                            result = e;
                            Log.e( getClass().getSimpleName(), "login", e );
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute( Exception result )
                    {
                        if ( result == null ) {
                            // showAccount decides what to open from Session.loggedIn, which is
                            // checked after Session.save above.
                            showAccount();
                            finish();
                        }
                        else {
                            showErrorMessage( AccountLogin.this, R.string.erroauth );
                        }
                    }
                }.execute();
            }
            else {
                // Other URLs are loaded into this same WebView, and returning true below keeps the
                // system from opening them anywhere else.
                view.loadUrl( url );
            }
            return true;
        }
    }
}
