/*
 * Shows the installed app's version name, version code and package name, plus a homepage row, as a
 * list read from the package manager. Each row is a Tuple keyed by its label's string resource id.
 * onItemClick dispatches on that id rather than on the position, so that tapping the homepage row
 * opens it through an ACTION_VIEW intent.
 */
package com.galreza.brilliance;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;

/**
 * Display the AndroidManifest.xml entry for versionCode etc.
 * 
 * 
 */
public class About extends ListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Stays null if setup fails in onCreate. Rows whose second value is null are dropped by its
	 * add, so positions do not map to fixed rows.
	 */
	private TupleAdapter<Integer, String, String> adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.about);
		getListView().setOnItemClickListener(this);
		// A failure here, such as getPackageInfo not finding the package, is only logged, and the
		// list is left with no adapter.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			adapter = new TupleAdapter<Integer, String, String>(this, R.layout.tupleslist, R.id.first, R.id.second);
			adapter.add(new Tuple<Integer, String, String>(R.string.versionname, getString(R.string.versionname), pi.versionName));
			adapter.add(new Tuple<Integer, String, String>(R.string.versioncode, getString(R.string.versioncode), String.valueOf(pi.versionCode)));
			adapter.add(new Tuple<Integer, String, String>(R.string.packagename, getString(R.string.packagename), pi.packageName));
			adapter.add(new Tuple<Integer, String, String>(R.string.homepage, getString(R.string.homepage), "http://homepage.example/"));
			getListView().setAdapter(adapter);
		} catch (Exception e) {
			Log.e("about", "init", e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Tuple<Integer, String, String> tuple = adapter.getItem(position);

		// Matching on the resource id keeps the homepage row working even if an earlier row was
		// dropped and the positions shifted.
		switch (tuple.getId()) {
		case R.string.homepage:
			Uri uri = Uri.parse("http://homepage.example/");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
