package com.alnora.bwg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnora.bwg.utils.SpotType;

/**
 * Spinner rows of spot types, each with its icon and label; the position is the array index.
 * The name shadows android.widget.SpinnerAdapter, which is written in full here.
 */
public class SpinnerAdapter extends BaseAdapter implements android.widget.SpinnerAdapter {

	private LayoutInflater inflater;
	private SpotType[] types;

	public SpinnerAdapter(Context context, SpotType[] types) {
		inflater = LayoutInflater.from(context);
		this.types = types;
	}

	public int getCount() {
		return types.length;
	}

	public Object getItem(int position) {
		return types[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.customtypelist, parent, false);
		}
		SpotType type = types[position];
		ImageView ivIco = (ImageView) convertView.findViewById(R.id.iv_ico);
		ivIco.setImageBitmap(AudioTourActivity.bmIcon.get("" + type.getType()));
		TextView tvType = (TextView) convertView.findViewById(R.id.tvType);
		tvType.setText(type.getDesc());
		return convertView;
	}
}
