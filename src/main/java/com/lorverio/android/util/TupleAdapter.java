package com.lorverio.android.util;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter showing the first and second values of each tuple. Tuples whose second value is null or empty are ignored.
 * 
 * 
 * @param <I>
 * @param <K>
 *            Shown in the view with id firstId
 * @param <V>
 *            Shown in the view with id secondId
 */
public class TupleAdapter<I, K, V> extends ArrayAdapter<Tuple<I, K, V>> {
    private LayoutInflater layoutInflater;
    private int viewId;
    private int firstId;
    private int secondId;

    public TupleAdapter(Context context, int viewId, int firstId, int secondId) {
	super(context, viewId);

	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	this.viewId = viewId;
	this.firstId = firstId;
	this.secondId = secondId;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	View view = convertView;

	// Reuses a recycled row when the list hands one in, and only inflates otherwise.
	if (view == null) {
	    view = layoutInflater.inflate(viewId, null);
	}

	Pair<K, V> tuple = getItem(position);
	TextView row = (TextView) view.findViewById(firstId);
	// A null value is shown as the text "null".
	row.setText(String.valueOf(tuple.first));

	row = (TextView) view.findViewById(secondId);
	row.setText(String.valueOf(tuple.second));

	return view;

    }

    /**
     * Doesn't allow strings to be added that are whitespace
     */
    @Override
    public void add(Tuple<I, K, V> object) {
	// Tuples with a null second value, or one that Strings.isNull rejects, are dropped, so list
	// positions need not match the order of add calls.
	if (object.second != null && !Strings.isNull(object.second.toString())) {
	    super.add(object);
	}
    }

}
