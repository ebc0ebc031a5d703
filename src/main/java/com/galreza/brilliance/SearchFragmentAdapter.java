/*
 * Builds one search result page for each model tuple, and every page gets the same search term.
 * getItem creates the fragment by reflection from the class name in the tuple's second element and
 * passes the term under the "term" argument. A failure is logged and null is returned. saveState
 * returns null, so the pager keeps no page state.
 */
package com.galreza.brilliance;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.lorverio.android.util.Tuple;

import java.util.ArrayList;

public class SearchFragmentAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Tuple<Integer,String,String>> model;
	private String term;

		public SearchFragmentAdapter(FragmentManager fm, String term, ArrayList<Tuple<Integer,String,String>> model) {
		super(fm);
		this.model = model;
		this.term = term;
	}

		@Override
		public int getCount() {
			return model.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			try {
				Tuple<Integer,String,String> tuple = model.get(position);
				// The named class must be a Fragment with a public no-argument constructor,
				// because newInstance calls that constructor.
				fragment = (Fragment) Class.forName(tuple.second).newInstance();
				Bundle bundle = new Bundle();
				bundle.putString("term", term);
				fragment.setArguments(bundle);
			} catch (Exception e) {
				Log.e ("fragadapt", "getfrag", e);
			}
			return fragment;
		}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title starts empty and stays empty if the lookup fails.
		CharSequence title = "";
		try {
			Tuple<Integer,String,String> tuple = model.get(position);
			title = tuple.first;
		} catch (Exception e) {
			Log.e ("fragadapt", "getfrag", e);
		}
		
		return title;
	}

    @Override
    public Parcelable saveState() {
    return null;
    }

}
