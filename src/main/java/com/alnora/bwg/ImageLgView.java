/*
 * Reads the image reference from the intent in onCreate, then either decodes a local file at
 * screen width on the UI thread or hands an http URL to ImageAsyncTask, which loads it off the UI
 * thread and sets it on ivImage.
 */
package com.alnora.bwg;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.alnora.bwg.utils.DefinitionAdv;
import com.alnora.bwg.utils.OtherUtil;

/**
 * Shows the one image of the "cur_image" extra large: a local path, or an http URL loaded in the
 * background.
 */
public class ImageLgView extends Activity {

	private ImageView ivImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileimgviewlarge);

		ivImage = (ImageView) findViewById(R.id.imgv_single_large);
		String strImage = getIntent().getStringExtra("cur_image");
		// Any value starting with "http", https included, takes the network path.
		if (strImage.startsWith("http")) {
			new ImageAsyncTask(strImage).execute();
		} else {
			ivImage.setImageBitmap(OtherUtil.getBitmapFromLargeWidth(strImage,
					DefinitionAdv.iScreenWidth));
		}
	}

	private class ImageAsyncTask extends AsyncTask<Void, Void, Drawable> {

		private String url;

		public ImageAsyncTask(String url) {
			this.url = url;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			return DetailAlbumView.loadImage(url);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// onPostExecute runs on the UI thread, so setting the view here is allowed; whatever
			// loadImage returned is passed on as it is.
			ivImage.setImageDrawable(result);
		}
	}
}
