/*
 * Shows one user's profile as a swipeable three-page screen: a left page with the large avatar, a
 * details list and a favourites grid, a center page with the user's photo grid and a strip of
 * followers, and a right page listing friends when the user has any. The user arrives as JSON in
 * the launching intent's "user" extra and is parsed once in init. PhotosTask, UserFavoritesTask
 * and FriendsTask report back through the addResults overloads, and each overload accepts a reply
 * only when its task is the one held in the matching field, so replies from replaced tasks are
 * dropped. When the activity stops, cleanUp recycles thumbnail bitmaps held by adapters and
 * visible rows, sparing those of the photo or user last tapped.
 */
package com.galreza.brilliance;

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
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.FriendsTask;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.tasks.PhotosTask;
import com.galreza.brilliance.tasks.SimpleLoadImageCallback;
import com.galreza.brilliance.tasks.UserFavoritesTask;
import com.galreza.brilliance.util.AnalyticsUtils;
import com.galreza.brilliance.view.util.SetImage;
import com.galreza.brilliance.view.util.ViewAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserStream extends BasicActivity implements com.galreza.brilliance.tasks.Callback<LoadImageJob>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener  {

	/**
	 * The three pager pages; right stays null until the user is known to have at least one friend,
	 * so page index 2 exists only once it is set.
	 */
	protected View left;
	protected View center;
	protected View right;
	
	protected ViewPager pager;
	/**
	 * Backs the center photo grid; rebuilt in init according to the single-column setting.
	 */
	protected PhotosGridAdapter adapter=null;
	/**
	 * Friends list on the right page; stays null until that page is first selected, which is how
	 * onPageSelected knows to build it and start FriendsTask.
	 */
	protected TodayGridAdapter fladapter=null;
	/**
	 * Followers strip on the center page, filled with at most twelve users by addResults.
	 */
	protected TodayGridAdapter fadapter;
	/**
	 * The only photo task whose results addResults accepts; assigning a new task makes late
	 * replies of the previous one be ignored.
	 */
	protected PhotosTask currentTask=null;
	protected User current;
	/**
	 * Photos per request, and also the item count the grid must reach before onScroll asks for
	 * another page.
	 */
	protected int pageSize = 12;
	/**
	 * Zero-based page last requested; a reply for page 0 clears the grid and rebuilds the profile
	 * details instead of appending.
	 */
	protected int pageNumber = 0;
	private TupleAdapter<String, String, String> detailsAdapter;
	protected ViewAdapter pagerAdapter;
	/**
	 * Last tapped photo and user; cleanUp skips their bitmaps so the screen opened from the tap
	 * can keep drawing them.
	 */
	protected Photo pickedPhoto;
	protected User pickedUser;
	protected ArrayList<Photo> items;
	protected GridView photosGrid;
	protected GridView fgridview;
	/**
	 * Built on the main thread with the activity, so runnables posted from image callbacks and
	 * background bookmark work update views there.
	 */
	protected Handler handler = new Handler();
	protected boolean singleColumn;
	protected boolean firstTime=true;
	/**
	 * Quality level passed to PhotosTask; init reads it from the "quality" setting and may lower
	 * it for the multi-column grid.
	 */
	protected int imageSize=3;
	protected PhotosGridAdapter userFavsAdapter=null;
	private UserFavoritesTask favcurrentTask;

	@Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	init();
	}


    protected void init()
    {
    	overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    	setContentView(R.layout.userstream);
    	// The intent must carry the user as JSON; if parsing throws, the message is shown and the
    	// activity finishes before any view is wired.
    	String json = this.getIntent().getExtras().getString("user");
    	try
    	{
    		current = Service.instance.parseString(json, User.class);
    	}
    	catch(Exception e)
    	{
        	Log.e(getClass().getName(),"viewb",e);
        	showMessage(e.getMessage());
        	// Without a user there is nothing to show.
        	finish();
        	return;
    	}
    	
    	LayoutInflater inflater = getLayoutInflater();

    	left = inflater.inflate(R.layout.userstream_left, null);
    	center = inflater.inflate(R.layout.userstream_center,null);
    	// Read before the column decision below, which may cap it.
    	imageSize = Session.getSettings(this).getInt("quality", 4);

    	pagerAdapter = new ViewAdapter();
    	pagerAdapter.add(left);
    	pagerAdapter.add(center);
    	
    	// Adds the friends page only when there are friends; addResults can still add it after a
    	// page-0 reload if the count has changed.
    	if(current.getFriends_count()>0)
    	{
	    	right = inflater.inflate(R.layout.userstream_right, null);
	    	pagerAdapter.add(right);
    	}
    	
    	pager = (ViewPager)findViewById(R.id.viewpager);
    	pager.setAdapter(pagerAdapter);
    	// Opens on the center page at index 1; onBackPressed returns here before leaving the
    	// screen.
    	pager.setCurrentItem(1);
    	pager.setOnPageChangeListener(this);
        photosGrid = (GridView) center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        
        items = new ArrayList<Photo>();

        singleColumn = Session.getSettings(this).getBoolean("browse.singlecolumn", false);
        // Single column uses wide 400px thumbnails; otherwise 256px thumbnails and a quality of at
        // most 3, so a stored quality of 4 is sent as 3.
        if(singleColumn)
        {
	        adapter = new PhotosGridAdapter(this, new SimpleLoadImageCallback(handler), R.layout.photothumbnailwide, 400,400, items);
	        photosGrid.setNumColumns(1);
        }
        else
        {
        	imageSize = Math.min(3, imageSize);
        	adapter = new PhotosGridAdapter(this, new SimpleLoadImageCallback(handler), R.layout.photothumbnail, 256,256, items);
        }
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this); 
        TextView title = (TextView)this.findViewById(R.id.title);
        title.setText(current.getFullname());
        title.setOnClickListener(this);
        
        fgridview = (GridView) center.findViewById(R.id.followers);
        fgridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        fgridview.setVerticalScrollBarEnabled(false);
        fgridview.setHorizontalScrollBarEnabled(false);
        // The activity itself is the image callback here, so follower thumbnails arrive through
        // finished.
        fadapter = new TodayGridAdapter(this, this, R.layout.followerthumbnail, 72,72, new ArrayList<User>());
        fgridview.setAdapter(fadapter);
        fgridview.setOnItemClickListener(this);        
        findViewById(R.id.bookmark).setOnClickListener(this);
 
        // With no cached thumbnail and no pending load, fetches a 72px avatar; the tag set first
        // lets finished drop the bitmap if the view is later tagged with another URL. Otherwise
        // the cached thumbnail fills both the small and the large avatar.
        if(current.getThumbnail()==null && !current.isAlreadyQueued())
        {
            ImageView iv = (ImageView)this.findViewById(R.id.avatar);
            iv.setTag(current.getUserpic_url());
            LoadImageJob job = new LoadImageJob(this, this, iv, current.getUserpic_url(), this, 72,72, false);
            Session.thumbnailFetcher.execute(job);
        }
        else
        {

        	AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(current.getThumbnail());
			ImageView iv = (ImageView)this.findViewById(R.id.avatar);
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(bmd);
	        
	        iv = (ImageView)left.findViewById(R.id.largeavatar);
			iv.setVisibility(View.VISIBLE);
			iv.setImageDrawable(bmd);
        }

        // Posted so the bookmark label is filled by the handler after init returns.
        Runnable r = new Runnable(){@Override public void run() {updateBookmark();}};
        handler.post(r);


        detailsAdapter = new TupleAdapter<String, String, String>(this, R.layout.tupleslist2, R.id.first, R.id.second);
        ListView details = (ListView) left.findViewById(R.id.details);
        details.setAdapter(detailsAdapter);
      
        // Created now but attached to the favourites grid only when a page-0 reply shows the user
        // has favourites.
        userFavsAdapter = new PhotosGridAdapter(this, this, R.layout.smallfavthumbnail, 100,100, new ArrayList<Photo>());
        pageNumber=0;
        // Requests page 0; its reply fills the grid, the details list and may start the favourites
        // task.
        currentTask = new PhotosTask(this,  current, pageNumber, pageSize,imageSize);
        currentTask.execute(new Void[] { null });
        AnalyticsUtils.getInstance(this).trackEvent("Blogs", "View", current.getUsername(), 1L);
    }
    
    @Override public void started(LoadImageJob item)
    {
    }

    
    /**
     * Applies the bitmap only if the view's tag still equals the job's URL; a view since tagged
     * for another image, or untagged by cleanUp, keeps what it has. The image is set through the
     * handler on the main thread.
     */
    @Override public void finished(LoadImageJob imageJob)
    {
    	if(imageJob.getUrl().equals(imageJob.getImageView().getTag())){
    	    handler.post(new SetImage(null, null, imageJob.getImageView(), imageJob.getBitmap()));
    	}
    }
    
	@Override public void failed(LoadImageJob item)
    {
    }

	/**
	 * Refreshes only the friends list, and only once it exists.
	 */
	@Override public void dataChanged(Object d)
    {
    	if(fladapter!=null)
    	{
    		fladapter.notifyDataSetChanged();
    	}
    }    

	@Override public void onPageScrollStateChanged(int state)
	{
	}

	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * Page 0 loads a 300px avatar when the view's tag does not already hold this user's picture
	 * URL, so revisits do not fetch again, and enables long-press download on it. The first visit
	 * to page 2 builds the friends list and requests up to 50 friends.
	 */
	@Override public void onPageSelected(int page)
	{
		if(page==0)
		{
	        ImageView iv = (ImageView)left.findViewById(R.id.largeavatar);
	        iv.setOnLongClickListener(this);
			if(!current.getUserpic_url().equals(iv.getTag()))
			{
				iv.setTag(current.getUserpic_url());
                LoadImageJob job = new LoadImageJob(this, this, iv, current.getUserpic_url(), this, 300,300, false);
                Session.thumbnailFetcher.execute(job);				
			}
		}
		else if(page==2)
		{
			if(fladapter==null)
			{
		        ArrayList<User> data = new ArrayList<User>();
		    	fladapter = new TodayGridAdapter(this, this, R.layout.friendrow, 72,72, data);
		    	this.flistView = (ListView)right.findViewById(R.id.rightfriends);
		    	this.flistView.setAdapter(fladapter);
		    	this.flistView.setOnItemClickListener(this);

		    	this.flcurrentTask = new FriendsTask(this,  current, 0, 50);
		    	this.flcurrentTask.execute(new Void[] { null });

			}
		}
	}
	 /**
	  * Requests the next page when the last visible item reaches the end, at least one full page
	  * is loaded and no photo task is still running. Example: 12 items, first visible 6, 6 visible
	  * gives 12 >= 12 and 12 >= 12, so page 1 is requested if the task has finished. A grid
	  * holding fewer than 12 items never asks for more.
	  */
	 public void onScroll(AbsListView view, int firstVisibleItem, 
	 int visibleItemCount, int totalItemCount) 
	 {
	  int lastInScreen = firstVisibleItem + visibleItemCount;

	        if(lastInScreen >= totalItemCount
	        	&& totalItemCount >= pageSize
	            && Integer.MAX_VALUE > totalItemCount
	            && (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) 
	        {
		    	// Advanced before starting the task so a later tap passes the same page to
		    	// showPreview.
		    	pageNumber++;

		    	currentTask = new PhotosTask(this,  current, pageNumber, pageSize,imageSize);
		    	currentTask.execute(new Void[] { null });
	        }
	 }

	 public void onScrollStateChanged(AbsListView view, int scrollState) {}    
	 
	 /**
	  * A long press on the large avatar downloads the picture under the username, building a Photo
	  * from the avatar URL, cached thumbnail and a file name taken from the URL with ".jpg". The
	  * title branch sets pageNumber to 0 and pre-increments it, so it requests page 1, which is
	  * appended rather than clearing the grid, and returns false.
	  */
	 @Override public boolean onLongClick(View v)
	 {
		 boolean handled = false;
		if(v.getId()==R.id.largeavatar)
		{
			Photo photo = new Photo();
			photo.setImage_url(current.getUserpic_url());
			photo.setThumbnail(current.getThumbnail());
			photo.setName(Strings.getFileName(current.getUserpic_url(),".jpg"));
			Session.download(this, current.getUsername(), photo);
			handled = true;
		}
		else if(v.getId()==R.id.title)
		{
			pageNumber=0;
			currentTask = new PhotosTask(this,  current, ++pageNumber, pageSize,imageSize);
			currentTask.execute(new Void[] { null });
		}
		return handled;
	 }



	 /**
	  * Sets the label from whether a bookmark row exists for this user id; it touches a view, so
	  * callers post it to the handler.
	  */
	 private void updateBookmark()
	 {
		TextView bookmark = (TextView)findViewById(R.id.bookmark); 
		final SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
		BookmarkRecord record = dao.get("user_id", "" + current.getId());
		if(record==null)
		{
			bookmark.setText(R.string.bookmark);
		}
		else
		{
			bookmark.setText(R.string.bookmarked);
		}
	 }
	 private NumberFormat nf = Session.numberFormat;
	/**
	 * From a side page, back first returns to the center page; a second press leaves the screen.
	 */
	@Override public void onBackPressed ()
	{
		if(pager.getCurrentItem()!=1)
		{
			pager.setCurrentItem(1);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * Always consumes the long press, even when there is no item at that position.
	 */
	@Override public boolean onItemLongClick(AdapterView<?> parent, View v,	int position, long id)
	{
		final Photo r = adapter.getItem(position);
		if(r!=null)
		{
			Session.download(this, current.getUsername(), r);
		}
		return true;
	}
	
	/**
	 * Dispatches on which adapter backs the tapped list: friends and followers open that user's
	 * stream, favourites and photos open a preview. The tapped cell's bitmap is stored in
	 * Session.lastBitMap; if the drawable is not a BitmapDrawable the cast throws, is logged, and
	 * the preview still opens.
	 */
	@Override public void onItemClick(AdapterView<?> source, View v, int position, long id)
	{
		if(source.getAdapter()==this.fladapter)
		{
			User clicked = this.fladapter.getItem(position);
			pickedUser =clicked;
			showUserStream(this, current, clicked,true, true);
		}
		else if(source.getAdapter()==this.fadapter)
		{
			User clicked = this.fadapter.getItem(position);
			pickedUser =clicked;
			showUserStream(this, current, clicked,true, true);
		}
		else if(source.getAdapter()==this.userFavsAdapter)
		{
			Photo clicked = this.userFavsAdapter.getItem(position);
			if(clicked!=null)
			{
				pickedPhoto = clicked;
				if(clicked!=null)
				{
			    	try
			    	{
			    		ImageView iv = (ImageView) v.findViewById(R.id.icon);
			    		if(iv!=null)
			    		{
			    			Session.lastBitMap = ((BitmapDrawable)iv.getDrawable()).getBitmap();
			    		}
			    	}
			    	catch(Exception e)
			    	{
			        	Log.e(getClass().getName(),e.getMessage(),e);
			    	}
					Bundle args = new Bundle();
					args.putInt("userid", current.getId());
					args.putInt("imagesize", imageSize);
					// Favourites preview starts at page 0 with 12 per page, the count
					// UserFavoritesTask was asked for.
					this.showPreview(this.userFavsAdapter, position, 0, 12, MODE_FAVORITES_STREAM, args);	
				}
			}
		}
		else
		{
			final Photo clicked = adapter.getItem(position);
			pickedPhoto = clicked;
			if(clicked!=null)
			{
		    	try
		    	{
		    		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		    		if(iv!=null)
		    		{
		    			Session.lastBitMap = ((BitmapDrawable)iv.getDrawable()).getBitmap();
		    		}
		    	}
		    	catch(Exception e)
		    	{
		        	Log.e(getClass().getName(),e.getMessage(),e);
		    	}
				Bundle args = new Bundle();
				args.putInt("userid", current.getId());
				args.putInt("imagesize", imageSize);
				// Passes the current page and page size so the preview continues from the photos
				// already loaded.
				this.showPreview(this.adapter, position, pageNumber, pageSize, MODE_USER_STREAM, args);	
			}
		}
	}
	/**
	 * Title and bookmark both toggle the bookmark: work runs on the photoThumbnailFetcher
	 * executor, then updateBookmark is posted back to the handler. The avatar reloads from page 0,
	 * which clears and rebuilds the grid.
	 */
	@Override public void onClick(View v)
	{
		if(v.getId()==R.id.title || v.getId()==R.id.bookmark)
		{
			if(this.current!=null)
			{
				Runnable r = new Runnable(){
					@Override public void run() {
						try
						{
							final SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(UserStream.this);

							BookmarkRecord record = null;
							// A positive id is looked up by user_id alone; otherwise the lookup
							// also matches the quoted full name.
							if(current.getId()>0)
							{
								record = dao.get("user_id", "" + current.getId());
							}
							else
							{
								record = dao.get("user_id = " + current.getId() + " and name = ?", "\"" + current.getFullname() + "\"");
							}
							// No row means create one with both timestamps set to now; an existing
							// row is deleted, so each tap flips the state.
							if(record==null)
							{
								record = new BookmarkRecord();
								record.setName(current.getFullname());
								record.setUserId(current.getId());
								record.setAvatarUrl(current.getUserpic_url());
								record.setModified(System.currentTimeMillis());
								record.setCreated(System.currentTimeMillis());
								dao.save(record);
						        AnalyticsUtils.getInstance(UserStream.this).trackEvent("Blogs", "Bookmark", current.getUsername(), 1L);
							}
							else
							{
								dao.delete(record.getLuid());
							}
							handler.post(new Runnable(){@Override public void run() {updateBookmark();}});
					    }
						catch(Exception e)
						{
							Log.e("b","u",e);
						}
					}};
				Session.photoThumbnailFetcher.execute(r);
			}
		}
		else if(v.getId()==R.id.avatar)
		{
			pageNumber=0;
			currentTask = new PhotosTask(this,  current, pageNumber, pageSize,imageSize);
			currentTask.execute(new Void[] { null });
		}
	}

	protected ListView flistView;
	protected FriendsTask flcurrentTask=null;
	/**
	 * Accepted only from the current favourites task once the left page exists. Arrays.asList
	 * writes through to the array, so the shuffle changes the order the photos are added in; the
	 * grid and its title become visible only when results are non-null.
	 */
	public void addResults(UserFavoritesTask task, Photo[] results)
	{
		if(task==this.favcurrentTask && this.userFavsAdapter!=null && this.left !=null)
		{
			this.userFavsAdapter.clear();
			if(results!=null)
			{
				Collections.shuffle(Arrays.asList(results));
				left.findViewById(R.id.favs).setVisibility(View.VISIBLE);
				left.findViewById(R.id.favtitle).setVisibility(View.VISIBLE);
				for(Photo r : results)
				{
					userFavsAdapter.add(r);
				}
			}
		}
	}
	/**
	 * Ignores stale or null replies. A page-0 reply clears the grid, adds the friends page if the
	 * count is now positive and it is missing, refreshes the about text and the eight detail rows,
	 * and starts a favourites task for the first 12 when the user has any.
	 */
	public void addResults(PhotosTask task, Photo[] results)
	{

		if(task==this.currentTask && results!=null)
		{
			if(task.getPageNumber()==0)
			{
				this.adapter.clear();

				if(this.current.getFriends_count()>0 && right==null)
				{
		    		LayoutInflater inflater = getLayoutInflater();
			    	right = inflater.inflate(R.layout.userstream_right, null);
			    	pagerAdapter.add(right);
			    	pagerAdapter.notifyDataSetChanged();
				}
				
				if(!Strings.isNull(current.getAbout()))
				{
			    	TextView tv = (TextView)this.left.findViewById(R.id.description);
			    	tv.setText(current.getAbout());
				}
				detailsAdapter.clear();
				detailsAdapter.add(new Tuple(null, getString(R.string.affection), nf.format(current.getAffection())));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.followers), nf.format(current.getFollower_count())));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.friends), nf.format(current.getFriends_count())));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.favorites), nf.format(current.getIn_favorites_count())));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.photos), nf.format(current.getPhotos_count())));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.city), current.getCity()));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.state), current.getState()));
				detailsAdapter.add(new Tuple(null, this.getString(R.string.country), current.getCountry()));
				if(current.getIn_favorites_count()>0)
				{
					GridView favs = (GridView) left.findViewById(R.id.favs);
					favs.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					favs.setVerticalScrollBarEnabled(false);
					favs.setHorizontalScrollBarEnabled(false);
			    	favs.setAdapter(this.userFavsAdapter);
			    	favs.setOnItemClickListener(this);
			    	
				    favcurrentTask = new UserFavoritesTask(this,current.getId(), 0, 12,2);
				    favcurrentTask.execute(new Void[] { null });
				}
				
			}
			// Any exception while appending is logged, leaving the photos added before it in the
			// grid.
			try
			{
				for(Photo r : results)
				{
					adapter.add(r);
				}
			}
			catch(Exception e)
			{
				Log.e("insert",e.getMessage(),e);
			}
		}
	}
	/**
	 * Followers arrive through the current photo task; an empty or null array leaves the strip as
	 * it was.
	 */
	public void addResults(PhotosTask task, User[] results)
	{
		if(task==this.currentTask && this.fadapter!=null && results!=null && results.length>0)
		{
			int added = 0;

			this.fadapter.clear();
			this.center.findViewById(R.id.followers).setVisibility(View.VISIBLE);

			for(User r : results)
			{
				fadapter.add(r);
				// Stops after the 12th follower: added reaches 12 on that add and the break fires.
				if(++added>11)
				{
					break;
				}
			}
		}
	}	
	/**
	 * The list is cleared before the null check, so a null reply empties it.
	 */
	public void addResults(FriendsTask task, User[] results)
	{
		if(task==this.flcurrentTask && this.fladapter!=null && right !=null)
		{
			this.fladapter.clear();
			
			if(results==null) return;
			for(User user : results)
			{
				fladapter.add(user);
			}
		}
	}

	
	/**
	 * Re-renders both grids so rows reflect thumbnails that cleanUp cleared on the previous stop.
	 */
	@Override protected void onStart()
	{
		super.onStart();
		adapter.notifyDataSetChanged();
		if(fadapter!=null)
		{
			fadapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * cleanUp runs after super.onStop; exceptions are logged, not rethrown.
	 */
	protected void onStop() {
		try
		{
			super.onStop();
			this.cleanUp();
		}
		catch(Exception e)
		{
			Log.e("UserStream","stop",e);
		}
	}
	protected void onDestroy() { 
		// Clearing the field makes any photo reply still in flight fail the task check in
		// addResults.
		this.currentTask=null;
		super.onDestroy(); 
	}
	
	/**
	 * Gathers bitmaps from the photo and friends adapters and from visible grid and list rows,
	 * clearing each reference, and recycles them all at the end so nothing is recycled while a
	 * later loop still reads views.
	 */
	protected void cleanUp()
	{
		try
		{
			List<Bitmap> bms = new ArrayList<Bitmap>();
			
			for(int i = 0 , mx = adapter.getCount();i<mx;i++)
			{
				Photo r = adapter.getItem(i);
				if(r==pickedPhoto) continue;
				Bitmap bm = r.getThumbnail();
				if(bm!=null)
				{
					bms.add(bm);
					r.setThumbnail(null);
				}
			}
			
			if(right!=null && fladapter!=null)
			{
				for(int i = 0 , mx = fladapter.getCount();i<mx;i++)
				{
					User r = fladapter.getItem(i);
					if(r==pickedUser) continue;
					Bitmap bm = r.getThumbnail();
					if(bm!=null)
					{
						bms.add(bm);
						r.setThumbnail(null);
					}
				}
			}
			
			if(this.photosGrid!=null)
			{
		    	for(int i = 0 , mx = this.photosGrid.getChildCount();i < mx;i++)
		    	{
		    		ImageView iv = (ImageView) photosGrid.getChildAt(i).findViewById(R.id.icon);
		    		if(iv==null)
		    		{
		    			continue;
		    		}
		    		if(pickedPhoto!=null && pickedPhoto.getImage_url().equals(iv.getTag()))
		    		{
		    			continue;
		    		}
		    		Drawable d = iv.getDrawable();
		    		// Only drawables of this type are released; the tag is reset too, so a late
		    		// finished for this view no longer matches and does not set a recycled image.
		    		if(d instanceof AstrientBitmapDrawable)
		    		{
		    			BitmapDrawable bmd = (BitmapDrawable) d;
		    			Bitmap bm = bmd.getBitmap();
		    			if(bm!=null)
		    			{
		    				bms.add(bm);
		    				iv.setTag(null);
		    				iv.setImageDrawable(null);
		    			}
		    		}
		    	}
			}
			if(this.flistView!=null)
			{
		    	for(int i = 0 , mx = this.flistView.getChildCount();i < mx;i++)
		    	{
		    		ImageView iv = (ImageView) this.flistView.getChildAt(i).findViewById(R.id.icon);
		    		if(iv==null)
		    		{
		    			continue;
		    		}
		    		if(pickedUser!=null && pickedUser.getUserpic_url().equals(iv.getTag()))
		    		{
		    			continue;
		    		}
		    		Drawable d = iv.getDrawable();
		    		if(d instanceof AstrientBitmapDrawable)
		    		{
		    			BitmapDrawable bmd = (BitmapDrawable) d;
		    			Bitmap bm = bmd.getBitmap();
		    			if(bm!=null)
		    			{
		    				bms.add(bm);
		    				iv.setTag(null);
		    				iv.setImageDrawable(null);
		    			}
		    		}
		    	}
			}
			if(this.fgridview!=null)
			{
		    	for(int i = 0 , mx = this.fgridview.getChildCount();i < mx;i++)
		    	{
		    		ImageView iv = (ImageView) this.fgridview.getChildAt(i).findViewById(R.id.icon);
		    		if(iv==null)
		    		{
		    			continue;
		    		}
		    		if(pickedUser!=null && pickedUser.getUserpic_url().equals(iv.getTag()))
		    		{
		    			continue;
		    		}
		    		Drawable d = iv.getDrawable();
		    		if(d instanceof AstrientBitmapDrawable)
		    		{
		    			BitmapDrawable bmd = (BitmapDrawable) d;
		    			Bitmap bm = bmd.getBitmap();
		    			if(bm!=null)
		    			{
		    				bms.add(bm);
		    				iv.setTag(null);
		    				iv.setImageDrawable(null);
		    			}
		    		}
		    	}
			}
			// Recycling happens only here, after every source has been detached from its adapter
			// item or view.
			for(Bitmap b :bms)
			{
				b.recycle();
			}
		}catch(Exception e)
		{
			Log.e("viewuser","destroy",e);
		}
	}
}
