/*
 * Shows one user's picture and username as a page, built from a JSON-encoded user and a position
 * passed in the arguments. A thumbnail given through setThumbnail before the view is created is
 * shown at once. onStart then queues a load of the user's picture URL on the shared thumbnail
 * fetcher, and finished swaps the result in. Tapping the picture opens that user's stream, and
 * onDestroy releases the bitmap that was shown.
 */
package com.galreza.brilliance;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.ui.TouchImageView;
import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.FragmentLoadImageJob;
import com.galreza.brilliance.view.util.ScrollChecker;
import com.galreza.brilliance.view.util.SetImage;

public class UserPreviewFragment extends BasicFragment implements
		ScrollChecker, Callback<FragmentLoadImageJob>, View.OnClickListener {
	private Handler handler = new Handler();
	private TouchImageView preview;
	/**
	 * Placeholder bitmap supplied from outside; it is never recycled here, and the reference is
	 * dropped once the loaded picture has been set.
	 */
	private Bitmap thumbnail;
	private int position;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private User current;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		String json = args.getString("user");
		try {
			current = Service.instance.parseString(json, User.class);
		} catch (Exception e) {
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		position = args.getInt("position");
	}

	private View mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.userpreviewfragment, null);
		mContentView.setTag(R.id.handle, position);
		preview = (TouchImageView) mContentView.findViewById(R.id.preview);
		if (thumbnail != null) {
			preview.setImageDrawable(new AstrientBitmapDrawable(thumbnail));
		}
		preview.setOnClickListener(this);
		// finished compares against this URL tag before it sets a loaded bitmap.
		preview.setTag(current.getUserpic_url());
		TextView textView = (TextView) mContentView.findViewById(R.id.titleLine);
		textView.setText(current.getUsername());
		
		return mContentView;
	}

	public boolean shouldScroll(MotionEvent ev) {
		// True when there is no preview yet or the preview reports it cannot move for this event,
		// so the scroll is allowed.
		return preview == null || !preview.canMove(ev);
	}

	public void onStart() {
		super.onStart();
		// Runs on every start, so a fragment that is stopped and started again queues a fresh
		// load.
		FragmentLoadImageJob job = new FragmentLoadImageJob(this, this, preview,
				current.getUserpic_url(), this, 0, 0, true);
		Session.thumbnailFetcher.execute(job);
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void started(FragmentLoadImageJob item) {
	}

	public void finished(FragmentLoadImageJob job) {
		// Matching the tag keeps a stale load from replacing another picture; once the real
		// picture is posted, the placeholder is no longer needed.
		if (job.getUrl().equals((job.getImageView().getTag()))) {
			handler.post(new SetImage(null, null, job.getImageView(), job
					.getBitmap()));
			thumbnail = null;
		}
	}

	public void failed(FragmentLoadImageJob item) {
	}

	public void onClick(View v) {		
		BasicActivity.showUserStream(getActivity(), null, current, false, false);
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			ImageView preview = (ImageView) findViewById(R.id.preview);
			if (preview != null) {
				Drawable d = preview.getDrawable();
				// The view is cleared first so it never draws a bitmap after that bitmap is
				// recycled.
				preview.setImageBitmap(null);
				preview.setImageDrawable(null);
				if (d instanceof AstrientBitmapDrawable) {
					Bitmap bm = ((BitmapDrawable) d).getBitmap();
					// References are compared by identity: the user's thumbnail and the
					// placeholder may still be in use elsewhere, so only other bitmaps are
					// recycled.
					if (bm != current.getThumbnail() && bm != thumbnail) {
						bm.recycle();
					}
				}
				if (Session.lastBitMap != null) {
					// Session.lastBitMap is shared static state and is cleared on every destroy
					// that finds a preview.
					Session.lastBitMap = null;
				}
			}
		} catch (Exception e) {
			Log.e("viewphoto", "destroy", e);
		}
	}
}
