/*
 * Feeds BlogActivity's list from App.blog, reading the live list on every call, so a refresh after
 * the list changes or is replaced picks up its contents. Each row shows an entry's title plus an
 * offline label when its offline flag is set; recycled rows get both texts set every time, so no
 * stale label remains.
 */
package com.dranefen.fenapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class BlogAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater lInflater;
	private BlogItem bi;
	private TextView tv;
	public BlogAdapter(Context context) {
		ctx = context;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return App.getInstance().blog.size();
	}

	public Object getItem(int pos) {
		
		return App.getInstance().blog.get(pos);

	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.bloglistitem, parent, false);
		}
		bi = App.getInstance().blog.get(position);
		((TextView) view.findViewById(R.id.textvblogtitle)).setText(bi.title);
		tv = (TextView)view.findViewById(R.id.textViewblogoff);
		if(bi.offline)
			tv.setText("доступно оффлайн");
		else
			tv.setText("");
		return view;
	}
}
