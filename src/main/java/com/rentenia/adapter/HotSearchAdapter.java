/*
 * Shows each FocusPicture of the list as one line of text, its videoname, so the same adapter
 * serves any list parsed into FocusPicture items.
 */
package com.rentenia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentenia.life1818.R;
import com.rentenia.life1818.utils.JsonProxy;

import java.util.List;

/**
 * One cell a name, in the search_title layout that the search history uses too.
 */
public class HotSearchAdapter extends ArrayAdapter<JsonProxy.FocusPicture> {

	/**
	 * getView builds rows from search_title itself, so the resource id given here does not choose
	 * the row layout; RenteniaAppActivity passes 0.
	 */
	public HotSearchAdapter(Context context, int resource, List<JsonProxy.FocusPicture> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds search_title, so inflation happens only when the ListView
		// has no row to give back; the text is set every time because a reused row still shows its
		// previous item.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_title, null);
		}
		TextView tv_search_title = (TextView) convertView.findViewById(R.id.tv_search_title);
		tv_search_title.setText(getItem(position).videoname);
		return convertView;
	}
}
