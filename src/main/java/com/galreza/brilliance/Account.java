/*
 * Shows the signed-in user's account across three pager pages: favorites on the left, the user's
 * own photos in a paged grid in the centre, and friends on the right. onResume starts the first
 * grid load, or sends the user to a login screen. onScroll asks for the next page when the grid
 * reaches its end. Results come back through the addResults callbacks, which drop any task that is
 * no longer the one held in currentTask or favcurrentTask. The side pages fill lazily on first
 * selection, and pageNumber, nodata and currentTask together keep at most one grid request
 * running.
 */
package com.galreza.brilliance;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.PxObject;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.tasks.FriendsTask;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.tasks.PhotosTask;
import com.galreza.brilliance.tasks.UserFavoritesTask;
import com.galreza.brilliance.tasks.UserSearchTask;
import com.galreza.brilliance.view.util.ViewAdapter;

import java.util.ArrayList;

public class Account extends UserStream implements AbsListView.OnScrollListener {

	/**
	 * Only results from this exact task instance are applied to favadapter.
	 */
	private UserFavoritesTask favcurrentTask;
	private PhotosGridAdapter favadapter;

	/**
	 * true if we're at the limit of the paging return
	 */
	private boolean nodata = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

	}

	/**
	 * Builds the left, centre and right pages and wires the centre grid to this activity for
	 * clicks, long clicks and scrolling.
	 */
	protected void init() {
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.account);

		LayoutInflater li = getLayoutInflater();

		left = li.inflate(R.layout.account_left, null);
		View center = li.inflate(R.layout.account_center, null);
		right = li.inflate(R.layout.account_right, null);

		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);

		pager = (ViewPager) findViewById(R.id.viewpager);

		pager.setAdapter(pagerAdapter);
		// Opens on the centre grid; onBackPressed returns here before leaving.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);

		GridView gridView = (GridView) center.findViewById(R.id.gridview);
		gridView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setOnScrollListener(this);
		items = new ArrayList<Photo>();
		// The centre grid shows 256 by 256 thumbnails backed by the shared items list.
		adapter = new PhotosGridAdapter(this, this, R.layout.dashboardthumbnail, 256, 256, items);

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnScrollListener(this);
		// Falls back to 3 when no quality setting is stored; this value goes to the favorites task
		// and into the preview extras.
		imageSize = Session.getSettings(this).getInt("quality", 3);
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.title:
			BasicActivity.showUserStream(Account.this, null, current, false, false);
			break;

		default:
			super.onClick(view);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the end-of-data flag so paging can start again after the activity returns.
		nodata = false;
		if (Session.loggedIn(this)) {
			// A non-null task means the first page was already requested, so resuming again does
			// not reload the stream.
			if (currentTask == null) {
				current = Session.getUser(this);
				currentTask = new UserSearchTask(this, current.getId(), pageNumber, pageSize, 3);
				currentTask.execute((Void) null);
				TextView title = (TextView) findViewById(R.id.title);
				title.setText(current.getUsername());
				title.setOnClickListener(this);
				// With no cached thumbnail and none queued, the avatar is fetched on the shared
				// thumbnail executor at 72 by 72; otherwise the cached bitmap is shown at once.
				if (current.getThumbnail() == null && !current.isAlreadyQueued()) {
					final ImageView iv = (ImageView) findViewById(R.id.icon);
					iv.setTag(current.getUserpic_url());
					LoadImageJob job = new LoadImageJob(this, this, iv, current.getUserpic_url(), this, 72, 72, true);
					Session.thumbnailFetcher.execute(job);
				} else {
					AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(current.getThumbnail());
					ImageView avatar = (ImageView) findViewById(R.id.avatar);
					avatar.setVisibility(View.VISIBLE);
					avatar.setImageDrawable(bmd);
				}

			}
		} else {
			// The login.xauth setting, false by default, picks the login screen. The AccountLogin
			// intent adds FLAG_ACTIVITY_NO_HISTORY, and finish() removes this activity either way.
			boolean xauth = Session.getSettings(this).getBoolean("login.xauth", false);
			if (xauth) {
				Intent intent = new Intent(this, XauthLogin.class);
				intent.setFlags(intent.getFlags());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, AccountLogin.class);
				intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);

			}
			finish();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		/* if we're at the end of total */
		int last = firstVisibleItem + visibleItemCount;

		/*
		 * if its the end of the page and there's more data and we're not at the max integer
		 */
		if (last >= totalItemCount && totalItemCount >= pageSize && Integer.MAX_VALUE > totalItemCount) {
			// Starts a new request only when no earlier one is still pending or running, and only
			// while nodata is false. Incrementing pageNumber first means the request asks for the
			// following page.
			if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
				if (!nodata) {
					currentTask = new UserSearchTask(this, current.getId(), ++pageNumber, pageSize, 3);
					currentTask.execute((Void) null);
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.account_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
		case R.id.logout:
			// Logging out clears the session, then shows home and closes this screen, so back does
			// not return to a signed-out account.
			Session.logout(Account.this);
			showHome();
			finish();
			processed = true;
			break;
		default:
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onPageSelected(int position) {
		// Each side page builds its adapter and starts its fetch only once; the null adapter check
		// stops reselection from refetching. Both fetch the first 50 items.
		if (position == 0) {
			if (favadapter == null) {
				favadapter = new PhotosGridAdapter(this, this, R.layout.favthumbnail, 380, 380, new ArrayList<Photo>());
				final ListView lv = (ListView) left.findViewById(R.id.favorites);
				lv.setAdapter(favadapter);
				lv.setOnItemClickListener(this);

				favcurrentTask = new UserFavoritesTask(this, Session.getUser(this).getId(), 0, 50, imageSize);
				favcurrentTask.execute((Void) null);
			}
		} else if (position == 2) {
			if (fladapter == null) {
				fladapter = new TodayGridAdapter(this, this, R.layout.friendrow, 72, 72, new ArrayList<User>());
				final ListView lv = (ListView) right.findViewById(R.id.rightfriends);
				lv.setAdapter(fladapter);
				lv.setOnItemClickListener(this);
				flcurrentTask = new FriendsTask(this, current, 0, 50);
				flcurrentTask.execute((Void) null);
			}
		}
		// Any page change re-enables grid paging.
		nodata = false;
	}

	@Override
	public void addResults(UserFavoritesTask task, Photo[] photos) {
		// Results arriving after favadapter was replaced, or from an earlier task, are ignored.
		// Otherwise the list is fully replaced, and a null array leaves it empty.
		if (task == favcurrentTask && favadapter != null && left != null) {
			favadapter.clear();
			if (photos != null) {
				for (Photo p : photos) {
					favadapter.add(p);
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		// A long press on a favorite also starts a download of that photo; the superclass still
		// handles the event and decides the return value.
		if (parent.getId() == R.id.favorites) {
			Photo photo = favadapter.getItem(pos);
			if (photo != null) {
				Session.download(this, null, photo);
			}
		}
		return super.onItemLongClick(parent, view, pos, id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		int id = parent.getId();
		/* click was from the left drawer */
		if (id == R.id.favorites) {
			// Before opening the preview, the tapped thumbnail's bitmap is kept in
			// Session.lastBitMap. A missing view or a non-bitmap drawable is only logged, and the
			// preview still opens.
			Photo photo = favadapter.getItem(pos);
			if (photo != null) {
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					if (iv != null) {
						BitmapDrawable bmd = (BitmapDrawable) iv.getDrawable();
						Session.lastBitMap = bmd.getBitmap();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
				Bundle extras = new Bundle();
				extras.putInt("userid", current.getId());
				extras.putInt("imagesize", imageSize);
				// Page 0 and size 50 match the request made by the favorites task.
				showPreview(favadapter, pos, 0, 50, MODE_FAVORITES_STREAM, extras);

			}
		}
		/* it was the right drawer */
		else if (parent.getAdapter() == fladapter) {
			User u = fladapter.getItem(pos);
			BasicActivity.showUserStream(this, null, u, false, false);
		}
		/* click was from the center grid */
		else if (id == R.id.gridview) {
			Photo photo = adapter.getItem(pos);
			if (photo != null) {
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					if (iv != null) {
						BitmapDrawable bmd = (BitmapDrawable) iv.getDrawable();
						Session.lastBitMap = bmd.getBitmap();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
				Bundle extras = new Bundle();
				extras.putInt("userid", current.getId());
				extras.putInt("imagesize", imageSize);
				// The grid preview is given the current page number and size.
				showPreview(adapter, pos, pageNumber, pageSize, MODE_USER_DASHBOARD, extras);
			}
		}
		/* let the parent track the event */
		else {
			super.onItemClick(parent, view, pos, rowId);
		}
	}

	@Override
	public void addResults(PhotosTask task, Photo[] photos) {
		if (task == currentTask) {
			// A null page marks the end of the stream, so onScroll stops asking for more.
			if (photos == null) {
				nodata = true;
				return;
			}

			// The first page replaces the grid's contents. It adds a right-hand friends page only
			// if the user has friends and none exists yet.
			if (task.getPageNumber() == 0) {
				adapter.clear();
				if (current.getFriends_count() > 0 && right == null) {
					right = getLayoutInflater().inflate(R.layout.userstream_right, null);
					pagerAdapter.add(right);
				}
			}
			try {
				// In flow mode each photo goes before the first older photo found, scanning from
				// where the previous one went in. Example: dates [10, 5] with incoming [8, 3] give
				// 8 at index 1, so [10, 8, 5], then 3 appended, so [10, 8, 5, 3]. A failed cast or
				// an error is logged and ends the merge.
				if (((UserSearchTask) task).isFlow()) {
					boolean insert;
					int lastpos = 0;
					for (Photo photo : photos) {
						insert = false;
						int stop = adapter.getCount();
						for (int i = lastpos; i < stop; i++) {
							Photo p = adapter.getItem(i);
							if (PxObject.longDate(photo.getCreated_at()) > PxObject.longDate(p.getCreated_at())) {
								adapter.insert(photo, i);
								insert = true;
								lastpos = i;
								break;
							}
						}
						if (!insert) {
							adapter.add(photo);
						}
					}
				} else {
					for (Photo photo : photos) {
						adapter.add(photo);
					}
				}
			} catch (Exception e) {
				Log.e("insert", e.getMessage(), e);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// From a side page, back first returns to the centre grid.
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else {
			super.onBackPressed();
		}
	}
}
