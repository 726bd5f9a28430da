/*
 * Feeds a Gallery from an array of image files: the constructor reads the item background from the
 * theme once, and each getView call builds a square ImageView of DefinitionAdv.iConSize and
 * decodes the file at that index into it.
 */
package com.alnora.bwg;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

import java.io.File;

/**
 * Gallery adapter with one scaled image per file; the position is the array index.
 */
public class ImageFileAdapter extends BaseAdapter {

	private Context mContext;
	private File[] files;
	private int mGalleryItemBackground;

	public ImageFileAdapter(Context c, File[] files) {
		mContext = c;
		this.files = files;
		// The first attribute of brief_gallery is used, or 0 when the theme does not set it, and 0
		// leaves the items without a background.
		TypedArray a = c.obtainStyledAttributes(R.styleable.brief_gallery);
		mGalleryItemBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public int getCount() {
		return files.length;
	}

	public Object getItem(int position) {
		// Returns the position itself, boxed, not the file.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call makes a new view and decodes its bitmap
		// again.
		ImageView imageView = new ImageView(mContext);
		imageView.setLayoutParams(new Gallery.LayoutParams(DefinitionAdv.iConSize,
				DefinitionAdv.iConSize));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setBackgroundResource(mGalleryItemBackground);
		int ip = DefinitionAdv.iConPadding;
		imageView.setPadding(ip, ip, ip, ip);

		Bitmap bitmap = OtherUtil.getBitmapFromLargeWidth(files[position].getAbsolutePath(),
				DefinitionAdv.iConSize);
		imageView.setImageBitmap(bitmap);
		return imageView;
	}
}
