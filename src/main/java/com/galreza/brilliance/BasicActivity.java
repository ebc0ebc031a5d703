/*
 * Gives the app's screens a shared base: a dead flag kept in step with the lifecycle, toast and
 * dialog helpers, menu navigation and launchers for the user stream and photo viewer. Launchers
 * pass data through intent extras, turning objects into strings with Service.instance.toString.
 * They also share state through static Session fields: the user back stack, the last photo list
 * and the thumbnail fetch queues. registerSync schedules the background sync service.
 */
package com.galreza.brilliance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.db.HistoryRecord;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.sync.SyncService;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.util.ArrayList;

public abstract class BasicActivity
    extends FragmentActivity
{
    public static final int MODE_SEARCH_STREAM = 0;
    public static final int MODE_USER_STREAM = 1;
    public static final int MODE_FAVORITES_STREAM = 2;
    public static final int MODE_USER_DASHBOARD = 3;
    /**
     * False from onCreate and onResume, true after onStop or onDestroy, so it is true whenever the
     * activity is stopped.
     */
    public boolean dead = false;
    protected Dialog deleteDialog;

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
        // Every configuration change requests landscape again, so the screen is held in that
        // orientation.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    }

    public static void registerSync( Context context )
    {
        Intent intent = new Intent( context, SyncService.class );
        // With request code 0 and FLAG_UPDATE_CURRENT, each call reuses the same PendingIntent, so
        // calling it again replaces the alarm rather than adding a second one.
        PendingIntent alarmSender = PendingIntent.getService( context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        // RTC alarms do not wake the device; the first run is due now and later runs about once a
        // day, at times the system may shift.
        am.setInexactRepeating( AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, alarmSender );
    }

    public void askDelete( int prompt, final Object object )
    {
        try {
            // Dismissing an earlier dialog first keeps at most one delete prompt on screen, since
            // the field holds only the latest.
            if ( deleteDialog != null ) {
                deleteDialog.dismiss();
            }
            deleteDialog = new Dialog( BasicActivity.this );
            deleteDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
            deleteDialog.setContentView( R.layout.delete_dialog );
            TextView text = (TextView) deleteDialog.findViewById( R.id.text );
            text.setText( prompt );

            View no = deleteDialog.findViewById( R.id.no );
            no.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    deleteDialog.dismiss();
                }
            } );
            View yes = deleteDialog.findViewById( R.id.yes );
            yes.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    deleteDialog.dismiss();
                    if ( view.getId() == R.id.yes ) {
                        // delete is an empty hook here, so confirming does nothing unless a
                        // subclass overrides it.
                        delete( object );
                    }
                }
            } );
            deleteDialog.show();
        }
        catch ( Exception e ) {
            Log.e( getClass().getName(), "delete", e );
        }
    }

    public void delete( Object object )
    {

    }

    /**
     * The dialog is shown before it is returned, so callers get it only to dismiss it later.
     */
    public static Dialog showErrorDialog( Context context, String title, String message )
    {
        Dialog result = new Dialog( context );
        result.setContentView( R.layout.error_dialog );
        result.setTitle( title );
        TextView text = (TextView) result.findViewById( R.id.errortext );
        text.setText( message );
        result.show();
        return result;
    }

    public static void showMessage( Context context, int rsid, Object... args )
    {
        // The resource string is formatted with args, for example a string with a single %1$s
        // placeholder gets args[0] in its place.
        Toast.makeText( context, context.getString( rsid, args ), Toast.LENGTH_LONG ).show();
    }

    public static void showMessage( Context context, String message )
    {
        Toast.makeText( context, message, Toast.LENGTH_LONG ).show();
    }

    public void showMessage( int rsid, Object... args )
    {
        showMessage( getString( rsid, args ) );
    }

    public void showMessage( String message )
    {
        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
    }

    public static ProgressDialog showProgressDialog( Context context, String title, String message )
    {
        return ProgressDialog.show( context, title, message, true );
    }

    public static ProgressDialog showProgressDialog( Context context, int title, int message )
    {
        return ProgressDialog.show( context, context.getString( title ), context.getString( message ), true );
    }

    public void notifyDataSetChanged()
    {
        // Does nothing when the layout has no gridview, but the adapter it finds must be an
        // ArrayAdapter or the cast fails.
        GridView g = (GridView) findViewById( R.id.gridview );
        if ( g != null ) {
            ( (ArrayAdapter<?>) g.getAdapter() ).notifyDataSetChanged();
        }
    }

    public void setBackgroundActivity( boolean on )
    {
        // Screens whose layout lacks the indicator are left untouched.
        View view = findViewById( R.id.activityIndicator );
        if ( view != null ) {
            if ( on ) {
                view.setVisibility( View.VISIBLE );
            }
            else {
                view.setVisibility( View.GONE );
            }
        }
    }

    public static void showErrorMessage( Context context, int rsid, Object... args )
    {
        showErrorMessage( context, context.getString( rsid, args ) );
    }

    public static void showErrorMessage( Context context, String message )
    {
        LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The context must be an Activity, since the toast root is looked up through that cast.
        View layout = layoutInflator.inflate( R.layout.errortoast,
                                              (ViewGroup) ( (Activity) context ).findViewById( R.id.toast_layout_root ) );
        TextView text = (TextView) layout.findViewById( R.id.text );
        text.setText( message );
        Toast toast = new Toast( context );
        // Vertically centred with no offset, unlike the default placement of the plain message
        // toasts.
        toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
        toast.setDuration( Toast.LENGTH_LONG );
        toast.setView( layout );
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.basic_menu, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;

        switch ( item.getItemId() ) {
            case R.id.home:
                showHome();
                break;
            case R.id.transfers:
                showTransfers();
                break;
            case R.id.settings:
                showOptions();
                break;
            case R.id.myaccount:
                showAccount();
                break;
            default:
                // Items not listed here go to the framework, and its answer becomes the return
                // value.
                handled = super.onOptionsItemSelected( item );
        }
        return handled;
    }

    public void showHome()
    {
        Intent intent = new Intent( this, MainActivity.class );
        // CLEAR_TOP brings an existing MainActivity forward and closes the screens above it rather
        // than stacking a new copy.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity( intent );
        // The user back stack and both thumbnail queues are emptied, so queued loads for the
        // screens left behind are not run.
        Session.backStack.clear();
        Session.thumbnailFetcher.getQueue().clear();
        Session.photoThumbnailFetcher.getQueue().clear();
    }

    /**
     * Same as the instance method, for callers that hold only a Context.
     */
    public static void showHome( Context context )
    {
        Intent intent = new Intent( context, MainActivity.class );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        context.startActivity( intent );
        Session.backStack.clear();
        Session.thumbnailFetcher.getQueue().clear();
        Session.photoThumbnailFetcher.getQueue().clear();
    }

    public void searchClicked()
    {

    }

    public void showOptions()
    {
        Intent intent = new Intent( this, Settings.class );
        // Both option screens start with request code 0, the same code the user-stream launcher
        // uses.
        startActivityForResult( intent, 0 );
    }

    public void showTransfers()
    {
        Intent intent = new Intent( this, Transfers.class );
        startActivityForResult( intent, 0 );
    }

    public void showAccount()
    {
        if ( Session.loggedIn( this ) ) {
            Intent intent = new Intent( this, Account.class );
            startActivity( intent );
        }
        else {
            // Users not signed in get the xauth login only when the login.xauth setting is true;
            // by default they get the browser-based AccountLogin.
            boolean xauth = Session.getSettings( this ).getBoolean( "login.xauth", false );
            if ( xauth ) {
                Intent intent = new Intent( this, XauthLogin.class );
                intent.setFlags( intent.getFlags() );
                startActivity( intent );
            }
            else {
                Intent intent = new Intent( this, AccountLogin.class );
                // NO_HISTORY keeps the sign-in screen out of the back stack once the user leaves
                // it.
                intent.setFlags( intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY );
                startActivity( intent );
            }
        }
    }

    public static void showUserStreamOld( Activity context, User old, User user, boolean push, boolean finishCallingActivity )
    {
        try {
            // The previous user is pushed only when push is set, old is given and it is not
            // already on the stack, so the stack holds each user at most once.
            if ( push && old != null && !Session.backStack.contains( old ) ) {
                Session.backStack.push( old );
            }
            HistoryRecord.track( context, user );
            Intent intent = new Intent( context, UserStream.class );
            // The user travels as a string from Service.instance.toString, and the receiving
            // screen must turn it back into a user.
            intent.putExtra( "user", Service.instance.toString( user ) );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            context.startActivity( intent );
            if ( finishCallingActivity ) {
                context.finish();
            }
        }
        catch ( Exception e ) {
            Log.e( context.getClass().getName(), "showuser", e );
        }
    }

    public void showPreview( PhotosGridAdapter adapter, int position, int pageNumber, int pageSize, int mode, Bundle args )
    {
        try {
            Photo photo = adapter.getItem( position );
            Intent intent = new Intent( this, ViewPhoto.class );
            intent.putExtra( "photo", Service.instance.toString( photo ) );
            // Every item the adapter holds is copied, not just the chosen one, and handed over
            // through Session.lastModel rather than the intent, so the viewer can page through the
            // whole list.
            ArrayList<Photo> model = new ArrayList<Photo>();
            for ( int i = 0, max = adapter.getCount(); i < max; i++ ) {
                model.add( adapter.getItem( i ) );
            }

            Session.lastModel = model;
            // The guid is the intent's hash code in hex, for example 1a2b3c.
            String guid = Integer.toHexString( intent.hashCode() );
            intent.putExtra( "guid", guid );
            intent.putExtra( "position", position );
            intent.putExtra( "pagenumber", pageNumber );
            intent.putExtra( "pagesize", pageSize );
            intent.putExtra( "mode", mode );
            intent.putExtra( "args", args );
            startActivity( intent );
        }
        catch ( Exception e ) {
            Log.e( getClass().getName(), e.getMessage(), e );
        }
    }

    public static void showUserStream( Activity context, User old, User user, boolean push, boolean finishCallingActivity )
    {
        try {
            HistoryRecord.track( context, user );
            // A thumbnail already in memory is stored in the shared cache under the userpic URL,
            // so the next screen can find it there by that URL.
            Bitmap b = user.getThumbnail();
            if ( b != null ) {
                CacheHelper.THUMBNAILS.put( user.getUserpic_url(), b );
            }
            Intent intent = new Intent( context, UserStream.class );
            intent.putExtra( "user", Service.instance.toString( user ) );
            context.startActivityForResult( intent, 0 );
        }
        catch ( Exception e ) {
            Log.e( context.getClass().getName(), "showuser", e );
        }
    }

    public void dataChanged( Object source )
    {
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        // Cleared before super.onCreate so any code run during creation sees the activity as
        // alive.
        dead = false;
        super.onCreate( savedInstanceState );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dead = true;
    }

    @Override
    protected void onResume()
    {
        // Session.kindleCheck runs on every resume, before the framework's onResume.
        Session.kindleCheck( this );
        dead = false;
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart and onStop report the activity to analytics as a start and stop pair.
        AnalyticsUtils.getInstance( this ).startActivity( this );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        dead = true;
        AnalyticsUtils.getInstance( this ).stopActivity( this );
    }
}
