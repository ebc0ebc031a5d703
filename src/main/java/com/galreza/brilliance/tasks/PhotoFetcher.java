/*
 * Loads one page of photos in the background for one of four modes held in the mode field, then
 * reports start, success or failure to a Callback on the UI thread. doInBackground branches on
 * mode and reads its inputs from the args Bundle. Each mode first tries CacheHelper.NETWORK under
 * a key built from a prefix, ids and the page number, and asks Service only on a miss. The result
 * is left in the photos field for getPhotos to read once finished is called. Exceptions are
 * returned rather than thrown, so onPostExecute can choose the failure path; the class is also its
 * own Comparator for sorting the merged dashboard flow.
 */
package com.galreza.brilliance.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Dates;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.FriendsResponse;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.SearchResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class PhotoFetcher extends AsyncTask<Void, Void, Exception> implements
		Comparator<Photo> {
	/**
	 * Selects the branch in doInBackground; a value outside 0 to 3 matches no branch, so photos
	 * stays null and the callback still gets finished.
	 */
	private int mode;
	private Callback<PhotoFetcher> callback;
	private Context context;
	private Bundle args;
	/**
	 * Null until doInBackground assigns it, and still null when the service returns no photos, so
	 * readers of getPhotos must check for null.
	 */
	private Photo[] photos;
	/**
	 * Part of every cache key, so calling setPageNumber before execute both fetches and caches a
	 * different page.
	 */
	private int pageNumber;
	private int pageSize;
	
	public PhotoFetcher(Context context, Callback<PhotoFetcher> callback,
			int mode, Bundle args, int pageNumber, int pageSize) {
		this.context = context;
		this.callback = callback;
		this.mode = mode;
		this.args = args;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	public Photo[] getPhotos() {
		return photos;
	}
	
	// modes: 0 search, 1 user photos, 2 favorites, 3 dashboard
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			if (this.mode == 1) {
				int userId = args.getInt("userid");
				int imageSize = args.getInt("imagesize", 3);

				// Example: user 42, page 3 gives photos.42.3, the same key PhotosTask builds, so
				// the two share cached pages.
				String key = "photos."+userId+"."+this.pageNumber;
				// The cast relies on every value stored under these keys being a Photo array.
				photos = (Photo[]) CacheHelper.NETWORK.get(key);
				
				if (photos == null) {
					String sort = Session.getSettings(context).getString("sort", "created_at");
					StreamResponse sr = Service.instance.getUserStream(userId,
						this.pageNumber, this.pageSize, imageSize, sort);
					photos = sr.getPhotos();
					
					if (photos != null) {
						// analytics
						AnalyticsUtils.getInstance(context).trackEvent("Photos", "Browse",
								String.valueOf(userId), photos.length);
						CacheHelper.NETWORK.put(key, photos);
					}
				}
				
			} else if (this.mode == 3) {
				// Each dashboard variant has its own key prefix, so changing this setting never
				// serves a page cached by the other variant.
				boolean flow = Session.getSettings(context).getBoolean("dashboard.flow", false);
				if (flow) {
					flow();
				} else {
					normal();
				}
				
			} else if (this.mode == 0) {
				// The category is read from the userid argument, the same key the other modes use
				// for a user id.
				int category = args.getInt("userid");
				int imageSize = args.getInt("imagesize", 3);
				String term = args.getString("term");
				// Example: term cats, category 5, page 0 gives search.cats.5.0, the key SearchTask
				// also uses.
				String key = "search."+term+"."+category+"."+this.pageNumber;

				photos = (Photo[]) CacheHelper.NETWORK.get(key);
				if (photos == null) {
					String sort = Session.getSettings(context).getString("sort", "created_at");
					// A category found in Session.FEATURES maps to a named stream; otherwise the
					// term is a category name for SEARCH_CATEGORY or free text for any other
					// value.
					Tuple<Integer, String, String> f = Session.FEATURES.get(category);
					if (f == null) {
						if (category == Session.SEARCH_CATEGORY) {
							// Category requests use a fixed image size of 4, not the imagesize
							// argument.
							StreamResponse sr = Service.instance.getCategory(term,
									this.pageNumber, this.pageSize, 4, sort);
							photos = sr.getPhotos();
						} else {
							SearchResponse sr = Service.instance.find(term,
									this.pageNumber, this.pageSize, imageSize, sort);
							photos = sr.getPhotos();
						}
						
						// a single-word term may be a user name: put the user on top as an artificial photo
						try {
							if (term.indexOf(' ') == -1) {
								User u = Service.instance.getUser(term);
								if (u != null) {
									Photo p = new Photo();
									// Id -1 marks this entry as a user rather than a real photo;
									// the user's picture stands in as its image.
									p.setId(-1);
									p.setImage_url(u.getUserpic_url());
									p.setName(u.getUsername());
									p.setUser(u);
									
									if (photos == null) {
										photos = new Photo[] { p };
									} else {
										LinkedList<Photo> photoList = new LinkedList<Photo>(Arrays.asList(photos));
										photoList.add(0, p);
										// The list is one longer than photos, so toArray allocates
										// a new array with the user at index 0.
										photos = photoList.toArray(photos);
									}
								}
							}
						} catch (Exception e) {
							// A failed name lookup is only logged, so the search results are still
							// returned and cached.
							Log.e("finduser", "user not found");
						
						}
					} else {
						StreamResponse sr;
						// The term has the form "<name>, <only>, <exclude>[, <sort>]", split on ", ". It
						// needs at least three parts. "All" and "None" become null.
						if (term.startsWith(f.second+',')) {
						    String [] parts = term.split(", ");
                            String only = ("All".equals(parts[1]) ? null : parts[1]);
                            String exclude = ("None".equals(parts[2]) ? null : parts[2]);
                            if (parts.length > 3 && !Strings.isNull(parts[3])) {
                            	sort = parts[3];
                            }
                            sr = Service.instance.getStream(f.first, only,
                                    exclude, this.pageNumber, this.pageSize, imageSize,
                                    sort);
						} else {
						    sr = Service.instance.getStream(f.first, this.pageNumber,
						        this.pageSize, imageSize, sort);
						}
						photos = sr.getPhotos();
					}
				}
				
				// Runs for cache hits too, so a cached page is stored again and counted again in
				// analytics.
				if (photos != null) {
					// analytics
					AnalyticsUtils.getInstance(context).trackEvent("Search", "Search",
							term, photos.length);
					CacheHelper.NETWORK.put(key, photos);
				}

			} else if (this.mode == 2) {
				int userId = args.getInt("userid");
				int imageSize = args.getInt("imagesize", 3);
				
				String key = "favs."+userId+"."+this.pageNumber;
				photos = (Photo[]) CacheHelper.NETWORK.get(key);
				
				if (photos == null) {
					String sort = Session.getSettings(context).getString("sort", "created_at");
					StreamResponse sr = Service.instance.getStream(
						"user_favorites", userId, 
							this.pageNumber, this.pageSize, imageSize, sort);
					photos = sr.getPhotos();
				}
			}
		} catch (Exception e) {
			// Returning the exception hands it to onPostExecute on the UI thread instead of ending
			// the task.
			return e;
		}
		return null;
	}


	public int getPageNumber() {
		return this.pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the callback hears of the start before
		// any loading.
		this.callback.started(this);
	}

	@Override
	protected void onPostExecute(Exception e) {
		if (e == null) {
			this.callback.finished(this);
		} else {
			this.callback.failed(this);
			Log.e(getClass().getName(), e.getMessage(), e);

			// IOException and its subclasses show the network message; any other exception type
			// shows the generic one.
			if (e instanceof IOException) {
				BasicActivity.showMessage(this.context, R.string.error_network);
			} else {
				BasicActivity.showMessage(this.context, R.string.error_unknown);
			}
		}
	}

	private Date getDate(Photo p) {

		// The pattern has no time zone part; compare catches whatever a date that won't parse
		// throws.
		return Dates.parse(p.getCreated_at(), "yyyy-MM-dd'T'HH':'mm':'ss");
	}

	// newest first; falls back to id order when dates can't be parsed
	@Override
	public int compare(Photo p1, Photo p2) {
		// Comparing d2 to d1 gives descending order. A null or unparseable date throws, and both
		// photos are then ordered by id, larger first.
		try {
			Date d1 = getDate(p1);
			Date d2 = getDate(p2);
			return d2.compareTo(d1);
		} catch (Exception e) {
			Log.e(getClass().getName(), "date", e);
			Integer id1 = new Integer(p1.getId());
			Integer id2 = new Integer(p2.getId());
			return id2.compareTo(id1);
		}
	}
	
	private void normal() throws Exception {
		int userId = args.getInt("userid");
		int imageSize = args.getInt("imagesize", 4);
		String sort = Session.getSettings(context).getString("sort", "created_at");
		// The flowd prefix differs from the searchd prefix used by flow, so the two dashboard
		// variants keep separate cached pages.
		String key = "flowd."+userId+"."+this.pageNumber;
		photos = (Photo[]) CacheHelper.NETWORK.get(key);
		
		if (photos == null) {
			StreamResponse sr = Service.instance.getStream("user_friends", userId,
				this.pageNumber, this.pageSize, imageSize, sort);
			photos = sr.getPhotos();
		}

		if (photos != null) {
			AnalyticsUtils.getInstance(context).trackEvent("Search", "DashboardStream",
					String.valueOf(userId), photos.length);
			CacheHelper.NETWORK.put(key, photos);
		}
	}
	
	// merges the friends stream with the friends' favorites, de-duplicated by photo id
	private void flow() throws Exception {
		int userId = args.getInt("userid");
		int imageSize = args.getInt("imagesize", 4);
		String sort = Session.getSettings(context).getString("sort", "created_at");
		
		String key = "searchd."+userId+"."+this.pageNumber;
		photos = (Photo[]) CacheHelper.NETWORK.get(key);
		
		if (photos == null) {
			// Keyed by photo id, so a photo found both in the stream and among favorites is kept
			// once; the later put wins, so favorites copies replace stream copies.
			HashMap<Integer, Photo> photosById = new HashMap<Integer, Photo>();
			
			StreamResponse sr = Service.instance.getStream("user_friends", userId,
				this.pageNumber, 10, imageSize, sort);
			Photo [] streamPhotos = sr.getPhotos();
			for (Photo p : streamPhotos) {
				photosById.put(p.getId(), p);
			}
			
			FriendsResponse fr = Service.instance.getUserFriends(userId, this.pageNumber, 10);
			for (User u : fr.getFriends()) {
				// One favorites request per friend, made one after another on this background
				// thread, so load time grows with the number of friends.
				StreamResponse r = Service.instance.getStream("user_favorites", u.getId(), 
						this.pageNumber, 20, imageSize, sort);
				for (Photo p : r.getPhotos()) {
					photosById.put(p.getId(), p);
				}
			}
			
			// HashMap order is arbitrary, so only this sort with this comparator puts the merged
			// photos newest first.
			photos = photosById.values().toArray(new Photo[0]);
			Arrays.sort(photos, this);
		}

		if (photos != null) {
			AnalyticsUtils.getInstance(context).trackEvent("Search", "DashboardStream",
					String.valueOf(userId), photos.length);
			CacheHelper.NETWORK.put(key, photos);
		}
	}
}
