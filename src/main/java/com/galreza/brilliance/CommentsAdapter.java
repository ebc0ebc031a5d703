/*
 * Fills each comment row with the author's avatar and name, the comment text and how long ago it
 * was posted. Avatars come from the cache when present, otherwise from a LoadImageJob queued on
 * the shared thumbnail fetcher. Unlike the grid adapters, there is no tag check, so each bind
 * builds a new job. The whole row fill is in one try block, so an error leaves a partly filled row
 * rather than stopping the list.
 */
package com.galreza.brilliance;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Comment;
import com.galreza.brilliance.px.PxObject;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.view.util.Days;

import java.util.ArrayList;
import java.util.Locale;

public class CommentsAdapter
    extends ArrayAdapter<Comment>
{
    private int viewId;
    private LayoutInflater layoutInflator;
    private Callback<LoadImageJob> callback;
    private BasicActivity context;
    private int height;
    private int width;
    /**
     * Kept so the timestamp text can be built from the app's string resources.
     */
    private Resources res;

    public CommentsAdapter( BasicActivity context, Callback<LoadImageJob> callback, int textViewResourceId, int width, int height,
                            ArrayList<Comment> objects )
    {
        super( context, textViewResourceId, objects );
        this.callback = callback;
        this.height = height;
        this.width = width;
        viewId = textViewResourceId;
        res = context.getResources();
        this.context = context;
        layoutInflator = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view = convertView;
        if ( view == null ) {
            view = layoutInflator.inflate( viewId, null );
        }
        try {
            Comment comment = getItem( position );
            if ( comment != null ) {
                ImageView imageView = (ImageView) view.findViewById( R.id.icon );
                User user = comment.getUser();
                if ( user != null ) {
                    // A missing URL or one not starting with http shows the launcher icon instead
                    // of attempting a download.
                    if ( Strings.isNull( user.getUserpic_url() ) || !user.getUserpic_url().startsWith( "http" ) ) {
                        imageView.setImageResource( R.drawable.ic_launcher );
                    }
                    else {
                        LoadImageJob loadImage = new LoadImageJob( this, context, imageView, user.getUserpic_url(), callback, width, height,
                                                                   false );
                        // setFromCache reports whether a cached image was applied; only when it
                        // was not is the download queued.
                        if ( !loadImage.setFromCache() ) {
                            Session.photoThumbnailFetcher.execute( loadImage );
                        }
                    }
                    // The author's name is filled only when the comment carries a user; the text
                    // and time below are filled either way.
                    TextView textView = (TextView) view.findViewById( R.id.titleLine );
                    if ( textView != null ) {
                        textView.setText( user.getFullname() );
                    }
                }
                TextView textView = (TextView) view.findViewById( R.id.description );
                if ( textView != null ) {
                    textView.setText( comment.getBody() );
                }
                textView = (TextView) view.findViewById( R.id.timestamp );
                if ( textView != null ) {
                    // created_at is turned into a long by PxObject.longDate, then into a relative
                    // day string in the device's default locale.
                    textView.setText( Days.getDaysString( res, PxObject.longDate( comment.getCreated_at() ), Locale.getDefault() ) );
                }
            }
        }
        catch ( Exception e ) {
            Log.e( "COmments", "getview", e );
        }
        // The view is returned even after an error, so the list always has a row for this
        // position.
        return view;
    }
}
