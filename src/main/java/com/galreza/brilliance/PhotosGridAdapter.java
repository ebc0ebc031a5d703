/*
 * Fills grid cells with photos. Each getView call reuses or inflates the cell layout, starts a
 * thumbnail load for the icon, and writes a caption, a title, a favorites-or-views count and a
 * rating. A thumbnail comes from the cache when LoadImageJob can serve it, and otherwise from the
 * shared Session fetcher; the callback given to the constructor goes to every job. The text fields
 * are overwritten on each bind, so a recycled cell does not keep another photo's values.
 */
package com.galreza.brilliance;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.LoadImageJob;

import java.util.ArrayList;

public class PhotosGridAdapter extends ArrayAdapter<Photo> {
    /**
     * Kept as BasicActivity because LoadImageJob takes that type rather than a plain Context.
     */
    private BasicActivity context;
    private int viewId;
    private Callback<LoadImageJob> callback;
    /**
     * Target thumbnail size, passed unchanged to every LoadImageJob, so all cells request the same
     * width and height.
     */
    private int height;
    private int width;
    private LayoutInflater layoutInflator;

    public PhotosGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<Photo> photos) {
        super(context, viewId, photos);
        this.viewId = viewId;
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.context = context;
        // The inflater comes from the context the superclass stores, which is the activity passed
        // in.
        layoutInflator = (LayoutInflater) this.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated with a null root, so the layout's own root layout_ attributes are not
            // resolved against the grid.
            view = layoutInflator.inflate(viewId, null);
        }
        Photo photo = getItem(position);
        if (photo != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            LoadImageJob job = new LoadImageJob(this, context, imageView, photo.getImage_url(), callback, width, height, false);
            // setFromCacheRecycle returns true when it could fill the image view from the cache.
            // Only on false is the job queued on the shared fetcher, so a cache hit schedules no
            // network work.
            if (!job.setFromCacheRecycle()) {
                Session.photoThumbnailFetcher.execute(job);
            }

            TextView captionText = (TextView) view.findViewById(R.id.description);
            // Each view lookup is null-checked, so layouts without a caption, title, count or
            // rating view can still use this adapter.
            if (captionText != null) {
                // A null description becomes "", which clears any text left in a recycled cell.
                captionText.setText(Strings.ifNull(photo.getDescription(), ""));
            }

            TextView nameText = (TextView) view.findViewById(R.id.titleLine);
            if (nameText != null) {
                nameText.setText(Strings.ifNull(photo.getName(), ""));
            }

            TextView viewsText = (TextView) view.findViewById(R.id.views);
            if (viewsText != null) {
                // Favorites take priority over views. With 12 favorites and 3400 views the cell
                // shows "12 ♥". With 0 favorites it shows the formatted view count. With neither,
                // the field is cleared, as a recycled cell may hold another photo's count.
                if (photo.getFavorites_count() > 0) {
                    viewsText.setText(Session.numberFormat.format(photo.getFavorites_count()) + " \u2665");
                } else if (photo.getTimes_viewed() > 0) {
                    viewsText.setText(Session.numberFormat.format(photo.getTimes_viewed()));
                } else {
                    viewsText.setText("");
                }
            }
            TextView ratingText = (TextView) view.findViewById(R.id.rating);

            if (ratingText != null) {
                // Only a positive rating is written; otherwise the field is cleared.
                if (photo.getRating() > 0) {
                    ratingText.setText(String.valueOf(photo.getRating()));
                } else {
                    ratingText.setText("");
                }
            }

        }
        return view;
    }
}
