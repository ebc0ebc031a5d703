package com.galreza.brilliance;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.LoadFileJob;
import com.galreza.brilliance.tasks.LoadImageJob;

import java.io.File;
import java.util.ArrayList;

public class FilesGridAdapter
    extends ArrayAdapter<File>
{
    private int viewId;
    private LayoutInflater layoutInflator;
    /**
     * Typed for LoadImageJob, yet handed to the LoadFileJob built in getView.
     */
    private Callback<LoadImageJob> callback;
    private int height;
    private int width;
    private BasicActivity context;

    public FilesGridAdapter( BasicActivity context, Callback<LoadImageJob> callback, int textViewResourceId, int width, int height,
                             ArrayList<File> objects )
    {
        super( context, textViewResourceId, objects );
        viewId = textViewResourceId;
        layoutInflator = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.context = context;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view = convertView;
        if ( view == null ) {
            view = layoutInflator.inflate( viewId, null );
        }
        File file = getItem( position );
        String url = Uri.fromFile( file ).toString();
        ImageView imageView = (ImageView) view.findViewById( R.id.icon );
        // A load starts unless the cell's tag already equals this file's URI; this adapter never
        // sets the tag itself.
        if ( !url.equals( imageView.getTag() ) || imageView.getTag() == null ) {
            LoadFileJob loadImage = new LoadFileJob( this, context, imageView, url, callback, width, height, true );
            // A cache hit fills the cell at once; otherwise the job runs later on the shared
            // fetcher.
            if ( !loadImage.setFromCache() ) {
                Session.photoThumbnailFetcher.execute( loadImage );
            }
        }
        return view;
    }
}
