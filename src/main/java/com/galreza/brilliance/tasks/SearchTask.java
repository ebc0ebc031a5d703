/*
 * Loads one page of search results for a SearchStream screen. The cache key and the choice among
 * feature stream, category and free-text search match the search mode of PhotoFetcher, so the two
 * share cached pages, but there is no user-name lookup here. The page is cached and counted in
 * analytics whenever photos is non-null, whether it came from the cache or the service. The
 * activity is marked busy for the run and then gets the photos through addResults, or a network or
 * generic message on failure.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.R;
import com.galreza.brilliance.SearchStream;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.SearchResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.IOException;

public class SearchTask extends AsyncTask<Void, Void, Exception> {
	private Photo[] photos;
	private SearchStream activity;
	/**
	 * A key into Session.FEATURES; when it is absent, SEARCH_CATEGORY selects a category lookup
	 * and any other value a free-text search.
	 */
	private int category;
	private String term;
	private int pageNumber;
	private int pageSize;
	private int imageSize;
	
	public SearchTask() {
	}

	public SearchTask(SearchStream activity, int category, String term, int pageNumber, int pageSize, int imageSize) {
		this.term = term;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.category = category;
		this.imageSize = imageSize;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// Example: term cats, category 5, page 2 gives search.cats.5.2.
			String key = "search."+this.term+"."+this.category+"."+this.pageNumber;
			this.photos = (Photo[]) CacheHelper.NETWORK.get(key);

			if (this.photos == null) {
				String sort = Session.getSettings(this.activity).getString("sort", "created_at");
				Tuple<Integer, String, String> f = Session.FEATURES.get(this.category);
				if (f == null) {
					if (category == Session.SEARCH_CATEGORY) {
						// Category requests use a fixed image size of 4, not the imageSize field.
						StreamResponse sr = Service.instance.getCategory(this.term,
								this.pageNumber, this.pageSize, 4, sort);
						this.photos = sr.getPhotos();
					} else {
						SearchResponse sr = Service.instance.find(this.term,
								this.pageNumber, this.pageSize, imageSize, sort);
						this.photos = sr.getPhotos();
					}

				} else {
					StreamResponse sr;
					// Example: if f.second is Popular, the term "Popular, All, Nature" gives only
					// null and exclude Nature, and the sort comes from settings.
					if (this.term.startsWith(f.second+',')) {
					    // The term has the form "<name>, <only>, <exclude>[, <sort>]". At least three
					    // parts are required. A fourth part replaces the sort setting unless
					    // Strings.isNull holds for it.
					    String [] parts = term.split(", ");
                        String only = ("All".equals(parts[1]) ? null : parts[1]);
                        String exclude = ("None".equals(parts[2]) ? null : parts[2]);
                        if (parts.length > 3 && !Strings.isNull(parts[3])) {
                        	sort = parts[3];
                        }
                        
                        sr = Service.instance.getStream(f.first, only, exclude, this.pageNumber,
                            this.pageSize, this.imageSize, sort);
					} else {
					    sr = Service.instance.getStream(f.first, this.pageNumber, this.pageSize,
					        this.imageSize, sort);
					}
					this.photos = sr.getPhotos();
				}
			}

			if (this.photos != null) {
				// analytics
				AnalyticsUtils.getInstance(this.activity).trackEvent("Search", "Search",
						this.term, this.photos.length);

				CacheHelper.NETWORK.put(key, this.photos);
			}

		} catch (Exception e) {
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
		this.activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception e) {
		this.activity.setBackgroundActivity(false);
		if (e == null) {
			// photos can be null here when the service returned none; addResults receives it as
			// is.
			this.activity.addResults(this, this.photos);
		} else {
			Log.e(getClass().getName(), e.getMessage(), e);
			if (e instanceof IOException) {
				this.activity.showMessage(R.string.error_network);
			} else {
				this.activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
