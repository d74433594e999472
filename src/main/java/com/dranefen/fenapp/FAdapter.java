/*
 * Feeds a list from App.ares, reading the live list on every call, so contents changed after a
 * refresh are shown. Each row shows a title line and a text line, and the row layout is inflated
 * only when no recycled view is passed in.
 */
package com.dranefen.fenapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class FAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater lInflater;
	public FAdapter(Context context) {
		ctx = context;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return App.getInstance().ares.size();
	}

	public Object getItem(int pos) {
		return App.getInstance().ares.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.listitem, parent, false);
		}

		// A non-null getSptitle is shown in the title line instead of getTitle.
		if (App.getInstance().ares.get(position).getSptitle() == null)
			((TextView) view
					.findViewById(R.id.lititle))
					.setText(App.getInstance().ares.get(position)
							.getTitle());
		else
			((TextView) view
					.findViewById(R.id.lititle))
					.setText(App.getInstance().ares.get(position)
							.getSptitle());
		// Likewise, a non-null getSptext takes the place of getText.
		if (App.getInstance().ares.get(position).getSptext() == null)
			((TextView) view
					.findViewById(R.id.litext))
					.setText(App.getInstance().ares.get(position).getText());
		else
			((TextView) view
					.findViewById(R.id.litext))
					.setText(App.getInstance().ares.get(position)
							.getSptext());
		return view;
	}
	
}
