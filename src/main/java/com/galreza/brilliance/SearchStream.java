/*
 * Shows search results for one term on a two-page pager: page 0 is a photo grid filled one page at
 * a time by SearchTask, and page 1 is a people list that SearchUsersTask loads only when that page
 * is first selected. Both task types report back through the addResults overloads, which drop
 * results from any task that is no longer the current one. Tapping the title or bookmark view adds
 * or removes a search bookmark on a background executor, then posts updateBookmark to the handler
 * to refresh the label. Avatar loads call back into finished, and onStop recycles thumbnails
 * except those of the picked photo and user.
 */
package com.galreza.brilliance;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.util.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.tasks.SearchTask;
import com.galreza.brilliance.tasks.SearchUsersTask;
import com.galreza.brilliance.util.AnalyticsUtils;
import com.galreza.brilliance.view.util.Days;
import com.galreza.brilliance.view.util.SetImage;
import com.galreza.brilliance.view.util.ViewAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchStream extends BasicActivity implements com.galreza.brilliance.tasks.Callback<LoadImageJob>,
        ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
    private View center;
    private ListView hlistView;
    /**
     * Backing list handed to the grid adapter; addResults grows it through adapter.add and clears
     * it through adapter.clear.
     */
    private ArrayList<Photo> items;

    private ViewPager pager;
    private ViewAdapter pagerAdapter;
    private PhotosGridAdapter adapter = null;
    protected Photo pickedPhoto;
    protected User pickedUser;
    /**
     * The only photo search whose results addResults accepts; replacing or nulling it makes late
     * results from older tasks ignored.
     */
    private SearchTask currentTask = null;
    private GridView photosGrid;
    private TodayGridAdapter uadapter = null;
    private SearchUsersTask ucurrentTask = null;
    private View right;
    protected ListView ulistView;

    private String term;
    /**
     * Index of the last photo page requested: 0 from onCreate, raised by one in onScroll before
     * each new request, and passed to showPreview.
     */
    private int pageNumber = 0;
    private int pageSize = 10;
    private Handler handler = new Handler();

    private int userId;

    /**
     * Passed to every SearchTask: 4 with large thumbnails, otherwise min(3, 3), which stays 3.
     */
    protected int imageSize = 3;

    private String termName;

    /**
     * When false, users with a photo count of zero are left out of the people list.
     */
    private boolean showEmpty;

    /**
     * Sent as the page size of the single people search, so it caps how many users are requested.
     */
    private int peopleLimit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.searchstream);

        // Read the search parameters from the extras.
        term = getIntent().getExtras().getString("term");
        termName = getIntent().getExtras().getString("termName");
        // Bundle.getInt gives 0 when "userid" is absent, which the search and a new bookmark then
        // use as the user id.
        userId = getIntent().getExtras().getInt("userid");

        LayoutInflater layoutInflator = getLayoutInflater();
        // Added to the pager in this order, so center is page 0 and right is page 1, the page
        // number onPageSelected checks.
        right = layoutInflator.inflate(R.layout.searchstream_right, null);
        center = layoutInflator.inflate(R.layout.userstream_center, null);

        pagerAdapter = new ViewAdapter();
        pagerAdapter.add(center);
        pagerAdapter.add(right);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        mIndicator.setOnPageChangeListener(this);
        pager.setCurrentItem(0);

        photosGrid = (GridView) center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);

        items = new ArrayList<Photo>();
        // Defaults to true: a single column of 480x480 wide thumbnails with imageSize 4, otherwise
        // a 256x256 grid with imageSize 3.
        boolean singleColumn = Session.getSettings(this).getBoolean("search.largethumbnails", true);
        if (singleColumn) {
            adapter = new PhotosGridAdapter(this, this, R.layout.photothumbnailwide, 480, 480, items);
            photosGrid.setNumColumns(1);
            imageSize = 4;
        } else {
            imageSize = Math.min(3, imageSize);
            adapter = new PhotosGridAdapter(this, this, R.layout.photothumbnail, 256, 256, items);
        }
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        findViewById(R.id.bookmark).setOnClickListener(this);

        final TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(Strings.ifNull(termName, term));
        textView.setOnClickListener(this);

        pageNumber = 0;
        // Page 0 is requested at once; its photos arrive through addResults(SearchTask, Photo[]),
        // which clears the grid first for page 0.
        currentTask = new SearchTask(this, userId, term, pageNumber, pageSize, imageSize);
        currentTask.execute((Void) null);

        Runnable r = new Runnable() {

            @Override
            public void run() {
                updateBookmark();
            }
        };
        // Posted rather than called directly, so the bookmark lookup runs on a later pass of the
        // handler's looper, after onCreate returns.
        handler.post(r);

        // Read after the first search starts, since only the people list, built later in
        // onPageSelected or addResults, uses them.
        showEmpty = Session.getSettings(this).getBoolean("search.showempty", false);
        peopleLimit = Session.getSettings(this).getInt("search.peoplelimit", 50);

    }

    /**
     * Binds one cursor column to a row view chosen by view id and returns true when handled; any
     * other id returns false so the caller keeps its default binding. For the icon, an address not
     * starting with "http" shows the launcher icon. Otherwise a 72x72 LoadImageJob is queued, and
     * the view's tag records the expected address for finished to check.
     */
    public boolean setViewValue(final View view, final Cursor cursor,
            final int columnIndex) {
        boolean result = true;
        if (view.getId() == R.id.nameinenglish) {
            BookmarkRecord record = new BookmarkRecord();
            record.load(cursor);

            TextView textView = (TextView) view;
            textView.setText(record.getEnglishName());
        } else if (view.getId() == R.id.timestamp) {
            TextView textView = (TextView) view;
            textView.setText(Days.getDaysString(getResources(), cursor.getLong(columnIndex), Locale.getDefault()));
        } else if (view.getId() == R.id.hicon) {
            String avatarUrl = cursor.getString(columnIndex);
            ImageView imageView = (ImageView) view;
            // Clearing the old bitmap and retagging first keeps a reused view from showing, or
            // accepting, an image meant for an earlier row.
            imageView.setImageBitmap(null);
            imageView.setTag(avatarUrl);
            if (!avatarUrl.startsWith("http")) {
                imageView.setImageResource(R.drawable.ic_launcher);
            } else {
                LoadImageJob job = new LoadImageJob(hlistView, this, imageView, avatarUrl, this, 72, 72, true);
                Session.photoThumbnailFetcher.execute(job);
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void started(LoadImageJob item) {
    }

    @Override
    public void finished(LoadImageJob item) {
        // The tag holds the address last asked for by this view, so a job for a row since rebound
        // to another address is dropped. The bitmap is set through the handler, on the thread the
        // handler was created on.
        if (item.getUrl().equals(item.getImageView().getTag())) {
            handler.post(new SetImage(null, null, item.getImageView(), item.getBitmap()));
        }
    }

    @Override
    public void failed(LoadImageJob item) {
    }

    @Override
    public void dataChanged(Object item) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        // Page 1 is set up only once: a non-null uadapter means the list and its single
        // SearchUsersTask (page 0, peopleLimit users) already exist.
        if (page == 1) {
            if (uadapter == null) {
                uadapter = new TodayGridAdapter(this, this, R.layout.searchuserrow, 72, 72, new ArrayList<User>());
                ulistView = (ListView) right.findViewById(R.id.rightlist);

                ulistView.setAdapter(uadapter);
                ulistView.setOnItemClickListener(this);

                ucurrentTask = new SearchUsersTask(this, term, 0, peopleLimit);
                ucurrentTask.execute((Void) null);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row reaches the end; e.g. first 4 + visible 6 >= total 10.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        if (loadMore) {
            // A grid holding fewer than pageSize items never asks for more, so an empty or short
            // first page ends paging; with 10 of 10 shown, page 1 is requested.
            boolean pageFullEnough = totalItemCount >= pageSize;
            if (pageFullEnough && Integer.MAX_VALUE > totalItemCount) {
                // At most one photo search runs at a time; the page number is raised only when a
                // new task actually starts.
                if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                    currentTask = new SearchTask(this, userId, term, ++pageNumber, pageSize, imageSize);
                    currentTask.execute((Void) null);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only photo-grid long presses start a download; the event is consumed either way.
        if (parent.getAdapter() != uadapter) {
            Photo item = adapter.getItem(position);
            if (item != null) {
                Session.download(this, null, item);
            }
        }
        return true;
    }

    /**
     * Sets the label to bookmarked or not from whether a matching search bookmark exists; any
     * error is logged and the label is left as it was.
     */
    private void updateBookmark() {
        try {
            TextView bookmark = (TextView) findViewById(R.id.bookmark);
            SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
            // Search bookmarks (user id 0 or below) are matched by name, with the term wrapped in
            // double quotes; a user bookmark under the same name is not this search's.
            BookmarkRecord record = dao.get("user_id <= 0 AND name = ?", "\"" + term + "\"");
            if (record == null) {
                bookmark.setText(R.string.bookmark);
            } else {
                bookmark.setText(R.string.bookmarked);
            }
        } catch (Exception e) {
            Log.e("search", "bookmarks", e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // People-list taps open that user's stream. For photos, an id of -1 opens the photo
        // owner's stream. Otherwise the preview opens with the current page, page size and search
        // parameters, so it can continue this search.
        if (parent.getAdapter() == uadapter) {
            final User u = uadapter.getItem(position);

            pickedUser = u;
            showUserStream(this, null, u, true, true);
        } else {
            Photo item = adapter.getItem(position);
            if (item != null) {
                pickedPhoto = item;
                try {
                    if (item.getId() == -1) {
                        User user = item.getUser();
                        showUserStream(this, null, user, false, false);
                    } else {
                        // A failed cast or lookup of the thumbnail is caught here on its own, so
                        // the preview still opens without a cached bitmap.
                        try {
                            ImageView iv = (ImageView) v.findViewById(R.id.icon);
                            if (iv != null) {
                                Session.lastBitMap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }

                        Bundle args = new Bundle();
                        args.putInt("userid", userId);
                        args.putString("term", term);
                        args.putInt("imagesize", imageSize);
                        showPreview(adapter, position, pageNumber, pageSize, MODE_SEARCH_STREAM, args);
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both the title and the bookmark view toggle the bookmark. The database work runs on the
        // photoThumbnailFetcher executor, and the label refresh is posted back through the
        // handler.
        if (v.getId() == R.id.title || v.getId() == R.id.bookmark) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(SearchStream.this);
                        BookmarkRecord record = dao.get("user_id <= 0 AND name = ?", "\"" + term + "\"");
                        // Only search bookmarks are looked up, so a user bookmark under the same
                        // name is never deleted here.
                        if (record == null) {
                            record = new BookmarkRecord();
                            record.setName(term);
                            record.setUserId(userId);
                            record.setAvatarUrl("");
                            record.setModified(System.currentTimeMillis());
                            record.setCreated(System.currentTimeMillis());
                            dao.save(record);
                            // Only adding a bookmark is tracked; deletion is not.
                            AnalyticsUtils.getInstance(SearchStream.this).trackEvent("Blogs", "Bookmark Term", term, 1);
                        } else {
                            dao.delete(record.getLuid());
                        }

                        Runnable r = new Runnable() {

                            @Override
                            public void run() {
                                updateBookmark();
                            }
                        };

                        handler.post(r);
                    } catch (Exception e) {
                        Log.e("b", "u", e);
                    }
                }
            };

            Session.photoThumbnailFetcher.execute(r);
        }
    }

    /**
     * Users from a stale task or a null array are ignored, and page 0 replaces the list. With
     * showEmpty off, a user with 0 photos is skipped while one with 3 is added.
     */
    public void addResults(SearchUsersTask task, User[] users) {
        if (task == ucurrentTask && users != null) {
            if (task.getPageNumber() == 0) {
                uadapter.clear();
            }

            for (User user : users) {
                if (showEmpty) {
                    uadapter.add(user);
                } else if (user.getPhotos_count() > 0) {
                    uadapter.add(user);
                }
            }
        }
    }

    public void addResults(SearchTask task, Photo[] photos) {
        if (task == currentTask && photos != null) {
            // A first page replaces the grid and scrolls to the top; later pages are appended in
            // order.
            if (task.getPageNumber() == 0) {
                adapter.clear();
                photosGrid.smoothScrollToPosition(0);
            }
            for (Photo photo : photos) {
                adapter.add(photo);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds rows after a restart, since cleanUp in onStop cleared thumbnails from the items.
        adapter.notifyDataSetChanged();
        if (uadapter != null) {
            uadapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Cleanup runs after super.onStop, and any failure is only logged so stopping the
            // activity never throws.
            cleanUp();
        } catch (Exception e) {
            Log.e("SearchStream", "stop", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the task makes addResults reject photo results that arrive after destroy.
        currentTask = null;
        super.onDestroy();
    }

    /**
     * Collects bitmaps from photo thumbnails, user thumbnails and visible people-row icons,
     * detaching each from its owner first. All are recycled in one pass at the end. The picked
     * photo and user, and a row whose tag matches the picked user's avatar, are skipped so those
     * images stay usable.
     */
    protected void cleanUp() {
        try {
            List<Bitmap> bms = new ArrayList<Bitmap>();
            for (int i = 0, stop = adapter.getCount(); i < stop; i++) {
                Photo mp = adapter.getItem(i);
                if (mp != pickedPhoto) {
                    Bitmap bm = mp.getThumbnail();
                    if (bm != null) {
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }

            if (right != null && uadapter != null) {
                for (int i = 0, stop = uadapter.getCount(); i < stop; i++) {
                    User user = uadapter.getItem(i);
                    if (user != pickedUser) {
                        Bitmap bm = user.getThumbnail();
                        if (bm != null) {
                            bms.add(bm);
                            user.setThumbnail(null);
                        }
                    }
                }
            }

            if (ulistView != null) {
                for (int i = 0, stop = ulistView.getChildCount(); i < stop; i++) {
                    ImageView imageView = (ImageView) ulistView.getChildAt(i).findViewById(R.id.icon);
                    if (imageView != null
                            && (pickedUser == null || !pickedUser.getUserpic_url().equals(imageView.getTag()))) {
                        Drawable d = imageView.getDrawable();
                        // Only AstrientBitmapDrawable icons are recycled; resource images such as
                        // the launcher icon are left alone.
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

            for (Bitmap b : bms) {
                b.recycle();
            }
        } catch (Exception e) {
            Log.e("searchstream", "destroy", e);
        }
    }
}
