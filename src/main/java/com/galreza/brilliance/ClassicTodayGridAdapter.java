/*
 * Fills grid cells with each user's avatar and full name, reusing recycled cells. An avatar is
 * loaded only when the cell's drawable is missing or its tag holds a different URL. A cached
 * bitmap is shown at once; on a miss a LoadImageJob is queued on the shared photo thumbnail
 * fetcher, which reports through the given callback.
 */
package com.galreza.brilliance;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.LoadImageJob;

import java.util.ArrayList;

public class ClassicTodayGridAdapter
    extends ArrayAdapter<User>
{
    /**
     * Layout resource inflated for each new cell; width and height are the requested thumbnail
     * size passed to each job.
     */
    private int viewId;
    private LayoutInflater layoutInflator;
    private Callback<LoadImageJob> callback;
    private BasicActivity context;
    private int height;
    private int width;

    public ClassicTodayGridAdapter( BasicActivity context, Callback<LoadImageJob> callback, int textViewResourceId, int width,
                                    int height, ArrayList<User> objects )
    {
        super( context, textViewResourceId, objects );
        this.callback = callback;
        this.height = height;
        this.width = width;
        viewId = textViewResourceId;
        this.context = context;
        layoutInflator = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view = convertView;
        // A recycled cell still carries the previous user's drawable and tag, which the check
        // below compares against.
        if ( view == null ) {
            view = layoutInflator.inflate( viewId, null );
        }
        User user = getItem( position );
        if ( user != null ) {
            ImageView imageView = (ImageView) view.findViewById( R.id.icon );
            // For example, a recycled cell tagged with user A's URL now showing user B fails the
            // equals test, so a new load starts; with no drawable the load starts before any tag
            // check.
            if ( imageView.getDrawable() == null || !user.getUserpic_url().equals( imageView.getTag() ) || imageView.getTag() == null ) {
                LoadImageJob loadImage = new LoadImageJob( this, context, imageView, user.getUserpic_url(), callback, width,
                                                           height, true );
                Bitmap b = loadImage.getFromCache();
                // The drawable is set even when the cache has no bitmap, so the cell gets an empty
                // wrapper while the job runs.
                imageView.setImageDrawable( new AstrientBitmapDrawable( b ) );
                // Tagging the cell with the URL makes a later getView for the same user skip the
                // reload.
                imageView.setTag( user.getUserpic_url() );
                if ( b == null ) {
                    Session.photoThumbnailFetcher.execute( loadImage );
                }
            }
            TextView textView = (TextView) view.findViewById( R.id.titleLine );
            if ( textView != null ) {
                textView.setText( user.getFullname() );
            }
        }
        return view;
    }
}
