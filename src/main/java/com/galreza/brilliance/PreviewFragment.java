/*
 * Shows one photo in a pager of three pages: details on the left, the image with action buttons in
 * the center, and comments on the right. onCreate parses the photo from the "photo" argument and
 * onCreateView builds the pages and the drawer. onStart loads the full image into a cache file and
 * fills the first detail rows, and onStop releases bitmaps through cleanUp; each step relies on
 * fields set by the one before. The comments and the owner's avatar load only when their page is
 * first selected, and their tasks report back through addResults and finished. Clicks, long clicks
 * and the popup menu all go through onClick to download, share, vote, favorite or open a user
 * stream.
 */
package com.galreza.brilliance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.ui.TouchImageView;
import com.lorverio.android.util.AstrientBitmapDrawable;
import com.lorverio.android.util.Dates;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Comment;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.PxObject;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.Callback;
import com.galreza.brilliance.tasks.FavoriteTask;
import com.galreza.brilliance.tasks.FragmentCommentTask;
import com.galreza.brilliance.tasks.FragmentCommentsTask;
import com.galreza.brilliance.tasks.FragmentPreviewImageTask;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.tasks.ShareTask;
import com.galreza.brilliance.tasks.VoteTask;
import com.galreza.brilliance.view.util.AstrientViewPager;
import com.galreza.brilliance.view.util.ScrollChecker;
import com.galreza.brilliance.view.util.SetImage;
import com.galreza.brilliance.view.util.ViewAdapter;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreviewFragment extends BasicFragment implements TextView.OnEditorActionListener, TextWatcher, SlidingDrawer.OnDrawerOpenListener,
        SlidingDrawer.OnDrawerCloseListener, Callback<LoadImageJob>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnLongClickListener,
        View.OnClickListener, ScrollChecker {
    private FragmentCommentsTask commentsTask;
    private CommentsAdapter commentsAdapter;
    private View mContentView;
    /**
     * The photo being shown, parsed in onCreate. Nearly every other method reads it, so it must be
     * set before the view is built.
     */
    private Photo current;
    private ListView commentsList;
    private EditText commentBox;
    private SlidingDrawer drawer;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructed it.
     */
    private Handler handler = new Handler();
    /**
     * Pager pages: left holds the details list and the avatar, center holds the description and
     * the action buttons, and right holds the comment box and the comment list.
     */
    private View left;
    private View center;
    private View right;
    private AstrientViewPager pager;
    private ViewAdapter pagerAdapter;
    private TupleAdapter<String, String, String> detailsAdapter;
    /**
     * Optional low-resolution image set through setThumbnail before the view exists. It is shown
     * as a placeholder and the reference is dropped once an image job finishes.
     */
    private Bitmap thumbnail;
    private TouchImageView preview;
    /**
     * Pager index of this fragment, read from the arguments and stored as a tag on the root view.
     */
    private int position;
    private FragmentPreviewImageTask currentTask;
    /**
     * Location of the cached full image; sendTo shares this file when it exists.
     */
    private File cacheFile;
    /**
     * Dialog built by showPopup; it is dismissed on any click and on pause.
     */
    private Dialog popupMenu;
    private NumberFormat nf = Session.numberFormat;

    public PreviewFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With retain-instance off, the fragment is rebuilt on configuration changes and parses
        // its arguments again.
        setRetainInstance(false);
        Bundle args = getArguments();
        String photoStr = args.getString("photo");
        try {
            // The photo arrives as a serialized string. If parsing fails, the error is logged and
            // shown, and current stays null.
            current = Service.instance.parseString(photoStr, Photo.class);
        } catch (Exception e) {
        	Log.e(getClass().getName(), "viewm", e);
            showMessage(e.getMessage());
        }
        position = args.getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle savedInstanceState) {
        mContentView = inflator.inflate(R.layout.previewfragment, null);

        // Stores the pager position on the root view under R.id.handle, so it can be read back
        // from the view.
        mContentView.setTag(R.id.handle, position);
        drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
        drawer.setOnDrawerCloseListener(this);
        drawer.setOnDrawerOpenListener(this);

        left = inflator.inflate(R.layout.viewphoto_left, null);

        center = inflator.inflate(R.layout.viewphoto_center, null);
        // The order of the adds fixes the page indices: 0 is left, 1 is center and 2 is right.
        // onPageSelected depends on these numbers.
        pagerAdapter = new ViewAdapter();
        pagerAdapter.add(left);
        pagerAdapter.add(center);
        right = inflator.inflate(R.layout.viewphoto_right, null);
        pagerAdapter.add(right);
        commentBox = (EditText) right.findViewById(R.id.comment);
        commentBox.addTextChangedListener(this);
        commentBox.setOnEditorActionListener(this);
        // Logged-out users get a disabled comment box whose hint asks them to log in.
        if (!Session.loggedIn(getActivity())) {
            commentBox.setEnabled(false);
            commentBox.setHint(R.string.logintoaddcomments);
        }
        pager = (AstrientViewPager) mContentView.findViewById(R.id.viewpager);
        pager.setOnPageChangeListener(this);

        // Attaching the adapter and jumping to the center page are posted rather than done inline,
        // so they run after onCreateView has returned the view.
        handler.post(new Runnable() {

            @Override
            public void run() {
                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(1);
            }
        });

        preview = (TouchImageView) mContentView.findViewById(R.id.preview);

        // A thumbnail handed in before creation appears at once while the full image loads.
        if (thumbnail != null) {
            preview.setImageDrawable(new AstrientBitmapDrawable(thumbnail));
        }
        preview.setOnLongClickListener(this);
        preview.setAutoMeasure(true);

        center.findViewById(R.id.download).setOnClickListener(this);
        center.findViewById(R.id.sendto).setOnClickListener(this);
        // The favorite and like buttons get a listener only when the user is logged in, and in
        // that case the authrequired view is made visible.
        if (Session.loggedIn(getActivity())) {
            center.findViewById(R.id.favorite).setOnClickListener(this);
            center.findViewById(R.id.like).setOnClickListener(this);
            center.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
        }

        return mContentView;
    }

    @Override
    public boolean shouldScroll(MotionEvent ev) {
        // The outer pager may take the gesture only when the drawer is not open and
        // preview.canMove(ev) is false. With the drawer open, or with an image that can still move
        // under the finger, this returns false.
        return (drawer == null || !drawer.isOpened()) && (preview == null || !preview.canMove(ev));
    }

    @Override
    public void onDrawerClosed() {

    }

    @Override
    public void onDrawerOpened() {

    }

    @Override
    public void onStart() {
        super.onStart();

        File destCacheDir = getActivity().getCacheDir();
        // The cache file name is the file name taken from the image URL with a p_ prefix, placed
        // in the activity's cache directory.
        String fileName = "p_" + Strings.getFileName(current.getImage_url(), true, null);

        cacheFile = new File(destCacheDir, fileName);

        // The task draws into preview and writes cacheFile. It starts on each onStart because
        // onStop recycles the bitmap being shown.
        currentTask = new FragmentPreviewImageTask(this, preview, current, cacheFile);
        currentTask.execute((Void) null);



        // A fresh adapter is made on each start with six summary rows; addResults later clears it
        // and adds the full set.
        detailsAdapter = new TupleAdapter<String, String, String>(getActivity(), R.layout.tuplessplit, R.id.first, R.id.second);
        ListView details = (ListView) left.findViewById(R.id.details);
        details.setAdapter(detailsAdapter);

        TextView description = (TextView) center.findViewById(R.id.description);
        description.setOnClickListener(this);
        // Falls back to the photo name when there is no description.
        description.setText(Strings.ifNull(current.getDescription(), current.getName()));

        detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.category), current.getCategoryName()));
        detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.rating), nf.format(current.getRating())));
        detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.votes), nf.format(current.getVotes_count())));
        detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.favorites), nf.format(current.getFavorites_count())));
        detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.views), nf.format(current.getTimes_viewed())));
        detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.created),
                Dates.format(new Date(PxObject.longDate(current.getCreated_at())), "MMM dd, yyyy HH:mm")));

    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public void started(LoadImageJob item) {
    }

    @Override
    public void finished(LoadImageJob job) {
        // The view's tag must still equal the job's URL; if the view was retagged for another
        // image, the stale result is dropped. On a match, the bitmap is applied through the
        // handler and the placeholder thumbnail reference is released.
        if (job.getUrl().equals(job.getImageView().getTag())) {
            handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
            thumbnail = null;
        }
    }

    @Override
    public void failed(LoadImageJob item) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {

        // The comments page builds its adapter and starts the comments fetch only on the first
        // visit; later visits reuse what was loaded.
        if (index == 2) {
            if (commentsAdapter == null) {
                commentsAdapter = new CommentsAdapter((BasicActivity) getActivity(), this, R.layout.commentrow, 72, 72, new ArrayList<Comment>());
                commentsList = (ListView) right.findViewById(R.id.comments);
                commentsList.setAdapter(commentsAdapter);
                commentsList.setOnItemClickListener(this);
                // Kept in commentsTask so that addResults can ignore results from any other task.
                commentsTask = new FragmentCommentsTask(this, current, 0, 50);
                commentsTask.execute((Void) null);
            }
        } else if (index == 0) {
            ImageView avatar = (ImageView) left.findViewById(R.id.avatar);
            avatar.setOnClickListener(this);
            // A null tag means the avatar was never requested. Setting the tag to the avatar URL
            // both marks it as requested and gives finished the URL to match.
            if (avatar.getTag() == null) {
                User user = current.getUser();
                TextView username = (TextView) left.findViewById(R.id.username);
                username.setText(user.getFullname());
                username.setOnClickListener(this);
                avatar.setTag(user.getUserpic_url());
                LoadImageJob job = new LoadImageJob(user, (BasicActivity) getActivity(), avatar, user.getUserpic_url(), this, 72, 72, true);
                Session.photoThumbnailFetcher.execute(job);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * A long press on the preview downloads the photo. Returning true consumes the press, so no
     * click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        Session.download(getActivity(), null, current);
        return true;
    }

    @Override
    public void onClick(View v) {
        // The popup's buttons call this same listener, so the popup is closed before the action
        // runs.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (v.getId() == R.id.preview) {
            // an id of -1 marks a user entry rather than a photo
        	if(current.getId() == -1){
        		User u = current.getUser();
        		BasicActivity.showUserStream(getActivity(), null, u, false, false);
        	}else{
        		drawer.open();
        	}
        } else if (v.getId() == R.id.description) {
            drawer.close();
        } else if (v.getId() == R.id.download) {
            Session.download(getActivity(), null, current);
        } else if (v.getId() == R.id.sendto) {
            sendTo();
        } else if (v.getId() == R.id.username || v.getId() == R.id.avatar) {
            BasicActivity.showUserStream(getActivity(), null, current.getUser(), false, true);
        } else if (v.getId() == R.id.like) {
            new VoteTask(getActivity(), current, 1).execute((Void) null);
        } else if (v.getId() == R.id.favorite) {
            new FavoriteTask(getActivity(), current, true).execute((Void) null);
        }

    }

    /**
     * Builds a new dialog on each call and wires its buttons to onClick, as on the center page.
     * Any failure is logged and no popup appears.
     */
    public void showPopup() {
        try {
            popupMenu = new Dialog(getActivity());
            popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupMenu.setContentView(R.layout.popupmenu_dialog);
            popupMenu.findViewById(R.id.download).setOnClickListener(this);
            popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
            if (Session.loggedIn(getActivity())) {
                popupMenu.findViewById(R.id.favorite).setOnClickListener(this);
                popupMenu.findViewById(R.id.like).setOnClickListener(this);
                popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
            }

            popupMenu.show();
        } catch (Exception e) {
            android.util.Log.e(getClass().getSimpleName(), "showPopup", e);
        }
    }

    public void sendTo() {

        try {
            // A cached image file is shared as a file through ShareTask; otherwise the branch
            // below sends the URL as text.
            if (cacheFile != null && cacheFile.exists()) {
                new ShareTask(getActivity(), cacheFile).execute();
            } else {
                Intent i = new Intent(Intent.ACTION_SEND);

                // without a cached file only the image URL is shared
                i.setType("text/plain");

                i.putExtra(Intent.EXTRA_TEXT, current.getImage_url());
                // Wrapped in a chooser so the user picks the receiving app each time.
                startActivity(Intent.createChooser(i, getString(R.string.sendto)));
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup is dismissed when the fragment pauses, so it does not stay on screen
        // afterwards.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a comment opens its author's stream.
        Comment comment = commentsAdapter.getItem(position);
        User user = comment.getUser();
        BasicActivity.showUserStream(getActivity(),null,user,false,true);
    }

    public void addResults(FragmentCommentsTask fragmentCommentsTask, Comment[] results) {
        // Results from any task other than the latest commentsTask are ignored. Null results keep
        // the comments already shown, but the detail rows are still rebuilt.
        if (fragmentCommentsTask == commentsTask) {
            if(results != null){
                commentsAdapter.clear();
                for (Comment comment : results) {
                    commentsAdapter.add(comment);
                }
            }

            // Clearing first avoids repeating the six rows added in onStart. The rebuilt list has
            // 17 rows, adding the status, camera, exposure and location data.
            detailsAdapter.clear();
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.category), current.getCategoryName()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.rating), nf.format(current.getRating())));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.votes), nf.format(current.getVotes_count())));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.favorites), nf.format(current.getFavorites_count())));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.views), nf.format(current.getTimes_viewed())));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.created),
                    Dates.format(new Date(PxObject.longDate(current.getCreated_at())), "MMM dd, yyyy HH:mm")));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.status), nf.format(current.getStatus())));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.camera), current.getCamera()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.lens), current.getLens()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.aperture), current.getAperture()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.focal_length), current.getFocal_length()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.iso), current.getIso()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.shutter_speed), current.getShutter_speed()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.taken), current.getTaken_at()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.location), current.getLocation()));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.latitude), nf.format(current.getLatitude())));
            detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.longitude), nf.format(current.getLongitude())));

        }
    }

    public void dataChanged(Object src) {
        // Works only once the comments page has been shown, since commentsAdapter is created
        // there.
        commentsAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only an Enter key event acts; an editor action without a key event falls through and
        // returns false.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String comment = commentBox.getText().toString();
            if (comment != null) {
                // The text is trimmed, so "  nice  " posts as "nice" and blank input posts
                // nothing, although the keyboard is still hidden.
                comment = comment.trim();
                if (!Strings.isNull(comment)) {
                    // The new comment appears at the top at once, with id -1 and the current local
                    // time as a yyyy-MM-dd'T'HH:mm:ss string without a zone, before
                    // FragmentCommentTask sends it.
                    Comment c = new Comment();
                    c.setUser(Session.getUser(getActivity()));
                    c.setId(-1);
                    c.setBody(comment);
                    c.setTo_whom_user_id(current.getUser().getId());
                    c.setCreated_at(Dates.format(new Date(), "yyyy-MM-dd'T'HH':'mm':'ss"));
                    commentsAdapter.insert(c, 0);
                    commentBox.setText(null);
                    new FragmentCommentTask(this, current, comment).execute();
                }
            }
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(commentBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Comment rows are redrawn only when the list exists and the drawer is open; the drawer's
        // layout is requested on every resume.
        if (commentsList != null && drawer.isOpened()) {
            commentsList.invalidateViews();
        }
        drawer.requestLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases bitmaps on each stop; onStart starts a new image load when the fragment comes
        // back.
        cleanUp();
    }

    public void cleanUp() {
        try {
            List<Bitmap> bms = new ArrayList<Bitmap>();
            ImageView preview = (ImageView) this.findViewById(R.id.preview);
            if (preview != null) {
                Drawable d = preview.getDrawable();
                // The drawable is detached before its bitmap is recycled, so the view never draws
                // a recycled bitmap.
                preview.setImageBitmap(null);
                preview.setImageDrawable(null);
                if (d instanceof AstrientBitmapDrawable) {
                    Bitmap bm = ((BitmapDrawable) d).getBitmap();
                    // A bitmap that is the photo's thumbnail or this fragment's thumbnail is left
                    // alone; only another loaded image is recycled.
                    if (bm != current.getThumbnail()) {
                        if (bm != thumbnail) {
                            bm.recycle();
                        }
                    }
                }

                if (Session.lastBitMap != null) {
                    Session.lastBitMap = null;
                }
            }

            if (commentsList != null) {
                // Row icons are collected here and recycled only after the loop, once each view
                // has dropped its drawable. Clearing the tag lets a later load use the view again.
                int stop = commentsList.getChildCount();
                for (int i = 0; i < stop; i++) {
                    View v = commentsList.getChildAt(i);

                    ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                    if (imageView != null) {
                        Drawable d = imageView.getDrawable();
                        if (d instanceof AstrientBitmapDrawable) {
                            BitmapDrawable bd = (BitmapDrawable) d;
                            Bitmap bm = bd.getBitmap();
                            if (bm != null) {
                                bms.add(bm);
                                imageView.setTag(null);
                                imageView.setImageDrawable(null);
                            }
                        }
                    }
                }
            }
            for(Bitmap b : bms){
                b.recycle();
            }

        } catch (Exception e) {
            // Any failure during cleanup is logged and the remaining steps are skipped.
            Log.e("viewphoto", "destroy", e);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu m) {
        // Preparing the options menu shows the popup dialog instead, each time the menu is
        // prepared.
        showPopup();
    }

}
