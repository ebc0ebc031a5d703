/*
 * Shows photos in a swipeable full-screen pager and loads more as the user nears the end. onCreate
 * builds the photo list and hands it to PreviewFragmentAdapter. It then defers pager setup to a
 * posted runnable, which jumps to the requested position. onPageSelected starts a PhotoFetcher,
 * whose finished callback appends to the list and notifies the adapter. The list survives
 * recreation through a JSON state file named after the guid extra: onPause writes it, onCreate
 * reads it back, and a back press that leaves the activity has it deleted.
 */
package com.galreza.brilliance;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SlidingDrawer;

import com.lorverio.android.io.DeleteFile;
import com.lorverio.android.ui.TouchImageView;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.tasks.PhotoFetcher;
import com.galreza.brilliance.view.util.AstrientViewPager;
import com.galreza.brilliance.view.util.ScrollChecker;

import java.io.File;
import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ViewPhoto extends BasicActivity implements com.galreza.brilliance.tasks.Callback<PhotoFetcher>, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener, ScrollChecker {

	/**
	 * Photos behind the pager; the adapter is built only after onCreate's last reassignment of
	 * this field.
	 */
	private ArrayList<Photo>				model				= new ArrayList<Photo>();
	private AstrientViewPager				fragmentViewPager;
	private PreviewFragmentAdapter			fragmentAdapter;
	private PhotoFetcher					fetcher;
	private Photo							current;
	private int								position;
	private int								pageNumber;
	private int								mode;
	private Bundle							args;
	private int								pageSize;
	private String							guid;
	private File							stateFile;
	Parcelable								state;

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		this.setContentView(R.layout.viewphoto);
		final Bundle extras = this.getIntent().getExtras();
		try {
			// The single photo extra seeds the list, so the pager has something to show when
			// neither Session nor the extras supply a list.
			this.current = Service.instance.parseString(extras.getString("photo"), Photo.class);
			this.model.add(this.current);
			// A list left in Session.lastModel replaces the seed and is cleared, so only one
			// viewer takes it.
			if (Session.lastModel != null) {
				this.model = Session.lastModel;
				Session.lastModel = null;
			}
			this.position = extras.getInt("position");
			this.pageNumber = extras.getInt("pagenumber");
			this.pageSize = extras.getInt("pagesize");
			this.args = extras.getBundle("args");
			this.mode = extras.getInt("mode");
			this.guid = extras.getString("guid");
			final File dir = new File(this.getFilesDir(), "state");
			dir.mkdirs();
			this.stateFile = new File(dir, this.guid + ".vpjson");
			// On recreation the page number comes from the bundle and the list from the file
			// onPause wrote; without the file the list stays as built above. A fresh start instead
			// reads the optional photos extra.
			if (savedInstanceState != null) {
				this.pageNumber = savedInstanceState.getInt("pagenumber", 0);
				if (this.stateFile.exists()) {
					final ObjectMapper mapper = Session.getObjectMapper();
					final TypeFactory typeFactory = mapper.getTypeFactory();
					this.model = (ArrayList<Photo>) Service.instance.parseFile(this.stateFile,
							typeFactory.constructCollectionType(ArrayList.class, Photo.class));
				}
			} else {
				final String json = extras.getString("photos");
				if (json != null) {
					final ObjectMapper mapper = Session.getObjectMapper();
					final TypeFactory typeFactory = mapper.getTypeFactory();
					this.model = (ArrayList<Photo>) mapper.readValue(json,
							typeFactory.constructCollectionType(ArrayList.class, Photo.class));
				}
			}
		} catch (final Exception e) {
			Log.e(this.getClass().getName(), "viewm", e);
			this.showMessage(e.getMessage());
		}
		this.fragmentViewPager = (AstrientViewPager) this.findViewById(R.id.fragmentpager);
		this.fragmentViewPager.setScrollChecker(this);
		this.fragmentAdapter = new PreviewFragmentAdapter(this.getSupportFragmentManager(), this.model);
		final Handler handler = new Handler();
		// The Handler is bound to the main thread that runs onCreate, so this runs there after
		// onCreate returns.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewPhoto.this.fragmentViewPager.removeAllViews();
				ViewPhoto.this.fragmentViewPager.setAdapter(ViewPhoto.this.fragmentAdapter);
				ViewPhoto.this.fragmentViewPager.setOnPageChangeListener(ViewPhoto.this);
				// Jumps only when the position exists and the pager still sits on item 0; for
				// example, position 5 with three photos stays at 0.
				if (ViewPhoto.this.fragmentAdapter.getCount() > ViewPhoto.this.position && ViewPhoto.this.fragmentViewPager.getCurrentItem() == 0) {
					ViewPhoto.this.fragmentViewPager.setCurrentItem(ViewPhoto.this.position);
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		try {
			bundle.putInt("pagenumber", this.pageNumber);
		} catch (final Exception e) {
			Log.e("userStream", "save", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// The bundle keeps only pageNumber; the photo list survives recreation through this
			// file. A finishing viewer writes none, as onBackPressed has it deleted.
			if (!this.isFinishing()) {
				Service.instance.toFile(this.stateFile, this.model);
			}
		} catch (final Exception e) {
			Log.e("userStream", "save", e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int page) {
		// With pageSize 20 and 20 photos, selecting page 18 or 19 starts a fetch. A list shorter
		// than pageSize never starts one.
		if (page >= this.model.size() - 2 && this.model.size() >= this.pageSize) {
			// At most one fetch runs at a time. pageNumber advances when a fetch starts, and
			// failed() rolls it back, so the page is asked for again.
			if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED) {
				this.fetcher = new PhotoFetcher(this, this, this.mode, this.args, ++this.pageNumber, this.pageSize);
				this.fetcher.execute(new Void[] { null });
			}
		}
	}

	@Override
	public void started(final PhotoFetcher item) {
		this.setBackgroundActivity(true);
	}

	@Override
	public void finished(final PhotoFetcher fetcher) {
		this.setBackgroundActivity(false);
		// Only results from the fetcher started last are added. A null array appends nothing and
		// leaves pageNumber advanced.
		if (fetcher == this.fetcher) {
			final Photo[] photos = fetcher.getPhotos();
			if (photos != null) {
				for (final Photo photo : photos) {
					this.model.add(photo);
				}
				this.fragmentAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void failed(final PhotoFetcher item) {
		this.setBackgroundActivity(false);
		this.pageNumber--;
	}

	/**
	 * Decides whether a touch may swipe pages. It finds the page whose fragmentmain view carries
	 * the current item index as its handle tag, falling back to the focused child. It returns
	 * false while that page's drawer is open or its TouchImageView can move for the event, and
	 * true otherwise, when no page is found, or on any exception.
	 */
	@Override
	public boolean shouldScroll(final MotionEvent event) {
		try {
			View view = this.fragmentViewPager.getFocusedChild();
			final int stop = this.fragmentViewPager.getChildCount();
			for (int i = 0; i < stop; i++) {
				View temp = this.fragmentViewPager.getChildAt(i);
				if (temp != null) {
					temp = temp.findViewById(R.id.fragmentmain);
					if (temp != null) {
						System.err.println(temp + " " + temp.getTag(R.id.handle) + " " + this.fragmentViewPager.getCurrentItem());
						if (Integer.valueOf(this.fragmentViewPager.getCurrentItem()).equals(temp.getTag(R.id.handle))) {
							view = temp;
							break;
						}
					}
				}
			}
			if (view != null) {
				final TouchImageView v = (TouchImageView) view.findViewById(R.id.preview);
				final SlidingDrawer drawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer1);
				if (drawer != null && drawer.isOpened() || v != null && v.canMove(event)) {
					return false;
				} else {
					return true;
				}
			}
		} catch (final Exception e) {
			Log.e("viewblog", "roll", e);
		}
		return true;
	}

	@Override
	public void onClick(final View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
	}

	/**
	 * An open drawer on the current page takes the back press first and the activity stays.
	 * Otherwise the activity goes back and the state file is deleted on Session.thumbnailFetcher.
	 * The focused-child branch looks for fragmentmain inside that child.
	 */
	@Override
	public void onBackPressed() {
		try {
			View view = this.fragmentViewPager.getFocusedChild();
			if (view == null) {
				final Integer position = this.fragmentViewPager.getCurrentItem();
				final int stop = this.fragmentViewPager.getChildCount();
				for (int i = 0; i < stop; i++) {
					final View temp = this.fragmentViewPager.getChildAt(i).findViewById(R.id.fragmentmain);
					if (temp != null && position.equals(temp.getTag(R.id.handle))) {
						view = temp;
						break;
					}
				}
			} else {
				view = view.findViewById(R.id.fragmentmain);
			}
			if (view != null) {
				final SlidingDrawer drawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer1);
				if (drawer != null && drawer.isOpened()) {
					final ViewPager vp = (ViewPager) drawer.findViewById(R.id.viewpager);
					// For example, with the inner pager on item 2, the first back press moves it
					// to 1, the second closes the drawer and the third leaves.
					if (vp.getCurrentItem() != 1) {
						vp.setCurrentItem(1);
					} else {
						drawer.close();
					}
					return;
				}
			}
		} catch (final Exception e) {
			Log.e("ViewPhoto", "backpressed", e);
		}
		super.onBackPressed();
		Session.thumbnailFetcher.execute(new DeleteFile(this.stateFile));
	}
}
