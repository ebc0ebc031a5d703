/*
 * An ArrayAdapter of users for the people list. Each row reuses or inflates the given layout and
 * starts an avatar load through LoadImageJob, which first tries the cache and otherwise queues on
 * the photo executor with the given size and callback. The row then shows the user's full name,
 * username and photo count in whichever of those views the layout contains.
 */
package com.galreza.brilliance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.LoadImageJob;

import java.util.ArrayList;

public class TodayGridAdapter extends ArrayAdapter<User> {
    /**
     * Notified as each avatar job runs, so the owning screen can apply or ignore the bitmap.
     */
    private Callback<LoadImageJob> callback;
    private int height;
    private int width;
    private int viewId;
    private LayoutInflater layoutInflator;
    private BasicActivity context;

    public TodayGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height,
            ArrayList<User> items) {
        super(context, viewId, items);
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.viewId = viewId;
        this.context = context;
        layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Text views are checked for null, so one layout may omit any of the name, username or count
     * fields.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        LoadImageJob job;

        // Inflate a new row only when there is no view to reuse
        if (view == null) {
            view = layoutInflator.inflate(viewId, null);
        }

        User item = getItem(position);

        if (item != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
            // A fresh job is built on every bind, sized to this adapter's width and height and
            // reporting to the stored callback.
            job = new LoadImageJob(this, context, imageView, item.getUserpic_url(), callback, width, height, false);

            // The job goes to the photo executor only when the cache attempt returns false.
            if (!job.setFromCacheRecycle()) {
                Session.photoThumbnailFetcher.execute(job);
            }

            TextView textView = (TextView) view.findViewById(R.id.titleLine);
            if (textView != null) {
                textView.setText(item.getFullname());
            }

            textView = (TextView) view.findViewById(R.id.username);
            if (textView != null) {
                textView.setText(item.getUsername());
            }

            textView = (TextView) view.findViewById(R.id.imagecount);
            if (textView != null) {
                // The count is only written when above zero; otherwise the field is cleared.
                if (item.getPhotos_count() > 0) {
                    // Uses the shared number format, so large counts follow its grouping and
                    // locale.
                    textView.setText(Session.numberFormat.format(item.getPhotos_count()));
                } else {
                    textView.setText("");
                }
            }
        }
        return view;
    }
}
