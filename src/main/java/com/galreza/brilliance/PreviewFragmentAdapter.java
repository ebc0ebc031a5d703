/*
 * Supplies one pager fragment for each entry of the model list. An entry with id -1 becomes a
 * UserPreviewFragment given the serialized user, and any other entry becomes a PreviewFragment
 * given the serialized photo; both also receive their position. saveState returns null, so the
 * pager keeps no fragment state. A failure while building a page is logged and null is returned.
 */
package com.galreza.brilliance;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;

import java.util.ArrayList;

public class PreviewFragmentAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Photo> model;
	
	public PreviewFragmentAdapter(FragmentManager fm, ArrayList<Photo> model) {
		super(fm);
		this.model = model;
	}

	@Override
	public int getCount() {
		return model.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		try{
			Photo photo = model.get(position);
			// an id of -1 marks a user entry rather than a photo
			if(photo.getId() == -1){
				fragment = new UserPreviewFragment();
				Bundle bundle = new Bundle();
				bundle.putString("user", Service.instance.toString(photo.getUser()));
				bundle.putInt("position", position);
				fragment.setArguments(bundle);
			}else{
				fragment = new PreviewFragment();
				Bundle bundle = new Bundle();
				bundle.putString("photo", Service.instance.toString(photo));
				bundle.putInt("position", position); 
				fragment.setArguments(bundle);
			}
		} catch (Exception e) {
		Log.e ("fragadapt", "getfrag", e);
	}
		return fragment;
	}

    @Override
    public Parcelable saveState() {
    return null;
    }    

}
