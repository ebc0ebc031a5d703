/*
 * Gives the app's fragments shared helpers: dialogs and toasts, view lookup on the fragment's own
 * view, and the activity indicator toggle. A dead flag is set false in onCreate and true in
 * onDestroy; unlike the activity version it is not touched on stop or resume.
 */
package com.galreza.brilliance;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public abstract class BasicFragment
    extends Fragment
{
    protected File tempFile;
    public boolean dead = false;

    public Dialog showErrorDialog( Context context, String title, String message )
    {
        // The dialog is shown right away and returned so the caller can dismiss it.
        Dialog result = new Dialog( context );
        result.setContentView( R.layout.error_dialog );
        result.setTitle( title );
        TextView text = (TextView) result.findViewById( R.id.errortext );
        text.setText( message );
        result.show();
        return result;
    }

    public void showMessage( int rsid, Object... args )
    {
        // Skipped while the fragment is not added to an activity, so getString is not used then.
        if ( isAdded() ) {
            showMessage( getString( rsid, args ) );
        }
    }

    public void showMessage( String message )
    {
        // getActivity is null when the fragment is detached; only the resource-id overload checks
        // isAdded first.
        Toast.makeText( getActivity(), message, Toast.LENGTH_LONG ).show();
    }

    public View findViewById( int id )
    {
        // Returns null until onCreateView has produced a view, so callers such as
        // setBackgroundActivity must cope with null.
        View main = getView();
        return main == null ? null : getView().findViewById( id );
    }

    public void setBackgroundActivity( boolean on )
    {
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

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        dead = false;
        super.onCreate( savedInstanceState );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        dead = true;
    }
}
