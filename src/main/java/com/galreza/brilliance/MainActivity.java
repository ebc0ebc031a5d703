/*
 * Runs the app's start screen: a three-page swipe view with a history list on the left, a grid of
 * users filled by a TodayTask in the center, and a bookmark list on the right. The center page
 * also holds a search field, a sliding drawer with traffic and network status, and two category
 * lists that lead to an advanced-search dialog. The activity registers itself as the listener for
 * nearly every widget and tells the callbacks apart by view id. The history and bookmark lists,
 * with their DAOs and cursors, are only set up by run(), which onPageSelected posts when page 0 or
 * 2 is first shown. Grid results arrive through addResults, which only accepts the task held in
 * currentTask.
 */
package com.galreza.brilliance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.HistoryRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.sync.SyncService;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.tasks.ReadRaw;
import com.galreza.brilliance.tasks.TodayTask;
import com.galreza.brilliance.util.AnalyticsUtils;
import com.galreza.brilliance.view.util.Days;
import com.galreza.brilliance.view.util.SetImage;
import com.galreza.brilliance.view.util.ViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as click, item-click, long-click, scroll, text, drawer, page-change,
 * cursor-binding and image-job listener, so each callback must branch on the source view id before
 * acting.
 */
public class MainActivity extends BasicActivity
		implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener,
			View.OnLongClickListener, com.galreza.brilliance.tasks.Callback<LoadImageJob>, SimpleCursorAdapter.ViewBinder,
			AdapterView.OnItemLongClickListener, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener,
			Runnable, TextView.OnEditorActionListener, TextWatcher, AdapterView.OnItemClickListener,
			View.OnClickListener {
	
	private InputMethodManager inputMethodManager;
	private Dialog introDialog;
	private SlidingDrawer slidingDrawer;
	private ListView categories;
	private ListView blistView;
	private ListView hlistView;
	private GridView gridview;
	
	/**
	 * Null until the bookmarks page (index 2) is selected and run() creates it.
	 */
	protected SimpleDAO<BookmarkRecord> bdao;
	protected Cursor bCursor;
	private View center;
	private View left;
	private View right;
	/**
	 * Null until the history page (index 0) is selected and run() creates it.
	 */
	protected SimpleDAO<HistoryRecord> hdao;
	protected Cursor hCursor;
	private EditText searchField;
	private Dialog searchDialog;
	private ViewAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * Built once in onCreate; addResults, clear and the grid click path all assume it is non-null.
	 */
	private ClassicTodayGridAdapter adapter=null;
	/**
	 * Marks the latest grid loader; addResults drops results from any other TodayTask.
	 */
	private TodayTask currentTask = null;
	/**
	 * Created while the activity is constructed, so runnables posted here run on the main thread;
	 * finished() and onPageSelected rely on this to touch views.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		
		setContentView(R.layout.today);
		
		searchField = (EditText) findViewById(R.id.searchTermField);
		searchField.addTextChangedListener(this);
		searchField.setOnEditorActionListener(this);
		
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		LayoutInflater li = getLayoutInflater();
		center = li.inflate(R.layout.today_center, null);
		left = li.inflate(R.layout.today_left, null);
		right = li.inflate(R.layout.today_right, null);
		
		// Adding order fixes the page indexes: left is 0, center is 1, right is 2. run() and
		// onBackPressed depend on these numbers.
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
		// Opens on the center page, so history and bookmarks stay unloaded until the user swipes.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);

		
		gridview = (GridView) center.findViewById(R.id.gridview);
		gridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        gridview.setVerticalScrollBarEnabled(false);
        gridview.setOnScrollListener(this);
        // A Session flag switches the grid to three columns.
        if (Session.kindle)
        	gridview.setNumColumns(3);
        
        // The field initializer makes this null on every new instance, so each onCreate builds the
        // adapter and starts one TodayTask.
        if (adapter == null) {
        	adapter=new ClassicTodayGridAdapter(this, 
        		this, R.layout.todaythumbnail,
        		256, 256, 
        		new ArrayList<User>());
            gridview.setAdapter(adapter);
            gridview.setOnItemClickListener(this);
            // The task reports back through addResults; keeping it in currentTask lets later
            // results from other tasks be ignored.
            currentTask = new TodayTask(this);
            currentTask.execute((Void) null);
         }
        
        View view;
        view = findViewById(R.id.mainicon);
           view.setOnClickListener(this);

           view = findViewById(R.id.searchbutton);
           view.setOnClickListener(this);
           
           view = findViewById(R.id.menubutton);
           view.setOnClickListener(this);

   		slidingDrawer = (SlidingDrawer) center.findViewById(R.id.slidingDrawer1);
   		slidingDrawer.setOnDrawerCloseListener(this);
   		slidingDrawer.setOnDrawerOpenListener(this);

   		// The same adapter backs both category lists. Position 0 holds the filters label, which
   		// onItemClick treats as "open advanced search"; categories follow from position 1 in the
   		// order Session.getCategories() iterates them.
   		ArrayAdapter<String> a = new ArrayAdapter<String>(this, R.layout.catrow);
   		a.add(this.getString(R.string.filters));
        for (String cat : Session.getCategories().values()) 
 		   a.add(cat);

        ListView cats = (ListView) center.findViewById(R.id.bcats);
        cats.setOnItemClickListener(this);
        cats.setAdapter(a);

   		categories = (ListView) center.findViewById(R.id.categories);
   		categories.setOnItemClickListener(this);
   		categories.setAdapter(a);

        center.findViewById(R.id.rate).setOnClickListener(this);
        center.findViewById(R.id.like).setOnClickListener(this);
        
		
		View bookmarkTitle = right.findViewById(R.id.bookmarktitle);
		// onLongClick returns false, so the long press is not consumed here.
		bookmarkTitle.setOnLongClickListener(this);
   	}

	public void onDrawerClosed() {
	}

	/**
	 * Refreshes the status fields every time the drawer opens. If anything throws, including
	 * getActiveNetworkInfo returning null when no network is active, the error is logged and the
	 * fields not yet set keep their old text.
	 */
	public void onDrawerOpened() {
		try {
	  	  	// This is the app's uid, which is what getUidRxBytes
	  	  	// expects. The value shown is bytes received since Session.bytesInStart.
	  	  	int uid=android.os.Process.myUid();
	  	  	// Example: a UID receive counter of 5,000,000 with Session.bytesInStart at 1,000,000
	  	  	// shows the size string for 4,000,000 bytes.
	  	  	long bytesIn = TrafficStats.getUidRxBytes(uid) - Session.bytesInStart;
	  	  	TextView btv = (TextView) center.findViewById(R.id.bytesin);
	  	  	btv.setText(Strings.getSizeString(bytesIn));

	  	  	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	  	  	NetworkInfo info = cm.getActiveNetworkInfo();
	  	  	TextView tv = (TextView) center.findViewById(R.id.networktype);
	  	  	tv.setText(info.getTypeName());
	  	  	tv = (TextView) center.findViewById(R.id.networkstate);
	  	  	tv.setText(info.getState().name());
		} catch (Exception e) {
			Log.e("main", "trafficstats", e);
		}					
	}

	public boolean onLongClick(View v) {
		v.getId();
		return false;
	}



	/**
	 * Redraws the grid from the adapter's current items.
	 */
	public void dataChanged(Object source) {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * The dialog is built on first use and cached, so later calls only show it again and the
	 * spinner selections carry over between openings.
	 */
	public void showAdvancedSearch() {
		if (searchDialog == null) {
			searchDialog = new Dialog(this);
			searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			searchDialog.setContentView(R.layout.advancedsearch_dialog);
			Button button =(Button) searchDialog.findViewById(R.id.search);
		        button.setOnClickListener(this);

		    Spinner spinner =(Spinner) searchDialog.findViewById(R.id.feature);
		    ArrayAdapter<Tuple<Integer,String,String>> fadapter = new ArrayAdapter<Tuple<Integer,String,String>>(
		            this, android.R.layout.simple_spinner_item);
		            // Each feature Tuple supplies id and second, which onClick later reads as the
		            // search id and the label that starts the term.
		            for (Tuple<Integer,String, String> cat : Session.FEATURES.values()) 
		                fadapter.add(cat); 
		            fadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(fadapter);

		    Spinner spinner2 =(Spinner) searchDialog.findViewById(R.id.include);
		    ArrayAdapter<CharSequence> cadapter = new ArrayAdapter<CharSequence>(
		            this, android.R.layout.simple_spinner_item);
		            // The blank first entry stands for no category filter; include and exclude
		            // share this one adapter.
		            cadapter.add("");
		            for (String cat : Session.getCategories().values()) 
		                cadapter.add(cat); 
		            cadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner2.setAdapter(cadapter);
		    spinner2 =(Spinner) searchDialog.findViewById(R.id.exclude);
		    spinner2.setAdapter(cadapter);
		    spinner2 =(Spinner) searchDialog.findViewById(R.id.sort);
		    Resources res = this.getResources();
		    ArrayAdapter<Tuple<String,String,String>> sadapter = new ArrayAdapter<Tuple<String,String,String>>(
		            this, android.R.layout.simple_spinner_item);
		    // A blank sort tuple comes first so onClick can tell when no sort was picked.
		    sadapter.add(new Tuple<String,String,String>("","",""));
		    String[] labels = res.getStringArray( R.array.entries_sorting);
		    String[] vals = res.getStringArray(R.array.entryvalues_sorting);
		    int i=0;
		    for (String s : labels) {
		    	// vals is indexed in step with labels, so entryvalues_sorting needs at least as many
		    	// entries as entries_sorting. Each tuple holds the sort value as id and the label
		    	// twice.
		    	sadapter.add(new Tuple<String,String,String>(vals[i++], s, s));
		    	
		    }
		    sadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spinner2.setAdapter(sadapter);

		}
		// If showing fails, the exception message goes to showErrorMessage instead of escaping.
		try {
			searchDialog.show();
		} catch (Exception e) {
			this.showErrorMessage(this, e.getMessage());
		}
	}
	
	/**
	 * History rows are deleted at once; bookmark rows are deleted directly or after a prompt, per
	 * the "bookmarks.confirmdelete" preference, which defaults to true. Returns true only for
	 * these two lists, so other long presses are not consumed.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean ret = true;

		if (parent.getId() == R.id.history) {
			Cursor c = (Cursor) hlistView.getAdapter().getItem(position);
			HistoryRecord hr = new HistoryRecord();
			hr.load(c);
			
			// The scroll offset is saved before the delete and restored after requery so the list
			// does not jump to its top.
			int sx=hlistView.getScrollX();
			int sy=hlistView.getScrollY();
			hdao.delete(hr.getLuid());
			hCursor.requery();
			hlistView.scrollTo(sx, sy);
		} else if (parent.getId() == R.id.bookmarks) {
			Cursor c = (Cursor) blistView.getAdapter().getItem(position);
			BookmarkRecord br = new BookmarkRecord();
			br.load(c);
			SharedPreferences sp = Session.getSettings(this);

			if (sp.getBoolean("bookmarks.confirmdelete", true)) {
				// delete(Object) below handles a BookmarkRecord argument, and askDelete is given
				// the same record.
				askDelete(R.string.confirmdelete, br);
			} else {
				delete(br);
			}
		} else {
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Binder for both cursor adapters built in run(). Returning true means this method filled the
	 * view; false lets SimpleCursorAdapter bind it, as happens for the history title.
	 */
	public boolean setViewValue(View view, Cursor cursor, int column) {
		boolean ret = true;
		if (view.getId() == R.id.nameinenglish) {
			BookmarkRecord br = new BookmarkRecord();
			br.load(cursor);
			TextView tv = (TextView) view;
			tv.setText(br.getEnglishName());
		} else if (view.getId() == R.id.timestamp) {
			TextView tv = (TextView) view;
			// The modified column holds a long timestamp, turned into a day string in the default
			// locale.
			tv.setText(Days.getDaysString(getResources(), cursor.getLong(column),
				Locale.getDefault()
			));
		} else if (view.getId() == R.id.icon) {
			String url = cursor.getString(column);
			ImageView im = (ImageView) view;
			// Clearing the bitmap and tagging with the URL before the async load keeps a recycled
			// row from showing an old picture; finished() compares the tag with the job URL and
			// drops results for rows rebound since.
			im.setImageBitmap(null);
			im.setTag(url);
			// Values not starting with "http" get the launcher icon and no fetch.
			if (url.startsWith("http")) {
				LoadImageJob job = new LoadImageJob(blistView, this, im, url,
						this, 72, 72, true);
				Session.photoThumbnailFetcher.execute(job);

			} else {
				im.setImageResource(R.drawable.ic_launcher);
			}
		} else if (view.getId() == R.id.hicon) {
			String url = cursor.getString(column);
			ImageView im = (ImageView) view;
			im.setImageBitmap(null);
			im.setTag(url);
			if (url.startsWith("http")) {
				LoadImageJob job = new LoadImageJob(hlistView, this, im, url,
						this, 72, 72, true);
				Session.photoThumbnailFetcher.execute(job);

			} else {
				im.setImageResource(R.drawable.ic_launcher);
			}
		} else {

			ret = false;
		}

		return ret;
	}

	public void started(LoadImageJob item) {
	}

	public void finished(LoadImageJob item) {
		// Only applies the bitmap if the view still carries this job's URL, and posts it through
		// the main-thread handler so SetImage touches the view on the UI thread.
		if (item.getUrl().equals(item.getImageView().getTag())) {
			if (item.getKey() == adapter) {
				handler.post(new SetImage(null,null, item.getImageView(),
					item.getBitmap()));
			} else {
				handler.post(new SetImage(null,null, item.getImageView(),
					item.getBitmap()));
			}
		}
	}

	public void failed(LoadImageJob item) {
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	int page;
	public void onPageSelected(int position) {
		// The page index is stored for run(), which is posted instead of called so the pager
		// finishes its own handling first.
		page=position;
		handler.post(this);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Enter key events start a search; IME action buttons can arrive with a null event
		// and are ignored. Returning false leaves default handling in place.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			search();
		}
		return false;
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the dialog is built, so the intro appears at most once per
		// set flag; Session.introShown records it through this context.
		if (Session.showIntro) {
			Session.showIntro = false;
			introDialog = new Dialog(this);
			introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			introDialog.setContentView(R.layout.intro_dialog);
			
			TextView tv = (TextView) introDialog.findViewById(R.id.maintitle);
			tv.setText(Session.introTitle);
			
			tv = (TextView) introDialog.findViewById(R.id.text);
			// The movement method makes links in the text clickable; ReadRaw then loads the raw
			// intro text into this view.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			ReadRaw rr = new ReadRaw(this, tv, R.raw.intro);
			rr.execute();

			ImageView iv = (ImageView) introDialog.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.ic_launcher);
			
			Button close = (Button) introDialog.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (introDialog != null)
						introDialog.dismiss();
				}
			});
			introDialog.show();
			Session.introShown(this);
		}
		
	}
	
	/**
	 * Dispatches by list id; any parent not matched, the grid included, falls to the last branch,
	 * which opens the tapped user's stream.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getId() == R.id.history) {
			Cursor c = (Cursor) hlistView.getAdapter().getItem(position);
			HistoryRecord hr = new HistoryRecord();
			hr.load(c);
			com.galreza.brilliance.px.User u = new com.galreza.brilliance.px.User();
			u.setFullname(hr.getName());
			u.setUserpic_url(hr.getAvatarUrl());
			u.setId(hr.getUserId());
			BasicActivity.showUserStream(this, null, u, false, false);
		} else if (parent.getId() == R.id.bcats) {
			// Position 0 is the filters label added in onCreate.
			if (position == 0) {
		       		showAdvancedSearch();
			} else {
				String cat = String.valueOf(parent.getAdapter().getItem(position));
				Intent searchIntent = new Intent(this, SearchStream.class);
				searchIntent.putExtra("term", cat);
				searchIntent.putExtra("userid", Session.SEARCH_CATEGORY);
				startActivity(searchIntent);
			}
			
		} else if (parent.getId() == R.id.categories) {
			if (position == 0) {
		       		showAdvancedSearch();
			} else {
				String cat = String.valueOf(parent.getAdapter().getItem(position));
				Intent searchIntent = new Intent(this, SearchStream.class);
				searchIntent.putExtra("term", cat);
				searchIntent.putExtra("userid", Session.SEARCH_CATEGORY);
				// The category overlay is hidden before leaving so it is closed on return.
				showCats(false);
				startActivity(searchIntent);
			}
			
		} else if (parent.getId() == R.id.bookmarks) {
			Cursor c = (Cursor) blistView.getAdapter().getItem(position);
			// Bookmark rows are read as HistoryRecord here. A user id of zero or less opens a
			// search with the stored name and id; a positive id opens that user's stream.
			HistoryRecord br = new HistoryRecord();
			br.load(c);

			if (br.getUserId()<=0) {
				Intent searchIntent = new Intent(this, SearchStream.class);
				searchIntent.putExtra("term", br.getName());
				searchIntent.putExtra("userid", br.getUserId());
				startActivity(searchIntent);
			} else {
				User u = new User();
				u.setFullname(br.getName());
				u.setUserpic_url(br.getAvatarUrl());
				u.setId(br.getUserId());
				BasicActivity.showUserStream(this, null, u, false, false);			
			}
		} else {

			User su = adapter.getItem(position);
			if (su != null) {
				BasicActivity.showUserStream(this, null, su, false, false);
			}
		}
		
	}
	
	public void showCats(boolean showCats) {
		if (showCats) {
			categories.setVisibility(View.VISIBLE);
		} else {
			categories.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Any exception, such as categories not yet found, is logged instead of thrown.
	 */
	public void toggleCats() {
		try {
			showCats((categories.getVisibility() != View.VISIBLE));
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "toggleCats", e);
		}
		
	}

	public void onClick(View v) {
		// The advanced-search button builds a term from the feature label, the include and exclude
		// choices and, when a sort with a non-empty label was picked, the sort id, all joined with
		// ", ". The feature id is sent as userid.
		if (v.getId() == R.id.search) {

			if (searchDialog != null) {
				Spinner spinner =(Spinner) searchDialog.findViewById(R.id.feature);
				@SuppressWarnings("unchecked")
				Tuple<Integer, String, String> request = (Tuple<Integer, String, String>) spinner.getSelectedItem();
				spinner =(Spinner) searchDialog.findViewById(R.id.exclude);
				String except = spinner.getSelectedItem().toString();
				spinner =(Spinner) searchDialog.findViewById(R.id.include);
				String only = spinner.getSelectedItem().toString();
				spinner =(Spinner) searchDialog.findViewById(R.id.sort);
				@SuppressWarnings("unchecked")
				Tuple<String, String,String> orderBy = (Tuple<String, String,String>) spinner.getSelectedItem();
				StringBuilder sb = new StringBuilder(request.second);
				sb.append(", ").append(Strings.ifNull(only, "All"))
				  .append(", ").append(Strings.ifNull(except, "None"));
				if (!Strings.isNull(orderBy.second)) {
					sb.append(", ").append(orderBy.id);
				}
				     
				Intent searchIntent = new Intent(this, SearchStream.class);
				searchIntent.putExtra("term", sb.toString());
				searchIntent.putExtra("termName", BookmarkRecord.getEnglishName(request.id, sb.toString()));
				searchIntent.putExtra("userid", request.id);
				startActivity(searchIntent);
			}
		} else if (v.getId() == R.id.like) {
			Uri uri = Uri.parse("http://social.example/photoapp");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		} else if (v.getId() == R.id.rate) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galreza.brilliance");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		} else if (v.getId() == R.id.mainicon) {
			showHome();
		} else if (v.getId() == R.id.searchbutton) {
			search();
		} else if (v.getId() == R.id.menubutton) {
			toggleCats();
		} else if (v.getId() == R.id.clearhistory) {
			// Both the DAO and cursor exist only after the history page was shown; the deleteAll
			// argument is chosen by Session.accountLinked.
			if (hdao != null && hCursor != null) {
				if (Session.accountLinked(this)) {
					hdao.deleteAll(false);
				} else {
					hdao.deleteAll(true);
				}
				hCursor.requery();
			}
		} else if (v.getId() == R.id.clearbookmarks) {
			if (bdao != null && bCursor != null) {
				// Passing bdao itself asks delete(Object) to clear every bookmark.
				askDelete(R.string.clearbookmarks, bdao);
			}
		} else if (v.getId() == R.id.apptitle) {
			if (Session.loggedIn(this))
				showAccount();
		}
	}
	
	/**
	 * Accepts either bdao, which clears all bookmarks, or one BookmarkRecord, which removes that
	 * row; other arguments do nothing.
	 */
	public void delete(Object arg) {
		if (arg == bdao) {
			if (Session.accountLinked(this)) {
				bdao.deleteAll(false);
			} else {
				bdao.deleteAll(true);
			}
			bCursor.requery();
		} else if (arg instanceof BookmarkRecord) {
			try {
				BookmarkRecord br = (BookmarkRecord) arg;

				int sx=blistView.getScrollX();
				int sy=blistView.getScrollY();
				bdao.delete(br.getLuid());
				bCursor.requery();
				blistView.scrollTo(sx, sy);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "deleteb", e);
			}
		}
	}

	public void addResults(TodayTask task, List<User> items) {
		// Results from a task other than currentTask are dropped; null items leave the grid as it
		// is, otherwise its contents are replaced.
		if (task != currentTask) return;
		if (items != null) {
			adapter.clear();
			for (User su : items)
				adapter.add(su);
		}
	}

	public void clear() {
		adapter.clear();
		// Also removes thumbnail jobs still queued on the shared fetcher.
		Session.photoThumbnailFetcher.getQueue().clear();
		Session.photoThumbnailFetcher.purge();
	}
	
	@Override
	protected void onDestroy() {
		 // Management is stopped before closing so the activity does not act on these cursors
		 // again.
		 if (hCursor!=null) {
	    	 this.stopManagingCursor(hCursor);
	    	 hCursor.close();
	    }   
	    if (bCursor!=null) {
	    	 this.stopManagingCursor(bCursor);
	    	 bCursor.close();
	    }
		try {
			if (introDialog != null)
				introDialog.dismiss();
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}

		try {
		  	// Starts SyncService as the activity is destroyed; a failure is only logged.
		  	Intent intent = new Intent(this, SyncService.class);
		  	startService(intent);
		} catch (Exception e) {
		  	Log.e("main", "SyncService", e);
		}

		super.onDestroy();	
		AnalyticsUtils.getInstance(this).stopSession();
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public void search() {
		inputMethodManager.hideSoftInputFromWindow(
				searchField.getApplicationWindowToken(), 
				InputMethodManager.HIDE_NOT_ALWAYS);
		String term = searchField.getText().toString();
		// Terms of one character are ignored: "a" does nothing, "ab" searches.
		if (! Strings.isNull(term) && term.length() > 1)
			search(term);
	}
	
	@Override
	protected void onPause() {
		// Closing the drawer and dismissing the dialog on pause keeps them from staying attached
		// to a window that is going away.
		slidingDrawer.close();
		if (searchDialog != null)
			searchDialog.dismiss();
		super.onPause();
	}

	public boolean search(String term) {
		Intent searchIntent = new Intent(this, SearchStream.class);
		searchIntent.putExtra("term", term);
		startActivity(searchIntent);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.today_menu, menu);
		return true;
	}

	public void onBackPressed() {
		// Back first returns to the center page, then hides the category list, and only then uses
		// the default behavior; any Throwable there is logged and the activity is finished.
		if (pager.getCurrentItem() != 1)
			pager.setCurrentItem(1);
		else if (categories.getVisibility() == View.VISIBLE)
			showCats(false);
		else
		try {
			super.onBackPressed();
		} catch (Throwable t) {
			Log.e("Main", "back", t);
			this.finish();

		}
	}

	// Lazily sets up the history (page 0) or bookmarks (page 2) list once its page is selected.
	public void run() {
		if (page == 0) {
			if (hdao == null) {
				hdao = HistoryRecord.getDao(this);
				hlistView = (ListView) left.findViewById(R.id.history);				
				hlistView.setOnItemClickListener(this);
				hlistView.setOnItemLongClickListener(this);
				left.findViewById(R.id.clearhistory).setOnClickListener(this);
			}
			// The cursor is built again when missing or closed, newest first; the adapter maps
			// avatar_url, name and modified onto the row views.
			if (hCursor == null || hCursor.isClosed()) {
				hCursor = hdao.find("modified desc");
				startManagingCursor(hCursor);
				SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
						this, R.layout.historyrow, hCursor, 
						new String[] { "avatar_url", "name", "modified" }, 
						new int[] { R.id.hicon, R.id.title, R.id.timestamp }
				);
		

				// Routes the icon and timestamp columns through setViewValue.
				simpleCursorAdapter.setViewBinder(this);
				hlistView.setAdapter(simpleCursorAdapter);
			}
		} else if (page == 2) {
			if (bdao == null) {
				bdao = BookmarkRecord.getDao(this);
				blistView = (ListView) right.findViewById(R.id.bookmarks);				
				blistView.setOnItemClickListener(this);
				blistView.setOnItemLongClickListener(this);
				right.findViewById(R.id.clearbookmarks).setOnClickListener(this);
			}
			// Same rebuild rule for bookmarks; setViewValue renders the name column through
			// BookmarkRecord.getEnglishName.
			if (bCursor == null || bCursor.isClosed()) {
				bCursor = bdao.find("modified desc");
				startManagingCursor(bCursor);
				SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
						this, R.layout.bookmark_english_row, bCursor, 
						new String[] { "avatar_url", "name", "modified" }, 
						new int[] { R.id.icon, R.id.nameinenglish, R.id.timestamp }
				);
		

				simpleCursorAdapter.setViewBinder(this);
				blistView.setAdapter(simpleCursorAdapter);
			}
		}
		
	}
};
