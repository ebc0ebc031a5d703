package com.galreza.brilliance.view.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over plain views, one page each, in the order they are added.
 */
public class ViewAdapter extends PagerAdapter {

	private List<View> views = new ArrayList<View>();

	/**
	 * Adds a page after the others and tells the pager.
	 */
	public void add(View view) {
		views.add(view);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
